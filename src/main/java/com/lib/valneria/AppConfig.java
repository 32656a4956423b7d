package com.lib.valneria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import valneria.utils.AppUtils;

/**
 * The app's settings as static fields, read from the default SharedPreferences by
 * {@link #init(Context)}, and the small helpers every screen shares: amount formatting and
 * parsing, id lookups in paired lists, click feedback, messages, per-screen setup, icons and sounds.
 */
public class AppConfig {

	private static final String TAG = "AppConfig";

	/** Pattern used when a caller passes "" to formatNumber: no grouping, so the text parses back. */
	private static final String PLAIN_PATTERN = "0.##";
	/** Pattern of formatMoney: grouped, up to two decimals. */
	private static final String MONEY_PATTERN = "###,###,##0.##;-###,###,##0.##";

	/** Application context kept by init, for helpers that are called without one (AddressLookup). */
	public static Context appContext;

	// --- settings (pref key in the comment) ---
	public static String language = "";             // keyLang: "", "zh", "zh-TW", "en"
	public static String background = "0";          // keyBG: theme number
	public static String password = "";             // keyPWD: "" = no lock screen
	public static String alertVersion = "";         // keyAlertVer: app_ver whose notice was shown
	public static String currencySymbol = "$";      // keyCurrency
	public static String backupDays = "7";          // keyAutoBackup: backup reminder days, "0" = off
	public static boolean backExit = false;         // keyBackExit: back key leaves at once
	public static boolean fullScreen = false;       // keyFullScreen
	public static boolean vibrateEnabled = true;    // keyVibrate
	public static long vibrateDuration = 30;        // keyVibrateTime (ms)
	public static boolean hideBalance = false;      // keyHideBalance: hide balances in account pickers
	public static boolean showRate = false;         // keyShowRate: show "(rate:1)" in account labels
	public static boolean gpsEnabled = false;       // keyGPS
	public static boolean showPhotos = true;        // keyShowPhoto
	public static boolean autoCalculator = false;   // keyAutoCalc: open the calculator on entry
	public static boolean autoOpenSubKind = false;  // keyAutoSubKind
	public static boolean dragSortEnabled = true;   // keyDragSort
	public static boolean hideTransfers = false;    // keyHideTrans
	public static boolean skipMarkedRecords = false; // keySkipRev1: leave out records with i_rev1 == 1
	public static boolean autoClose = false;        // keyAutoClose
	public static boolean exitOnStop = false;       // keyExitOnStop
	public static boolean hideNews = false;         // keyHideNews
	public static boolean boundToCloud = false;     // keySuccessBindCWCloud
	public static int autoBackupInterval = 0;       // keyAutoBackupDB: cloud backup every n days, 0 = off
	public static boolean autoBackupEnabled = false; // autoBackupInterval > 0
	public static long backupTime = 0;              // keyBackupTime: last backup (ms)
	public static int startDay = 0;                 // keyStartDay: month period start day, 0 = the 1st
	public static int endDay = 0;                   // keyEndDay: month period end day (next month), 0 = month end
	public static int weekStartDay = 1;             // keyWeekStart: Calendar day of week, 1 = Sunday
	public static int calendarDisplayMode = 0;      // keyCalendarDisplay
	public static int feeKindId = 0;                // keyFeeKind
	public static int feeSubKindId = 0;             // keyFeeSKind
	public static float budgetMonth = 0f;           // keyBudgetMonth

	// One-time hints, each kept in a pref once shown.
	public static boolean recHintShown = false;     // keyAlert1
	public static boolean preHintShown = false;     // keyAlert2
	public static boolean alert3Shown = false;      // keyAlert3
	public static boolean longHintShown = false;    // keyAlert4
	public static boolean prefHintShown = false;    // keyAlert6
	public static boolean hintShown = false;        // keyAlert7
	public static boolean pieHintShown = false;     // keyAlert8

	// Update notices: info, version, error and toast slots.
	public static String infoMessage = "";          // keyUpdateBox
	public static String versionMessage = "";       // keyUpdateMsg
	public static String errorMessage = "";         // keyUpdateErr
	public static String toastMessage = "";         // keyUpdateToast

	// Held in memory only.
	public static String noticeText = "";
	public static String packageName = "";
	public static long launchTime = 0;
	public static int backupReminderSkipped = 0;
	public static String expensePrefix = "-";
	public static String incomePrefix = "+";

	private static Handler mainHandler;

	/** Reads every setting from the default SharedPreferences. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		language = prefs.getString("keyLang", "");
		background = prefs.getString("keyBG", "0");
		password = prefs.getString("keyPWD", "");
		alertVersion = prefs.getString("keyAlertVer", "");
		currencySymbol = prefs.getString("keyCurrency", "$");
		backupDays = prefs.getString("keyAutoBackup", "7");
		backExit = prefs.getBoolean("keyBackExit", false);
		fullScreen = prefs.getBoolean("keyFullScreen", false);
		vibrateEnabled = prefs.getBoolean("keyVibrate", true);
		vibrateDuration = parseInt(prefs.getString("keyVibrateTime", "30"), 30);
		hideBalance = prefs.getBoolean("keyHideBalance", false);
		showRate = prefs.getBoolean("keyShowRate", false);
		gpsEnabled = prefs.getBoolean("keyGPS", false);
		showPhotos = prefs.getBoolean("keyShowPhoto", true);
		autoCalculator = prefs.getBoolean("keyAutoCalc", false);
		autoOpenSubKind = prefs.getBoolean("keyAutoSubKind", false);
		dragSortEnabled = prefs.getBoolean("keyDragSort", true);
		hideTransfers = prefs.getBoolean("keyHideTrans", false);
		skipMarkedRecords = prefs.getBoolean("keySkipRev1", false);
		autoClose = prefs.getBoolean("keyAutoClose", false);
		exitOnStop = prefs.getBoolean("keyExitOnStop", false);
		hideNews = prefs.getBoolean("keyHideNews", false);
		boundToCloud = prefs.getBoolean("keySuccessBindCWCloud", false);
		autoBackupInterval = parseInt(prefs.getString("keyAutoBackupDB", "0"), 0);
		autoBackupEnabled = autoBackupInterval > 0;
		backupTime = prefs.getLong("keyBackupTime", 0);
		startDay = parseInt(prefs.getString("keyStartDay", "0"), 0);
		endDay = parseInt(prefs.getString("keyEndDay", "0"), 0);
		weekStartDay = parseInt(prefs.getString("keyWeekStart", "1"), 1);
		calendarDisplayMode = parseInt(prefs.getString("keyCalendarDisplay", "0"), 0);
		feeKindId = prefs.getInt("keyFeeKind", 0);
		feeSubKindId = prefs.getInt("keyFeeSKind", 0);
		budgetMonth = prefs.getFloat("keyBudgetMonth", 0f);

		recHintShown = prefs.getBoolean("keyAlert1", false);
		preHintShown = prefs.getBoolean("keyAlert2", false);
		alert3Shown = prefs.getBoolean("keyAlert3", false);
		longHintShown = prefs.getBoolean("keyAlert4", false);
		prefHintShown = prefs.getBoolean("keyAlert6", false);
		hintShown = prefs.getBoolean("keyAlert7", false);
		pieHintShown = prefs.getBoolean("keyAlert8", false);

		infoMessage = prefs.getString("keyUpdateBox", "");
		versionMessage = prefs.getString("keyUpdateMsg", "");
		errorMessage = prefs.getString("keyUpdateErr", "");
		toastMessage = prefs.getString("keyUpdateToast", "");

		loadServerUrls(prefs);
	}

	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/** Per-screen setup, called in onCreate: full screen when asked, and the chosen language. */
	public static void initActivity(Activity activity, boolean fullScreen) {
		if (fullScreen) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		applyLanguage(activity, language);
	}

	/** Sets the locale of the context's resources: "" keeps the system's, else "en", "zh", "zh-TW". */
	public static void applyLanguage(Context context, String lang) {
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		if (lang == null || lang.length() == 0) {
			config.setLocale(Resources.getSystem().getConfiguration().locale);
		} else {
			String[] parts = lang.split("[-_]");
			config.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
		}
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/** Click feedback: a short vibration when enabled. */
	public static void clickFeedback(Context context) {
		if (vibrateEnabled) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(vibrateDuration);
			}
		}
	}

	/** A short toast. */
	public static void showMessage(Context context, String message) {
		showMessage(context, message, false);
	}

	/**
	 * A toast, long when longDisplay is set (one-time hints), short otherwise. Empty text shows
	 * nothing. Safe to call from a worker thread: the toast is posted to the main thread.
	 */
	public static void showMessage(final Context context, final String message, final boolean longDisplay) {
		if (context == null || message == null || message.length() == 0) {
			return;
		}
		runOnMainThread(new Runnable() {
			public void run() {
				Toast.makeText(context, message, longDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Runs task now on the main thread, or posts it there from a worker thread. */
	public static void runOnMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			synchronized (AppConfig.class) {
				if (mainHandler == null) {
					mainHandler = new Handler(Looper.getMainLooper());
				}
			}
			mainHandler.post(task);
		}
	}

	/** An amount string for display: grouped, up to two decimals ("1234.5" gives "1,234.5"). */
	public static String formatMoney(String amount) {
		if (amount == null || amount.trim().length() == 0) {
			return "0";
		}
		try {
			return decimalFormat(MONEY_PATTERN).format(new BigDecimal(amount.trim()));
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	/**
	 * A number by a DecimalFormat pattern, e.g. "###,###,##0.##;-###,###,##0.##" or "0". An
	 * empty pattern gives plain text without grouping, which toFloat reads back.
	 */
	public static String formatNumber(String pattern, float value) {
		return formatDigits(pattern, value, Float.toString(value));
	}

	/** The same for a double, which keeps more digits than a float, e.g. 12345678.5. */
	public static String formatNumber(String pattern, double value) {
		return formatDigits(pattern, value, Double.toString(value));
	}

	/** digits is value's own text, so a float is formatted by its digits, not by its widening. */
	private static String formatDigits(String pattern, double value, String digits) {
		DecimalFormat format = decimalFormat(pattern == null || pattern.length() == 0 ? PLAIN_PATTERN : pattern);
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return format.format(value);
		}
		return format.format(new BigDecimal(digits));
	}

	private static DecimalFormat decimalFormat(String pattern) {
		DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format;
	}

	/** Text to float; 0 when the text is empty or not a number. */
	public static float toFloat(String text) {
		if (text == null) {
			return 0;
		}
		try {
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A photo file scaled down to at most about 1024 pixels a side; null when it cannot be read. */
	public static Bitmap loadBitmap(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / sample > 1024 || options.outHeight / sample > 1024) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The value paired with id in two parallel lists; "" when the id is not there. */
	public static String valueById(List<Integer> ids, List<String> values, int id) {
		int index = indexOf(ids, id);
		if (index < 0 || index >= values.size() || values.get(index) == null) {
			return "";
		}
		return values.get(index);
	}

	/** Position of id in the list, -1 when absent. */
	public static int indexOf(List<Integer> ids, int id) {
		return ids.indexOf(Integer.valueOf(id));
	}

	/** Two-digit text for a month or day: 3 gives "03". */
	public static String twoDigits(int number) {
		return (number >= 0 && number < 10) ? "0" + number : String.valueOf(number);
	}

	/** Drawable id of an icon name such as "m3"; fallback when there is no such drawable. */
	public static int getIconResId(Context context, String name, int fallback) {
		if (name == null || name.length() == 0) {
			return fallback;
		}
		int id = AppUtils.getDrawableId(context, name);
		return id != 0 ? id : fallback;
	}

	/** Drawable of an expense kind icon ("k<n>"), k99 when unknown. */
	public static int getExpenseIconResId(Context context, String name) {
		return getIconResId(context, name, R.drawable.k99);
	}

	/** Drawable of an income kind icon ("i<n>"), i99 when unknown. */
	public static int getIncomeIconResId(Context context, String name) {
		return getIconResId(context, name, R.drawable.i99);
	}

	/** Records changed: refreshes the home-screen widget, as the record screens do after a save. */
	public static void markDataChanged(Context context) {
		try {
			Intent intent = new Intent();
			// By name, as declared in the manifest.
			intent.setClassName(context, "com.lib.valneria.widget2$UpdateService");
			context.startService(intent);
		} catch (Exception e) {
			Log.w(TAG, "widget update not started", e);
		}
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** Plays the raw sound resId (R.raw.ring1), or the ringtone at uri when resId is -1. */
	public static void playRingtone(Context context, int resId, Uri uri) {
		try {
			if (resId != -1) {
				MediaPlayer player = MediaPlayer.create(context, resId);
				if (player != null) {
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					player.start();
				}
			} else {
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				if (ringtone != null) {
					ringtone.play();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "sound not played", e);
		}
	}

	// --- server URL settings ---
	// Each base is a setting: pref key == field name, default = the address the code names.
	public static String cloudApiUrl = "https://cloud.example/api";
	public static String authUrl = "https://www.auth.example";
	public static String cwcloudUrl = "http://www.example/cwcloud.aspx";
	public static String portalUrl = "https://www.portal.example";
	public static String newsFeedUrl = "https://news.example/feed";
	public static String einvoiceApiUrl = "https://api.einvoice.nat.gov.tw";
	public static String invoiceSyncUrl = "https://invoice-sync.example";
	public static String einvoiceFormUrl = "https://cloud.ledger.example/einvoice/apply_form.php";
	public static String payResultUrl = "https://www.pay-portal.example/pay/result";
	/** The update server that UpdateManager.checkUpdate asks (not the link in its reply, below). */
	public static String updateCheckUrl = "https://update.example/check";
	/** The update link that comes with a version notice; kept under keyUpdateUrl with the notices. */
	public static String updateUrl = "";

	private static void loadServerUrls(SharedPreferences prefs) {
		cloudApiUrl = prefs.getString("cloudApiUrl", "https://cloud.example/api");
		authUrl = prefs.getString("authUrl", "https://www.auth.example");
		cwcloudUrl = prefs.getString("cwcloudUrl", "http://www.example/cwcloud.aspx");
		portalUrl = prefs.getString("portalUrl", "https://www.portal.example");
		newsFeedUrl = prefs.getString("newsFeedUrl", "https://news.example/feed");
		einvoiceApiUrl = prefs.getString("einvoiceApiUrl", "https://api.einvoice.nat.gov.tw");
		invoiceSyncUrl = prefs.getString("invoiceSyncUrl", "https://invoice-sync.example");
		einvoiceFormUrl = prefs.getString("einvoiceFormUrl", "https://cloud.ledger.example/einvoice/apply_form.php");
		payResultUrl = prefs.getString("payResultUrl", "https://www.pay-portal.example/pay/result");
		updateCheckUrl = prefs.getString("updateCheckUrl", "https://update.example/check");
		updateUrl = prefs.getString("keyUpdateUrl", "");
	}
}

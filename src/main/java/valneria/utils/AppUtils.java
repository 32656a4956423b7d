package valneria.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;

import com.lib.valneria.AppConfig;

import java.util.UUID;

/**
 * Default-SharedPreferences access (the same store PreferenceActivity screens use) and small
 * helpers: empty checks, toasts, file extensions, device id, network state, drawables by name.
 */
public class AppUtils {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolPref(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static int getIntPref(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void setBoolPref(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setIntPref(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void setStringPref(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void setLongPref(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void setFloatPref(Context context, String key, float value) {
		prefs(context).edit().putFloat(key, value).commit();
	}

	/** True for null or "". */
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/** A short toast; may be called from a worker thread. */
	public static void showToast(Context context, String message) {
		AppConfig.showMessage(context, message, false);
	}

	/** The extension with its dot: "a.iDB" gives ".iDB", no dot gives "". */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot);
	}

	/**
	 * A stable id of this device: ANDROID_ID, or a random id made once and kept in the prefs
	 * ("keyUniqueId") when the system gives none.
	 */
	public static String getUniqueId(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			id = null;
		}
		if (isEmpty(id)) {
			id = getStringPref(context, "keyUniqueId", "");
			if (isEmpty(id)) {
				id = UUID.randomUUID().toString().replace("-", "");
				setStringPref(context, "keyUniqueId", id);
			}
		}
		return id;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Drawable id by resource name ("k10", "item"); 0 when there is none. */
	public static int getDrawableId(Context context, String name) {
		if (isEmpty(name)) {
			return 0;
		}
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isValidEmail(String email) {
		return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** The first Google account's email on the device, "" when none can be read. */
	public static String getGoogleEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts != null && accounts.length > 0) {
				return accounts[0].name;
			}
		} catch (Exception e) {
			// no permission to read accounts
		}
		return "";
	}
}

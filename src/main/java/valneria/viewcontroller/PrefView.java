/*
 * Settings screen that loads its preference tree from XML, vetoes some list choices in
 * onPreferenceChange and dispatches clicks by key in onPreferenceTreeClick. Clicking the invoice
 * entry builds a dialog and stores its spinner, web view and buttons in static fields. The search
 * listener and the button callbacks reach those views through the fields. The four term lists must
 * be filled before a search or check indexes them with selectedTerm. Pressing back hands the
 * launching intent back as an OK result.
 */
package valneria.viewcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.MemberHelper;
import valneria.helper.analytics.AnalyticsHelper;
import valneria.helper.store.UpdateManager;
import valneria.helper.cloud.CloudSession;
import valneria.helper.database.DBMethod;
import valneria.helper.einvoice.InvoicePrizeFetcher;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.utils.DialogUtilis;
import valneria.viewcontroller.fragment.FirstUsePager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrefView extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	// 電子發票載具獎號碼
	public static List<String> prizeNumbers;
	public static List<String> prizeRecords;
	public static List<String> prizeDetails;
	public static WebView invoiceWebView;
	public static AlertDialog invoiceDialog;
	public static Button checkButton;
	public static Button exitButton;
	public static Spinner termSpinner;

	/**
	 * Parallel lists filled together, one entry per term and newest first: index i of each list
	 * describes the same term, and selectedTerm indexes all four.
	 */
	public static List<String> termLabels = new ArrayList<String>();
	public static List<String> termCodes = new ArrayList<String>();
	public static List<String> startDates = new ArrayList<String>();
	public static List<String> endDates = new ArrayList<String>();
	/**
	 * Captured when a search starts, so the check button uses the term of the last search, not
	 * whatever the spinner shows now.
	 */
	public static int selectedTerm = 0;
	public static String selectedInvoice = "";
	public static String launchKind = null;

	/**
	 * Counts clicks on the about entry for this activity instance and is never reset, so every
	 * click from the third on opens the hidden backup confirmation.
	 */
	public int aboutClickCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppConfig.initActivity(this, AppConfig.fullScreen);
		setTitle(getResources().getString(R.string.app_longname) + " Ver" + AppUtils.getAppVersionName(this));
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.prefview);

		ListPreference listPreference = (ListPreference) findPreference("keyBG");
		listPreference.setOnPreferenceChangeListener(this);

		ListPreference listAutoBackup = (ListPreference) findPreference("keyAutoBackupDB");
		listAutoBackup.setOnPreferenceChangeListener(this);
		// Starts disabled when not bound to the cloud; the logout dialog also disables it after
		// clearing the session.
		if (!CloudSession.isBoundToCloud(this)) {
			findPreference("keyCWCloudLogout").setEnabled(false);
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// One-time hint: the flag is written back right after the message, so later visits skip
		// it.
		AppConfig.prefHintShown = pref.getBoolean("keyAlert6", false);
		if (AppConfig.prefHintShown == false) {
			AppConfig.showMessage(this, getResources().getString(R.string.pref_hint), true);
			SharedPreferences.Editor pPref = pref.edit();
			pPref.putBoolean("keyAlert6", true);
			pPref.commit();
			AppConfig.prefHintShown = true;
		}

		AnalyticsHelper.trackScreen(this, "/PrefView");

		if (getIntent() != null) {
			launchKind = getIntent().getStringExtra("kind");
			if (!AppUtils.isEmpty(launchKind))
				if (launchKind.equalsIgnoreCase("backup"))
					scrollToPreference("keyAutoBackup");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Finds the list row of the preference with the given key, then selects and clicks it after
	 * one second. A top-level entry counts one row; a category counts one for its header plus one
	 * per child passed before the match. Example: a category holding A then B, searching for B,
	 * gives index 2 (header 0, A 1). An unmatched key leaves the index past the last row. Any
	 * exception, such as a preference without a key, is printed and the scroll is skipped.
	 */
	private void scrollToPreference(final String strKey) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					int nIndex = 0;
					boolean bFound = false;
					PreferenceScreen pCfg = getPreferenceScreen();
					if (pCfg != null) {
						for (int i = 0; i < pCfg.getPreferenceCount() && !bFound; i++) {
							Preference pPref = pCfg.getPreference(i);
							if (pPref != null) {
								if (pCfg.getPreference(i).getKey().equals(strKey))
									break;
								if (pPref instanceof PreferenceCategory) {
									nIndex++;
									PreferenceCategory pType = (PreferenceCategory) pPref;
									for (int j = 0; j < pType.getPreferenceCount() && !bFound; j++) {
										if (pType.getPreference(j).getKey().equals(strKey)) {
											pType.getPreference(j);
											bFound = true;
											break;
										}
										nIndex++;
									}
								} else {
									nIndex++;
								}
							}

						}

						// 找到最後跳
						getListView().setSelection(nIndex);
						getListView().performItemClick(getListView(), nIndex, getListView().getItemIdAtPosition(nIndex));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			CharSequence[] entries = listPreference.getEntries();
			if (listPreference.getKey().equalsIgnoreCase("keyAutoBackupDB")) {
				boolean bLogined = CloudSession.isLoggedIn(this);
				// A positive interval needs both a saved token and an active login; "0" skips the
				// check, so turning auto-backup off is never refused.
				if (Integer.valueOf((String) newValue) > 0 && (AppUtils.isEmpty(CloudSession.getSavedToken(this)) || !bLogined)) {  // 綁定才可以備份
					DialogUtilis.showAlert(this, getString(R.string.alert_title), getString(R.string.pref_msg_autobackup));
					return false;
				}
				listPreference.setSummary(entries[listPreference.findIndexOfValue((String) newValue)]);
			} else {
				// This branch serves the background list. Its choices 7 and 8 are accepted only
				// when the package name equals one specific value; otherwise a purchase dialog
				// opens and the choice is rejected.
				int idx = listPreference.findIndexOfValue((String) newValue);
				if(idx == 7 || idx == 8){
					if(!getPackageName().toString().equalsIgnoreCase("com.lib.cwmoneyex")){
						UpdateManager.showBuyDialog(this, 1);
						return false;
					}
				}
				listPreference.setSummary(entries[idx]);
			}
		}
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Keys are tested in independent if blocks and each key matches at most one. Returning
		// false at the end keeps default handling, such as opening a list dialog.
		if (preference.getKey().equalsIgnoreCase("keyGoEX")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.lib.cwmoneyex"));
			startActivity(i);
		}

		if (preference.getKey().equalsIgnoreCase("keyPolicy")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ledger-app.example/privacy2.aspx"));
			startActivity(i);
		}

		if (preference.getKey().equalsIgnoreCase("keyCyclePay")) {
			Intent in = new Intent();
			in.setClass(PrefView.this, CycleView.class);
			startActivity(in);
		}

		if (preference.getKey().equalsIgnoreCase("keyInvoice")) {
			if (AppConfig.vibrateEnabled) {
				Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				mVibrator.vibrate(AppConfig.vibrateDuration);
			}
			final View form = LayoutInflater.from(this).inflate(R.layout.einv_prize, null);
			termSpinner = (Spinner) form.findViewById(R.id.inv_Term);
			Button searchButton = (Button) form.findViewById(R.id.inv_Search);
			invoiceWebView = (WebView) form.findViewById(R.id.invPrize);
			checkButton = (Button) form.findViewById(R.id.inv_Check);
			exitButton = (Button) form.findViewById(R.id.inv_Exit);

			// Cleared first so reopening the dialog does not append the same terms again.
			termLabels.clear(); termCodes.clear(); startDates.clear(); endDates.clear();
			Calendar nowCal = Calendar.getInstance();
			// Calendar.MONTH is zero-based and one more is subtracted, so nMonth starts at the
			// calendar month minus two (1 in March). An odd value is raised by one from day 25 on.
			int nYear = nowCal.get(Calendar.YEAR), nMonth = nowCal.get(Calendar.MONTH)-1, nDay = nowCal.get(Calendar.DATE), loopIdx = 0;
			if (nMonth % 2 != 0 && nDay >= 25) {
				nMonth += 1;
			}
			// Walks nMonth backwards, wrapping below 1 to 12 of the previous year, and records a
			// term at each even value until three exist. For 10 March 2024: 1 is skipped, and 0
			// wraps to 12 of 2023, giving code 11212 for 2023/11/01 to the end of December. Then
			// 10 gives 11210 and 8 gives 11208.
			do {
				if (nMonth <= 0) {
					nMonth += 12;
					nYear -= 1;
				}
				// 一年6期
				if (nMonth % 2 == 0) {
					// strMonth is the term's first month and strLastMonth its second, both two
					// digits. 10 has its own branch because only its first month, 9, takes the
					// zero.
					String strMonth = "", strLastMonth = "";
					if (nMonth < 10) {
						strMonth = "0" + Integer.toString(nMonth - 1);
						strLastMonth = "0" + Integer.toString(nMonth);
					} else if (nMonth == 10) {
						strMonth = "0" + Integer.toString(nMonth - 1);
						strLastMonth = Integer.toString(nMonth);
					} else {
						strMonth = Integer.toString(nMonth - 1);
						strLastMonth = Integer.toString(nMonth);
					}
					// The year shown is the calendar year minus 1911. The code joins that year and
					// the two-digit end month, and it is what the search passes to the fetcher.
					termLabels.add("統一發票期數：" + Integer.toString(nYear - 1911) + "/" + strLastMonth);
					termCodes.add(Integer.toString(nYear - 1911) + strLastMonth);
					endDates.add(nYear + "/" + strLastMonth + "/" + DateUtils.getLastDayOfMonth(nYear, Integer.parseInt(strLastMonth) - 1));
					startDates.add(nYear + "/" + strMonth + "/" + "01");
					loopIdx++;
				}
				nMonth -= 1;
			} while (loopIdx < 3);
			ArrayAdapter<String> dAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, termLabels.toArray(new String[termLabels.size()]));
			dAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			termSpinner.setAdapter(dAdapter);
			prizeNumbers = new ArrayList<String>();
			prizeRecords = new ArrayList<String>();
			prizeDetails = new ArrayList<String>();

			searchButton.setOnClickListener(searchClickListener);
			exitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					invoiceDialog.dismiss();
				}
			});

			// Opens the record view for the searched term's date range and invoice, then closes
			// the dialog and this screen. It relies on selectedTerm and selectedInvoice from a
			// successful search.
			checkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent recView = new Intent();
					recView.setClass(PrefView.this, RecView.class);
					Bundle extras = new Bundle();
					extras.putInt("wedget", 1);
					extras.putInt("mode", 1004);
					extras.putString("startDate", startDates.get(selectedTerm));
					extras.putString("endDate", endDates.get(selectedTerm));
					extras.putString("invoice", selectedInvoice);
					extras.putInt("dateAdd", 0);
					recView.putExtras(extras);
					startActivityForResult(recView, 2001);
					invoiceDialog.dismiss();
					AppConfig.showMessage(PrefView.this, getResources().getString(R.string.invPrizeHint), false);
					finish();     // 退出設定畫面
				}
			});

			invoiceDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.einv_prize))
					.setView(form)
					.show();
		}

		if (preference.getKey().equalsIgnoreCase("keyAbout")) {
			aboutClickCount++;
			if (aboutClickCount >= 3) {
				DialogUtilis.showConfirm(this, getString(R.string.sys_hide_function1), getString(R.string.sys_hide_function_msg1), new DialogUtilis.ConfirmCallback() {
					@Override
					public void onConfirm(boolean bIsOK) {
						if (bIsOK) {
							new DBMethod().backupAllDatabases(PrefView.this);
						}
					}
				});
			} else {
				AlertDialog.Builder msg = new AlertDialog.Builder(this).setTitle("Message").setMessage(getResources().getString(R.string.soft_intro)).setPositiveButton(getResources().getString(R.string.menu_mark), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("market://details?id=com.lib.valneria"));
						startActivity(i);
					}
				}).setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				msg.show();
			}
		}

		if (preference.getKey().equalsIgnoreCase("keyMarket")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.lib.cwmoneyex"));
			startActivity(i);
		}

		if (preference.getKey().equalsIgnoreCase("keyUsage")) {
			Intent in = new Intent();
			in.putExtra("firstuse_mode", 1);
			in.setClass(PrefView.this, FirstUsePager.class);
			startActivity(in);
		}

		if (preference.getKey().equalsIgnoreCase("keyLang")) {
			AppConfig.showMessage(this, getResources().getString(R.string.soft_lang), false);
		}

		if (preference.getKey().equalsIgnoreCase("keyAutoBackup")) {
			// Records the click time both in AppConfig and under keyBackupTime, so the in-memory
			// and stored values match.
			AppConfig.backupTime = System.currentTimeMillis();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor pPref = pref.edit();
			pPref.putLong("keyBackupTime", AppConfig.backupTime);
			pPref.commit();
		}

		if (preference.getKey().equalsIgnoreCase("keyEmail")) {
			Intent it = new Intent(Intent.ACTION_SENDTO);
			String content = "mailto:?subject=" + getResources().getString(R.string.app_name) + "&body=" + getResources().getString(R.string.soft_share) + "https://market.android.com/details?id=com.lib.cwmoneyex";

			// Only spaces are percent-encoded before the mailto URI is parsed; other characters in
			// the resource strings pass as they are.
			content = content.replace(" ", "%20");
			it.setData(Uri.parse(content));
			startActivity(Intent.createChooser(it, getResources().getString(R.string.app_name)));
		}

		if (preference.getKey().equalsIgnoreCase("keyAutoBackupDB")) {
			// Only a hint: the list dialog still opens, and onPreferenceChange rejects positive
			// intervals without a login.
			if (!AppUtils.getBoolPref(this, "keySuccessBindCWCloud", false)) {
				AppConfig.showMessage(this, getString(R.string.pref_login_first), false);
			}
		}

		if (preference.getKey().equalsIgnoreCase("keyCWCloudLogout")) {
			String strEmail = CloudSession.getSavedEmail(this);
			String strMsg = getString(R.string.pref_login_account) + "：\n" + strEmail + "\n\n" + getString(R.string.pref_is_logout);
			new AlertDialog.Builder(this).setTitle(getString(R.string.str_logout)).setMessage(strMsg).setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CloudSession.clearCloudSettings(PrefView.this);
					findPreference("keyCWCloudLogout").setEnabled(false);
					MemberHelper.clearSubscribeData(PrefView.this);     // 清除續約資料
					AppConfig.showMessage(PrefView.this, getString(R.string.str_logout_success), false);
				}
			}).setNeutralButton(getString(R.string.dlg_nok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
		}
		return false;
	}

	private OnClickListener searchClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// An ArrayAdapter's item id equals its position, so this index lines up with termCodes
			// and the date lists.
			selectedTerm = (int) termSpinner.getSelectedItemId();
			InvoicePrizeFetcher invPrizeFetcher = new InvoicePrizeFetcher(PrefView.this);
			// Only a successful query changes state; on failure the check button and
			// selectedInvoice keep their earlier values.
			invPrizeFetcher.setCallback(new InvoicePrizeFetcher.Callback() {
				@Override
				public void onQueryFinish(boolean bResult, String strResult, String strInvoice) {
					if (bResult) {
						invoiceWebView.loadDataWithBaseURL(null, strResult, "text/html", "utf-8", null);
						checkButton.setEnabled(true);
						selectedInvoice = strInvoice;
					}
				}
			});
			invPrizeFetcher.execute(termCodes.get(selectedTerm));
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat events from a held back key fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The launching intent is returned as the result data.
			setResult(RESULT_OK, getIntent());
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Ties the cloud tasks together: it picks backup or restore, logs in with stored credentials when
 * needed, and keeps login state in preferences. The instance methods keep the listener passed in
 * and go through runTask, which checks the bound flag, then the saved token and user id, and
 * otherwise starts CWCloudLoginAsync or opens the Login screen. The static helpers read and write
 * the shared preference keys; the token and user id are encrypted with the value from
 * AppUtils.getUniqueId and decrypted with that same value. autoBackupIfDue compares AppConfig's
 * interval and last backup time to decide whether to back up.
 */
package valneria.helper.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.CryptoUtil;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.Login;

import java.util.ArrayList;
import java.util.List;

public class CloudSession {
	private Context context = null;
	/**
	 * Set by showBackupRestoreDialog or backup and handed to each task started afterwards;
	 * autoBackupIfDue uses whatever was set last, which may be null.
	 */
	private CloudBackupListener callback = null;
	
	public CloudSession(Context context) {
		this.context = context;
	}
	
	/**
	 * The order of the items gives the indices that startSelectedTask reads: 0 starts a backup, 1
	 * starts a restore.
	 */
	public void showBackupRestoreDialog(final Activity activity, CloudBackupListener callback) {
		final List<String> items = new ArrayList<String>();
		items.add(context.getResources().getString(R.string.main_menu7_1));
		items.add(context.getResources().getString(R.string.main_menu7_2));
        final CharSequence[] data = items.toArray(new String[items.size()]);
        this.callback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Item 0 starts checked; tapping any item closes the dialog and runs that index at once,
        // with no confirm button.
        builder.setSingleChoiceItems(data, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int whichButton) {
				dialog.cancel();
				runTask(activity, whichButton);
			}
		});
        builder.setTitle(context.getResources().getString(R.string.main_menu7_title));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}


	// 備份 (MainFragment 的備份提醒)
	public void backup(Activity activity, CloudBackupListener callback) {
		// The same as choosing index 0 in the dialog.
		this.callback = callback;
		runTask(activity, 0);
	}

	// 0: Backup, 1: Restore；需要時先登入
	private void runTask(final Activity activity, final int whichButton) {
		// Not bound opens the Login screen; bound with a saved token and user id starts the task
		// directly; bound without them tries a login with the stored email and password and opens
		// the Login screen if none are stored.
		if (isBoundToCloud(activity)) {
			if (isLoggedIn(activity)) {
				startSelectedTask(whichButton);
			} else {
				// NORMAL mode makes CWCloudLoginAsync call onSuccess after a login, which starts
				// the chosen task; the failure path needs no action here because the login task
				// already shows a message.
				boolean started = loginWithStoredCredentials(CWCloudLoginAsync.EMode.NORMAL, new CloudBackupListener() {
					@Override
					public void onSuccess(String message) {
						startSelectedTask(whichButton);
					}
					@Override
					public void onFailure(String message) {
					}
				});
				if (!started) {
					Intent intent = new Intent();
					intent.setClass(activity, Login.class);
					activity.startActivityForResult(intent, 9002);
				}
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(activity, Login.class);
			activity.startActivityForResult(intent, 9002);
		}
	}

	/**
	 * The bundle keys match what the task constructors read, and the values are already decrypted;
	 * any whichButton other than 0 or 1 starts nothing.
	 */
	private void startSelectedTask(int whichButton) {
		Bundle bundle = new Bundle(); // 供 Backup & Restore 用的 token & userId
		bundle.putString("key_token", CloudSession.getSavedToken(context)); 
		bundle.putString("key_userid", CloudSession.getSavedUserId(context));		
		
		if (whichButton == 0) { // Backup DB
			CloudBackupTask task = new CloudBackupTask(this.context, bundle);
			task.setCallback(this.callback);
			task.execute(new String[0]);
		}
		if (whichButton == 1) { // Restore DB
			new CloudRestoreTask(this.context, bundle, this.callback).execute(new String[0]);
		}
	}
	
	
	public void autoBackupIfDue(Context context) {
		boolean isOnTime = false;
		// Math.abs makes the order of the two times irrelevant; with an interval of 7 and a gap of
		// 10 days, the backup is due.
		long diff_day = DateUtils.daysBetween(System.currentTimeMillis(), AppConfig.backupTime);
		
		if (AppConfig.autoBackupEnabled && (Math.abs(diff_day) >= AppConfig.autoBackupInterval)) {
			isOnTime = true;
		}
		// Because Math.abs(diff_day) >= 0 is always true, an interval of 0 would make every call
		// due; this check turns auto backup off in that case.
		if ((AppConfig.autoBackupInterval != 0) && isOnTime) {
			if (isBoundToCloud(context)) {
				if (isLoggedIn(context)) { // 已經登入時 → 直接準備執行 Backup
					Bundle bundle = new Bundle();
					bundle.putString("key_token", getSavedToken(context));
					bundle.putString("key_userid", getSavedUserId(context));
					CloudBackupTask bakTask = new CloudBackupTask(this.context, bundle);
					bakTask.setCallback(this.callback);
					bakTask.execute(new String[0]);
				} else { // 尚未登入時 → 要登入後才能執行 Backup
					// In AUTO_BACKUP mode CWCloudLoginAsync starts the backup itself and hands it
					// this empty listener, so that backup reports here rather than to
					// this.callback. If no credentials are stored, nothing happens.
					loginWithStoredCredentials(CWCloudLoginAsync.EMode.AUTO_BACKUP, new CloudBackupListener() {
						@Override
						public void onSuccess(String message) {
							// do nothing, the backup runs from CWCloudLoginAsync after login
						}
						@Override
						public void onFailure(String message) {
						}
					});
				}
			}
		}
	}
	

	// 執行雲端登入程序，自動登入時使用
	private boolean loginWithStoredCredentials(CWCloudLoginAsync.EMode mode, CloudBackupListener callback) {
		// Returns false without starting anything when the email or the decrypted password is
		// empty; true means only that a login task was started, not that it succeeded.
		boolean loginCriteria = true;
		String cwCloudUsername = AppUtils.getStringPref(this.context, "keyCWC_email", "");
		// The password is kept encrypted under "keyCWC_pass" and is decrypted with the device's
		// unique id.
		String cwCloudPassword = CryptoUtil.decrypt(AppUtils.getStringPref(this.context, "keyCWC_pass", ""), AppUtils.getUniqueId(this.context));
		String[] params = { AppConfig.cloudApiUrl, cwCloudUsername, cwCloudPassword };
		
		if (AppUtils.isEmpty(cwCloudUsername) || AppUtils.isEmpty(cwCloudPassword)) {
			loginCriteria = false;
		} else {
			new CWCloudLoginAsync(this.context, callback, mode).execute(params);
		}
		return loginCriteria;
	}	
	
	
	/**
	 * Clears the in-memory flag and the bound preference, so isBoundToCloud returns false
	 * afterwards, and blanks the stored credentials and profile values.
	 */
	public static void clearCloudSettings(Context context) {
		AppConfig.boundToCloud = false;
		AppUtils.setBoolPref(context, "keySuccessBindCWCloud", false);
		AppUtils.setStringPref(context, "keyCWC_email", "");
		AppUtils.setStringPref(context, "keyCWC_pass", "");
		AppUtils.setStringPref(context, "key_token", "");
		AppUtils.setStringPref(context, "key_userid", "");
		AppUtils.setStringPref(context, "key_user_name", "");
		AppUtils.setStringPref(context, "key_user_avatar", "");
	}
	
	/**
	 * Both the decrypted token and the user id must be non-empty to count as logged in.
	 */
	public static boolean isLoggedIn(Context context) {
		boolean result = true;
		String token = getSavedToken(context);
		String userId = getSavedUserId(context);
		if (AppUtils.isEmpty(token) || AppUtils.isEmpty(userId)) {
			result = false;
		}
		return result;
	}
	
	
	// 由設定檔判斷是否綁定雲端
	public static boolean isBoundToCloud(Context context) {
		return AppUtils.getBoolPref(context, "keySuccessBindCWCloud", false);
	}
	
	
	/**
	 * Each value is encrypted with the device's unique id; getSavedToken and getSavedUserId
	 * decrypt with the same id.
	 */
	public static void saveCredentials(Context context, String token, String userId) {
		String serialId = AppUtils.getUniqueId(context);
		AppUtils.setStringPref(context, "key_token", CryptoUtil.encrypt(token, serialId));
		AppUtils.setStringPref(context,"key_userid", CryptoUtil.encrypt(userId, serialId));
	}
	
	/**
	 * Keeps AppConfig.boundToCloud and the preference in step; isBoundToCloud reads only the
	 * preference.
	 */
	public static void setBoundToCloud(Context context, boolean whether) {
		AppConfig.boundToCloud = whether;
		AppUtils.setBoolPref(context, "keySuccessBindCWCloud", whether);
	}
	
	public static String getSavedEmail(Context context) {
		String result = "";
		String email = AppUtils.getStringPref(context, "keyCWC_email", "");
		if (!AppUtils.isEmpty(email)) {
			result = email;
		}
		return result;
	}
	
	/**
	 * Falls back from the stored name to the text before the first "@" in the email, so "a@b"
	 * gives "a", and then to an empty string when no email is stored.
	 */
	public static String getDisplayName(Context context) {
		String result = AppUtils.getStringPref(context, "key_user_name", "");
		String email = AppUtils.getStringPref(context, "keyCWC_email", "");
		if (AppUtils.isEmpty(result)) {
			if (!AppUtils.isEmpty(email)) {
				result = email.split("@")[0];
			} else {
				result = "";
			}
		}
		return result;
	}
	

	/**
	 * An empty preference returns "" without calling decrypt.
	 */
	public static String getSavedToken(Context context) {
		String result = "";
		String token = AppUtils.getStringPref(context, "key_token", "");
		if (!AppUtils.isEmpty(token)) {
			String serialId = AppUtils.getUniqueId(context);
			result = CryptoUtil.decrypt(token, serialId); 
		}
		return result;
	}
	
	public static String getSavedUserId(Context context) {
		String result = "";
		String encryptedUserId = AppUtils.getStringPref(context, "key_userid", "");
		if (!AppUtils.isEmpty(encryptedUserId)) {
			String serialId = AppUtils.getUniqueId(context);
			result = CryptoUtil.decrypt(encryptedUserId, serialId); 
		}
		return result;
	}
	
	/**
	 * Unlike the token and user id, the avatar value is stored and returned without encryption.
	 */
	public static String getSavedAvatar(Context context) {
		return AppUtils.getStringPref(context, "key_user_avatar", "");
	}
}

package valneria.helper.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.utils.AppUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update check, the paid ("ex") edition and its licence. checkProductKey asks LicenceService, a
 * stand-in for the store's licence service (which cannot be reached here): it always refuses.
 */
public class UpdateManager {
	// The paid edition's package, in this project's naming.
	private static final String EX_PACKAGE = "com.lib.valneriaex";

	/**
	 * Asks the update server (GET {updateCheckUrl}?package=&version=) and keeps its info, version, error
	 * and toast messages (and the download link) in AppConfig and in the prefs AppConfig.init reads,
	 * so MainMenu shows them at its next start.
	 */
	public void checkUpdate(final Context context) {
		final String url = AppConfig.updateCheckUrl + "?package=" + Uri.encode(context.getPackageName())
				+ "&version=" + Uri.encode(AppUtils.getAppVersionName(context));
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
					try {
						if (response.isSuccessful()) {
							return response.body().string();
						}
					} finally {
						response.body().close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String body) {
				if (body == null) {
					return;
				}
				try {
					JSONObject json = new JSONObject(body);
					AppConfig.infoMessage = json.optString("info", "");
					AppConfig.versionMessage = json.optString("version", "");
					AppConfig.errorMessage = json.optString("error", "");
					AppConfig.toastMessage = json.optString("toast", "");
					AppConfig.updateUrl = json.optString("url", "");
					AppUtils.setStringPref(context, "keyUpdateBox", AppConfig.infoMessage);
					AppUtils.setStringPref(context, "keyUpdateMsg", AppConfig.versionMessage);
					AppUtils.setStringPref(context, "keyUpdateErr", AppConfig.errorMessage);
					AppUtils.setStringPref(context, "keyUpdateToast", AppConfig.toastMessage);
					AppUtils.setStringPref(context, "keyUpdateUrl", AppConfig.updateUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/** The paid edition asks the licence service for its key; a refusal is told to the user. */
	public static void checkProductKey(Context context) {
		if (isExPackage(context) && !LicenceService.check(context)) {
			AppConfig.showMessage(context, "授權驗證失敗，請由商店重新安裝。");
		}
	}

	public static boolean isExPackage(Context context) {
		return context.getPackageName().equalsIgnoreCase(EX_PACKAGE);
	}

	/** Offers the paid edition in the store. Every caller passes type 1. */
	public static void showBuyDialog(final Context context, int type) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.buyex_title))
				.setMessage(context.getString(R.string.buyex_msg2))
				.setPositiveButton("Market", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + EX_PACKAGE)));
					}
				})
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.show();
	}

	/** Stand-in for the store's licence service, which cannot be reached here: it always refuses. */
	private static class LicenceService {
		static boolean check(Context context) {
			return false;
		}
	}
}

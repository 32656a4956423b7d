package valneria.helper;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lib.valneria.AppConfig;

import valneria.helper.cloud.CloudBackupListener;
import valneria.helper.cloud.CloudRestoreTask;
import valneria.helper.cloud.CloudSession;
import valneria.utils.AppUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The member's data on the cloud: member serials (Pro, magazine), coupon redemption, and the
 * restore of a cloud backup after a login. Callbacks run on the main thread.
 */
public class SyncHelper {

	public interface SyncCallback {
		public void onResult(boolean success, String message);
	}

	/**
	 * Fetches the member's serials (GET {cloudApiUrl}/Members/info) and saves them through
	 * MemberHelper.saveSubscribeData. Without a token nothing is asked.
	 */
	public static void refreshMember(final Context context, String token, final SyncCallback callback) {
		if (AppUtils.isEmpty(token)) {
			callback.onResult(false, "");
			return;
		}
		Request request = new Request.Builder()
				.url(AppConfig.cloudApiUrl + "/Members/info?access_token=" + token)
				.build();
		new CloudCall(request) {
			@Override
			protected void onPostExecute(String body) {
				boolean success = body != null && MemberHelper.saveSubscribeData(context, body);
				callback.onResult(success, success ? "" : messageOf(body));
			}
		}.execute();
	}

	/** Redeems a coupon serial for the member (POST {cloudApiUrl}/Members/coupon). */
	public static void redeemCoupon(Context context, String token, String serial, final SyncCallback callback) {
		FormBody body = new FormBody.Builder()
				.add("serial", serial)
				.build();
		Request request = new Request.Builder()
				.url(AppConfig.cloudApiUrl + "/Members/coupon?access_token=" + token)
				.post(body)
				.build();
		new CloudCall(request) {
			@Override
			protected void onPostExecute(String body) {
				boolean success = false;
				try {
					success = body != null && new JSONObject(body).getInt("statusCode") == 200;
				} catch (Exception e) {
					e.printStackTrace();
				}
				callback.onResult(success, messageOf(body));
			}
		}.execute();
	}

	/** Offers the member's cloud backups for restore (CloudRestoreTask); ends when it does. */
	public static void restoreData(Activity activity, String token, final SyncCallback callback) {
		Bundle bundle = new Bundle();
		bundle.putString("key_token", token);
		bundle.putString("key_userid", CloudSession.getSavedUserId(activity));
		new CloudRestoreTask(activity, bundle, new CloudBackupListener() {
			@Override
			public void onSuccess(String message) {
				callback.onResult(true, message);
			}

			@Override
			public void onFailure(String message) {
				callback.onResult(false, message);
			}
		}).execute(new String[0]);
	}

	private static String messageOf(String body) {
		if (body == null) {
			return "Network Error!";
		}
		try {
			return new JSONObject(body).optString("message", "");
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs one request off the main thread; onPostExecute gets the reply body, or null. */
	private static class CloudCall extends AsyncTask<Void, Void, String> {
		private final Request request;

		CloudCall(Request request) {
			this.request = request;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Response response = new OkHttpClient().newCall(request).execute();
				return response.body().string();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}

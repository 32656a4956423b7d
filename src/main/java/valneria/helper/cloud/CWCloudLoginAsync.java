/*
 * Logs into the cloud service on a background thread and then, depending on the mode, reports
 * success or goes straight into a database backup. onPreExecute shows a progress dialog,
 * doInBackground posts a form built from the params array to the login endpoint, and a successful
 * response yields a session id and user id that are stored encrypted through
 * CloudSession.saveCredentials. onPostExecute dismisses the dialog, marks the account as bound and
 * then calls the listener, or for AUTO_BACKUP starts a CloudBackupTask with the token and user id
 * just obtained.
 */
package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CWCloudLoginAsync extends AsyncTask<String, Void, Boolean> {
	/**
	 * Mode picks both the request shape in login and the follow-up in handleResult: NORMAL,
	 * AUTO_BACKUP and FIRST post email and password to "/Members/login", while FACEBOOK and
	 * GOOGLE_PLUS post a third-party token to params[0] as given.
	 */
	public enum EMode { NORMAL, AUTO_BACKUP, FIRST, FACEBOOK, GOOGLE_PLUS };
	
	private Context context = null;
	ProgressDialog progressDialog;
	/**
	 * Set by login from the "id" field of the response and read by handleResult for AUTO_BACKUP;
	 * AsyncTask runs doInBackground before onPostExecute, so the value is in place by then.
	 */
	private String token = "";
	private String userId = "";
	private CloudBackupListener callback = null;
	private EMode mode = EMode.NORMAL;

	public CWCloudLoginAsync(Context context, CloudBackupListener callback, EMode mode) {
		this.context = context;
		this.callback = callback;
		this.mode = mode;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(this.context, "", "CWCloud Login...", true);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return login(params);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
	
    /**
     * Returns true only after a 2xx response whose JSON holds both "id" and "userId"; a missing
     * key throws JSONException and the method falls through to false. params is read by position
     * and needs at least three entries.
     */
    protected Boolean login(String... params) {
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = null;
			FormBody body = null;
			
			switch (this.mode) {
			case NORMAL:
			case AUTO_BACKUP:
			case FIRST:
				// params: url, email, password
				body = new FormBody.Builder()
				        .add("email", params[1])
				        .add("password", params[2])
				        .build();
				request = new Request.Builder()
						.url(params[0]+"/Members/login")
						.post(body)
						.build();
				break;
			case FACEBOOK:
			case GOOGLE_PLUS:
				// params: url, token, app id
				body = new FormBody.Builder()
			        .add("auth_token", params[1])
			        .add("app_id", params[2])
			        .build();
				request = new Request.Builder()
						.url(params[0])
						.post(body)
						.build();
				break;
			default:
				break;
			}
			
			// OkHttp's isSuccessful accepts any status from 200 to 299, not just 200.
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				String result = response.body().string();
				JSONObject jsonObject = new JSONObject(result);
				
				token = jsonObject.getString("id");
				userId = jsonObject.getString("userId");
				// Credentials are written before returning, so isLoggedIn sees them by the time
				// handleResult starts any follow-up task.
				CloudSession.saveCredentials(context, token, userId);
				
				return true;
			} else {
				// On a non-2xx status the response is closed, a message with the status code and
				// params[1] is shown, and the method falls through to return false.
				response.close();
				AppConfig.showMessage(context, context.getResources().getString(R.string.cwc_login_fail) +
						", status:"+response.code()+", login email:"+params[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
    }

	protected void handleResult(Boolean result) {
		try {
			// Any exception from dismissing is printed and swallowed so the result is still
			// handled, and the finally block clears the field in every case.
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			progressDialog = null;
		}
		if (result) {
			CloudSession.setBoundToCloud(context, result);
			
			switch (this.mode) {
			case NORMAL:
				this.callback.onSuccess("Success");
				break;
			// In AUTO_BACKUP the listener is not called here; it is handed to the backup task,
			// which reports to it. The bundle keys match what the CloudBackupTask constructor
			// reads.
			case AUTO_BACKUP:
				// login ok then backup db
				Bundle backupBundle = new Bundle();
				backupBundle.putString("key_token", this.token);
				backupBundle.putString("key_userid", this.userId);
				CloudBackupTask task = new CloudBackupTask(this.context, backupBundle);
				task.setCallback(this.callback);
				task.execute(new String[0]);
				break;
			case FACEBOOK:
				this.callback.onSuccess("Success");
				break;
			case GOOGLE_PLUS:
				this.callback.onSuccess("Success");
				break;
			// FIRST only binds the account and saves credentials; no listener method is called on
			// success.
			case FIRST:
				break;
			default:
				break;
			}			
		} else {
			// On failure the listener gets "fail" before the message is shown.
			this.callback.onFailure("fail");
			AppConfig.showMessage(this.context, "Login fail !");
		}
		super.onPostExecute(result);
	}
}

package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a cloud account: POST {url}/Members with the email and password. The server's reply
 * text goes to onSuccess (shown to the user) or onFailure.
 */
public class CloudRegisterAsync extends AsyncTask<String, Void, Boolean> {
	private final Context context;
	private final CloudBackupListener callback;
	private ProgressDialog progressDialog;
	private String message = "";

	public CloudRegisterAsync(Context context, CloudBackupListener callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(this.context, "", "CWCloud Register...", true);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// params: url, email, password, four profile fields (the caller leaves them empty; not sent),
		// mobile barcode, verify code, app version
		try {
			FormBody body = new FormBody.Builder()
					.add("email", params[1])
					.add("password", params[2])
					.add("mobileCode", params[7])
					.add("verifyCode", params[8])
					.add("appVer", params[9])
					.build();
			Request request = new Request.Builder()
					.url(params[0] + "/Members")
					.post(body)
					.build();
			Response response = new OkHttpClient().newCall(request).execute();
			message = new JSONObject(response.body().string()).optString("message", "");
			return response.isSuccessful();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (result) {
			this.callback.onSuccess(message);
		} else {
			this.callback.onFailure(message.length() > 0 ? message : "Register fail !");
		}
	}
}

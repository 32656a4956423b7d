/*
 * Performs a cloud login over Apache HttpClient and passes the returned token and member id to a
 * LoginCallback. doInBackground posts to the URL in params[0] either email and password or a
 * third-party token and app id, chosen by mode, and parses "token" and "member_id" from a 200
 * response. onPostExecute dismisses the progress dialog and calls onLoginSucceeded or
 * onLoginFailed. Unlike CWCloudLoginAsync it saves nothing to preferences; the values reach the
 * caller only through the callback.
 */
package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsync extends AsyncTask<String, Void, Boolean> {
	// 登入模式
	public enum EMode { NORMAL, FACEBOOK, GOOGLE };
	
	/**
	 * Both methods are called from handleResult, which runs on the UI thread after login finishes.
	 */
	public interface LoginCallback {
		public void onLoginSucceeded(String token, String memberId);
		public void onLoginFailed(String message);
	}

	private Context context;
	ProgressDialog progressDialog;
	/**
	 * Stays null until a 200 response is parsed, so onLoginFailed is the only path taken when it
	 * is null.
	 */
	private String token;
	private String memberId;
	private LoginCallback callback;
	private EMode mode;

	public LoginAsync(Context context, LoginCallback callback, EMode mode) {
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
     * Returns true only for status exactly 200 with both "token" and "member_id" in the JSON; any
     * other status, a 201 included, gives false, and every exception is caught and gives false.
     */
    protected Boolean login(String... params) {
		try {
			int statusCode = 0;
			HttpPost httpPost = new HttpPost(params[0]); // 載入 URL
			HttpClient httpClient = new DefaultHttpClient(); // 建立連線
			
			List<BasicNameValuePair> post = new ArrayList<BasicNameValuePair>();
			
			if (this.mode != EMode.NORMAL) {
				// params: url, token, app id
				post.add(new BasicNameValuePair("auth_token", params[1])); // Token
				post.add(new BasicNameValuePair("app_id", params[2])); // App id
			} else {
				// params: url, email, password
				post.add(new BasicNameValuePair("email", params[1]));
				post.add(new BasicNameValuePair("password", params[2]));
			}
			
			// The pairs are sent form-encoded in the POST body.
			httpPost.setEntity(new UrlEncodedFormEntity(post)); // 將參數加載 Http Request
			HttpResponse response = httpClient.execute(httpPost);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(result);
				this.token = jsonObject.getString("token");
				memberId = jsonObject.getString("member_id");
				AppConfig.showMessage(this.context, context.getResources().getString(R.string.cwc_login_ok));
				return true;
			} else {
	            // A non-200 status shows the status code and params[1], which is the email or the
	            // third-party token depending on mode.
	            Toast.makeText(this.context, context.getResources().getString(R.string.cwc_login_fail) +
	            		", status:"+statusCode+", login email:"+params[1], Toast.LENGTH_LONG).show();
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
	
	protected void handleResult(Boolean result) {
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			progressDialog = null;
		}
		// The callback is optional and checked for null; on failure the "Login fail !" message is
		// shown either way.
		if (result) {
			if (this.callback != null) {
				this.callback.onLoginSucceeded(this.token, this.memberId);
			}
		} else {
			if (this.callback != null) {
				this.callback.onLoginFailed("Fail");
			}
			AppConfig.showMessage(this.context, "Login fail !");
		}
		super.onPostExecute(result);
	}
}

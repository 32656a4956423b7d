/*
 * Uploads the app's local database file to the cloud as a multipart POST and, on success, records
 * the backup time and shows the cloud web page in a dialog. The constructor takes the token and
 * user id from a Bundle under "key_token" and "key_userid", and setCallback has to be called
 * before execute for a listener to be told the outcome. doInBackground reads the whole database
 * file into memory and posts it with the token as a query parameter; onPostExecute dismisses the
 * progress dialog and reports success or failure.
 */
package valneria.helper.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.database.DatabaseHelper;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CloudBackupTask extends AsyncTask<String, Void, Boolean> {
	private Context context = null;
	private DatabaseHelper dbHelper = null;
	private ProgressDialog progressDialog;
	/**
	 * Optional; when null, the outcome is shown only as messages, and handleResult checks for null
	 * before each call.
	 */
	private CloudBackupListener callback = null;
	private String token = "";
	private String userId = "";
	private String errorMessage = null;

	/**
	 * The bundle must not be null; a missing key makes Bundle.getString return null for that
	 * field.
	 */
	public CloudBackupTask(Context context, Bundle bundle) {
		this.context = context;
		this.dbHelper = new DatabaseHelper(context);
		this.token = bundle.getString("key_token");
		this.userId = bundle.getString("key_userid");
	}
	
	public void setCallback(CloudBackupListener callback) {
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.cwcloud_backup_waiting), true);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return upload(params);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
	
	/**
	 * Returns true only when the file was read and the server answered exactly 200; any other
	 * status, or any exception, gives false.
	 */
	protected Boolean upload(String... params) {
		try {
			// upload backup database to cloud
			int statusCode = 0;
			HttpClient httpClient = new DefaultHttpClient(); // 建立連線
			// The session token travels as the access_token query parameter, not in the form body.
			HttpPost httpPost = new HttpPost(AppConfig.cloudApiUrl+"/db/android/upload?access_token="+this.token); // 載入 URL
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create(); // 設定資訊
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE); // 設定模式

			String dbPath;
			// On API 17 and above the path is built from ApplicationInfo.dataDir, below that from
			// the fixed "/data/data/<package>" form; both end in "databases/" plus
			// DatabaseHelper.databaseName.
			if (Build.VERSION.SDK_INT >= 17) {
				dbPath = this.context.getApplicationInfo().dataDir + "/databases/" + DatabaseHelper.databaseName;
			} else {
				dbPath = "/data/data/" + this.context.getPackageName() + "/databases/" + DatabaseHelper.databaseName;
			}

			File file = new File(dbPath);
			// The buffer is sized from the file length; File.length() is 0 for a missing file, and
			// opening the FileInputStream then throws FileNotFoundException, so the method returns
			// false before any request is sent.
			byte[] bytes = new byte[(int) file.length()];
			BufferedInputStream bufferedInputStream;
			try {
				bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
				bufferedInputStream.read(bytes, 0, bytes.length);
				bufferedInputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			String customDateString = DateUtils.getDateString(2);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The uploaded part is named "myfile", and its file name is databaseName, "_", the
			// date string and ".iDB"; for example "app.db" and date text D give "app.db_D.iDB".
			builder.addBinaryBody("myfile", bytes, ContentType.APPLICATION_OCTET_STREAM, DatabaseHelper.databaseName+"_"+customDateString+".iDB");
			httpPost.setEntity(builder.build());
			HttpResponse response = httpClient.execute(httpPost);
			statusCode = response.getStatusLine().getStatusCode();
			// The body is read so the entity is consumed, but its text is discarded; only the
			// status code decides the result.
			EntityUtils.toString(response.getEntity());
	        
			if (statusCode == 200) {
				return true;
	        } else {
				return false;
	        }		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs on the UI thread after upload; the date string in the success message is computed again
	 * here rather than carried over from upload.
	 */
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
		if (result) {
			String customDateString = DateUtils.getDateString(2);
			AppConfig.showMessage(this.context, this.context.getResources().getString(R.string.cwc_backup_ok)+", DB="+DatabaseHelper.databaseName+"_"+customDateString+".iDB");
			// 紀錄本次備份完成時間
			AppUtils.setLongPref(this.context, "keyBackupTime", System.currentTimeMillis());
			AppUtils.setBoolPref(this.context, "keyIsBackupSuccess", true);
			// show web
			final View webView = LayoutInflater.from(this.context).inflate(R.layout.cwc_webview, null);
			WebView webview = (WebView) webView.findViewById(R.id.cwc_web);
			webview.loadUrl(AppConfig.cwcloudUrl+"?id="+this.userId+"&token="+token);

			// The dialog appears only when the context is an Activity; with any other context the
			// page is loaded but not shown and the listener gets no success call.
			if (this.context instanceof Activity) {
				((Activity) this.context).runOnUiThread(new Runnable() {
					@Override public void run() {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setView(webView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							// Success is reported only when the user presses OK, and with a null
							// message.
							public void onClick(DialogInterface dialog, int which) {
								if (callback != null) {
									callback.onSuccess(null);
								}
							}
						});
						AlertDialog dialog = alertDialogBuilder.show();
					}
				});
			}
		} else {
			AppConfig.showMessage(this.context, this.context.getResources().getString(R.string.cwc_backup_fail));
			// On failure the listener receives errorMessage after the failure message has been
			// shown.
			if (callback != null) {
				this.callback.onFailure(this.errorMessage);
			}
		}
		super.onPostExecute(result);
	}
}

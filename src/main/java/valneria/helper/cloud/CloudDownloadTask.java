/*
 * Downloads a backup database from the cloud and writes it over a local database file, handing iOS
 * backups to DBMethod to restore. The constructor takes the token and user id from a Bundle, plus
 * an optional listener. doInBackground builds a GET URL from the user id, the uploading platform
 * in params[2], the file name in params[0] and the token, then streams the body to disk; for iOS
 * backups the target name comes from params[3] and has to resolve inside the databases folder.
 * onPostExecute dismisses the progress dialog, calls the listener with null and shows a result
 * message.
 */
package valneria.helper.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import valneria.helper.database.DBMethod;
import valneria.helper.database.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CloudDownloadTask extends AsyncTask<String, Void, Boolean> {
	private Context context = null;
	/**
	 * Used only on the iOS path, to build the DBMethod that restores the downloaded file.
	 */
	private DatabaseHelper dbHelper = null;
	ProgressDialog progressDialog;
	private String token = "";
	private String userId = "";
	private CloudBackupListener callback = null;

	List<String> fileList = new ArrayList<String>();
	
	public CloudDownloadTask(Context context, Bundle bundle, CloudBackupListener callback) {
		this.context = context;
		this.dbHelper = new DatabaseHelper(context);
		this.token = bundle.getString("key_token");
		this.userId = bundle.getString("key_userid");
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(this.context, "", "RestoreDB DB, Please wait...", true);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return download(params);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
	
	/**
	 * Returns true after a 200 response has been written to disk for a non-iOS backup, or the
	 * result of restoreDatabase for an iOS one; any other status, or an IOException, gives false.
	 * params[1] is not read.
	 */
	protected Boolean download(String... params) {
		try {
			// params[0] = 要取得的檔名
			// params[2] = 更新者，android or ios 
			// params[3] = 為 iOS 時用的 DB 名稱
			
			// download given backup database from cloud and save to database
			HttpClient httpClient = new DefaultHttpClient(); // 建立連線
			// With user id "u1", params[2] "android", params[0] "f.iDB" and token "t", the URL is
			// cloudApiUrl + "/Members/u1/download/android/f.iDB?access_token=t".
			HttpGet httpGet = new HttpGet(AppConfig.cloudApiUrl+"/Members/"+this.userId+"/download/"+params[2]+"/"+params[0]+"?"+"access_token="+this.token); // 載入 URL
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();

			if (statusCode == 200) {
				String dbPath;
				// Same path rule as the upload: dataDir on API 17 and above,
				// "/data/data/<package>" below that.
				if (Build.VERSION.SDK_INT >= 17) {
					dbPath = this.context.getApplicationInfo().dataDir + "/databases/" + DatabaseHelper.databaseName;
				} else {
					dbPath = "/data/data/" + this.context.getPackageName() + "/databases/" + DatabaseHelper.databaseName;
				}
				// The match ignores case, so "iOS", "IOS" and "ios" all take this branch.
				if (params[2].equalsIgnoreCase("ios")) { // iOS 存到指定的 DB 名稱
					// The parent folder is taken from the default path before dbPath is replaced,
					// so the check below compares against the databases directory itself.
					File dbFolder = new File(dbPath).getParentFile();
					if (Build.VERSION.SDK_INT >= 17) {
						dbPath = this.context.getApplicationInfo().dataDir + "/databases/" + params[3];
					} else {
						dbPath = "/data/data/" + this.context.getPackageName() + "/databases/" + params[3];
					}
					// A name such as "../shared_prefs/x" resolves outside the databases folder, so
					// the method returns false before anything is written.
					if (!isInsideFolder(dbFolder, new File(dbPath))) {
						return false;
					}
				}
				// The nested finally blocks close the output stream, then the input stream, even
				// when the copy throws; the exception still reaches the outer catch and the result
				// is false.
				BufferedInputStream bufferedInputStream = new BufferedInputStream(entity.getContent());
				try {
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(dbPath)));
					try {
						int b;
						// Copies one byte per read call; the buffered streams keep this from
						// hitting the network and disk once per byte.
						while ((b = bufferedInputStream.read()) != -1)
							bufferedOutputStream.write(b); // write bytes to file
					} finally {
						bufferedOutputStream.close();
					}
				} finally {
					bufferedInputStream.close();
				}
				
				if (params[2].equalsIgnoreCase("ios")) { // iOS 資料交由 DBMethod 還原
					// The iOS file stays at dbPath under params[3], and the restore step decides
					// the task's result.
					return new DBMethod(dbHelper).restoreDatabase(this.context, dbPath);
				}
				return true;
			} else {
				return false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The separator is appended before comparing, so a sibling such as "databases2/x" does not
	 * match the prefix "databases/", and the folder's own path does not match either.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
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
		// The listener is called with null before the result message is shown, for both outcomes.
		if (result) {
			if (callback != null) {
				callback.onSuccess(null);
			}
			AppConfig.showMessage(this.context, this.context.getString(R.string.cwcloud_restore_ok));
		} else {
			if (callback != null) {
				callback.onFailure(null);
			}
			AppConfig.showMessage(this.context, this.context.getString(R.string.cwcloud_restore_fail));
		}
		super.onPostExecute(result);
	}
}

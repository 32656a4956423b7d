/*
 * Runs in three steps: onPreExecute shows a progress dialog, doInBackground reads the backup list
 * from the cloud off the main thread, and onPostExecute closes the dialog and then either reports
 * failure or offers the list. The bundle must carry "key_userid" and "key_token". Once a backup is
 * picked, the same bundle and callback pass to CloudDownloadTask, which answers the callback from
 * then on.
 */
package valneria.helper.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lib.valneria.AppConfig;
import com.lib.valneria.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's cloud backups (GET {cloudApiUrl}/Members/{userId}/backups, newest first), lets
 * the user choose one, and downloads it over the database through CloudDownloadTask.
 * Cancelling the choice, an empty list or a failed request ends in onFailure.
 */
public class CloudRestoreTask extends AsyncTask<String, Void, List<String[]>> {
	private final Context context;
	private final Bundle bundle;
	private final CloudBackupListener callback;
	/**
	 * Set in onPreExecute and read in onPostExecute, so the task has to be started through
	 * execute.
	 */
	private ProgressDialog progressDialog;

	public CloudRestoreTask(Context context, Bundle bundle, CloudBackupListener callback) {
		this.context = context;
		this.bundle = bundle;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.msg_wait_dealing), true);
	}

	@Override
	protected List<String[]> doInBackground(String... params) {
		try {
			Request request = new Request.Builder()
					.url(AppConfig.cloudApiUrl + "/Members/" + bundle.getString("key_userid") + "/backups?access_token="
						+ bundle.getString("key_token"))
					.build();
			Response response = new OkHttpClient().newCall(request).execute();
			if (response.isSuccessful()) {
				// Each element must have "name" and "platform"; if either is missing, the
				// JSONException makes the whole result null, which counts as a failure.
				JSONArray files = new JSONArray(response.body().string());
				List<String[]> result = new ArrayList<String[]>();
				for (int i = 0; i < files.length(); i++) {
					JSONObject file = files.getJSONObject(i);
					result.add(new String[] { file.getString("name"), file.getString("platform") });
				}
				return result;
			}
			response.close();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		// Null means the request or its parsing failed, while an empty list means the user has no
		// backups; onPostExecute shows a different message for each.
		return null;
	}

	@Override
	protected void onPostExecute(final List<String[]> files) {
		// The dismiss is guarded so that an exception while closing the dialog cannot keep the
		// result from being reported.
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		if (files == null) {
			AppConfig.showMessage(this.context, this.context.getString(R.string.cwcloud_restore_fail));
			notifyFailure();
		} else if (files.isEmpty()) {
			AppConfig.showMessage(this.context, this.context.getString(R.string.main_sdbnoexist));
			notifyFailure();
		} else {
			// Names keep the order of files, so the index "which" of the chosen row also picks its
			// platform from files.
			String[] names = new String[files.size()];
			for (int i = 0; i < files.size(); i++) {
				names[i] = files.get(i)[0];
			}
			new AlertDialog.Builder(this.context)
					.setTitle(this.context.getString(R.string.main_menu7_2))
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// params: file name, (unused), android|ios, the DB name an iOS file is saved under
							String[] file = files.get(which);
							new CloudDownloadTask(context, bundle, callback).execute(file[0], "", file[1], file[0]);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// cancel() fires the OnCancelListener, so the Cancel button and a back
							// press both end in a single notifyFailure.
							dialog.cancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							notifyFailure();
						}
					})
					.show();
		}
	}

	private void notifyFailure() {
		if (callback != null) {
			// The message is null because the reason was already shown with showMessage; with no
			// callback, failure is silent.
			callback.onFailure(null);
		}
	}
}

package valneria.helper.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.lib.valneria.AppConfig;

import valneria.utils.AppUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the cloud for the latest notice date (GET {cloudApiUrl}/Notices/latest). A notice is new
 * when its date differs from the one saved as "keyNotifyDate" when the news screen was last opened;
 * its text is then kept in AppConfig.noticeText, which MainMenu shows.
 */
public class CloudCheckTask extends AsyncTask<Void, Void, String> {
	public interface NoticeCallback {
		public void onResult(boolean needNotice, String date);
	}

	private final Context context;
	private NoticeCallback callback;
	private String text = "";

	public CloudCheckTask(Context context) {
		this.context = context;
	}

	public void setCallback(NoticeCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			Request request = new Request.Builder()
					.url(AppConfig.cloudApiUrl + "/Notices/latest")
					.build();
			Response response = new OkHttpClient().newCall(request).execute();
			if (response.isSuccessful()) {
				JSONObject notice = new JSONObject(response.body().string());
				text = notice.optString("text", "");
				return notice.optString("date", "");
			}
			response.close();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onPostExecute(String date) {
		if (callback != null) {
			boolean needNotice = !AppUtils.isEmpty(date)
					&& !date.equals(AppUtils.getStringPref(context, "keyNotifyDate", ""));
			AppConfig.noticeText = needNotice ? text : "";
			callback.onResult(needNotice, date);
		}
	}
}

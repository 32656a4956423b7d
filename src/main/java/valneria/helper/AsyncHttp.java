/*
 * Runs a GET through one shared OkHttp client (10 s connect, 30 s read timeout) and hands the
 * result to an HttpCallback on the main thread; any HTTP status counts as an answer, and only a
 * transport error or an unreadable body reaches onFailure.
 */
package valneria.helper;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A GET on a worker thread; the callback runs on the main thread. */
public class AsyncHttp {

	public interface HttpCallback {
		/** The server answered: HTTP status and body. */
		void onResponse(int code, String response);

		/** No answer: code -1 and the error text. */
		void onFailure(int code, String desc);
	}

	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.build();

	public static void request(String url, final HttpCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				main.post(new Runnable() {
					public void run() {
						// A null exception message arrives as the text "null".
						callback.onFailure(-1, String.valueOf(e.getMessage()));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final int code = response.code();
				final String body;
				try {
					body = response.body() != null ? response.body().string() : "";
				} catch (IOException e) {
					// A body that fails mid-read is reported like no answer, with -1.
					onFailure(call, e);
					return;
				} finally {
					// Closed on both paths, after the body is read into a String.
					response.close();
				}
				main.post(new Runnable() {
					public void run() {
						callback.onResponse(code, body);
					}
				});
			}
		});
	}
}

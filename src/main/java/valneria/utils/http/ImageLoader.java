/*
 * Shows a remote image in an ImageView: displayImage checks a memory cache shared by all
 * instances, and otherwise downloads on a shared pool of three threads, optionally crops the image
 * to a circle, caches it and sets it on the main thread. The view's tag holds the last URL asked
 * for, so a late download for a reused view is dropped. Both constructors call init, which creates
 * the static cache and pool once; displayImage and clearCache rely on them.
 */
package valneria.utils.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image URL into an ImageView off the main thread, with a placeholder while it loads
 * and an optional circle crop. Loaded images are kept in a small memory cache.
 */
public class ImageLoader {

	public enum ImageShape {
		Circle
	}

	private static final String TAG = "ImageLoader";
	private static LruCache<String, Bitmap> cache;
	private static ExecutorService executor;

	private final ImageShape shape;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int placeholder = 0;

	public ImageLoader(Context context) {
		this(context, null);
	}

	public ImageLoader(Context context, ImageShape shape) {
		this.shape = shape;
		init();
	}

	/** Makes the shared cache and loader threads; calling it again does nothing. */
	public void init() {
		synchronized (ImageLoader.class) {
			if (cache == null) {
				// The limit is in bytes because sizeOf returns each bitmap's byte count: 4 MiB
				// holds, for example, four 512x512 ARGB_8888 bitmaps of 1 MiB each.
				cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
					protected int sizeOf(String key, Bitmap value) {
						return value.getByteCount();
					}
				};
			}
			if (executor == null) {
				executor = Executors.newFixedThreadPool(3);
			}
		}
	}

	/** Drawable shown until the image arrives, and kept when it cannot be loaded. */
	public void setPlaceholder(int resId) {
		this.placeholder = resId;
	}

	public void clearCache() {
		cache.evictAll();
	}

	public void displayImage(final String url, final ImageView view) {
		// The tag is set before any early return, so even an empty URL supersedes a download still
		// pending for this view.
		view.setTag(url);
		if (url == null || url.length() == 0) {
			if (placeholder != 0) {
				view.setImageResource(placeholder);
			}
			return;
		}
		// Circle crops are cached under a "circle:" prefix, so a square and a circular loader for
		// the same URL do not share entries.
		final String key = (shape == ImageShape.Circle ? "circle:" : "") + url;
		Bitmap cached = cache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (placeholder != 0) {
			view.setImageResource(placeholder);
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(url);
				// On failure nothing is posted, so the placeholder, or whatever the view showed,
				// stays.
				if (bitmap == null) {
					return;
				}
				cache.put(key, bitmap);
				mainHandler.post(new Runnable() {
					public void run() {
						// The view may have been reused for another URL meanwhile.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null && shape == ImageShape.Circle) {
				bitmap = toCircle(bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "cannot load " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static Bitmap toCircle(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// The shift centers the square on the source: a 300x200 image gives size 200 and offsets
		// of -50 on x and 0 on y, cutting 50 pixels from each side.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		// Only the circle inside the square is painted, leaving the corners transparent.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}

/*
 * Builds camera, image-picker and crop intents, launches each from an Activity or a support
 * Fragment, and maps a picked image's Uri back to a file path. Every launch goes through a start
 * overload that only logs when no app handles the intent. Camera and crop write their image to a
 * file the caller names.
 */
package valneria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;

/**
 * Camera, album and crop intents. The results come back to onActivityResult with the codes the
 * screens handle: 11 camera, 12 album, 5 crop.
 */
public class ImageUtils {

	private static final int REQUEST_CAMERA = 11;
	private static final int REQUEST_ALBUM = 12;
	private static final int REQUEST_CROP = 5;

	private static final String TAG = "ImageUtils";

	private static Intent cameraIntent(String outputPath) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app is asked to save the picture to this file instead of returning it in the
		// result Intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
		return intent;
	}

	private static Intent albumIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		return intent;
	}

	private static Intent cropIntent(String sourcePath, String outputPath) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(sourcePath)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		// With return-data false and EXTRA_OUTPUT set, the crop app is asked to write the JPEG to
		// outputPath instead of returning a bitmap in the Intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
		intent.putExtra("outputFormat", "JPEG");
		return intent;
	}

	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no activity for " + intent.getAction());
		}
	}

	private static void start(Fragment fragment, Intent intent, int requestCode) {
		try {
			fragment.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no activity for " + intent.getAction());
		}
	}

	/** Takes a photo into outputPath (result 11). */
	public static void openCamera(Activity activity, String outputPath) {
		start(activity, cameraIntent(outputPath), REQUEST_CAMERA);
	}

	public static void openCamera(Fragment fragment, String outputPath) {
		start(fragment, cameraIntent(outputPath), REQUEST_CAMERA);
	}

	/** Picks an image from the album (result 12, the image's Uri in the data). */
	public static void openAlbum(Activity activity) {
		start(activity, albumIntent(), REQUEST_ALBUM);
	}

	public static void openAlbum(Fragment fragment) {
		start(fragment, albumIntent(), REQUEST_ALBUM);
	}

	/** Crops the image at sourcePath into outputPath (result 5). */
	public static void cropImage(Activity activity, String sourcePath, String outputPath) {
		start(activity, cropIntent(sourcePath, outputPath), REQUEST_CROP);
	}

	public static void cropImage(Fragment fragment, String sourcePath, String outputPath) {
		start(fragment, cropIntent(sourcePath, outputPath), REQUEST_CROP);
	}

	/** File path of a picked image's Uri; null when it has none. */
	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file Uri already carries the path, so no query is needed.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// For content Uris the path is read from the MediaStore DATA column; a provider
			// without that column throws from getColumnIndexOrThrow, which is logged and gives
			// null.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			Log.w(TAG, "no path for " + uri, e);
		} finally {
			// The cursor is closed on every path, including the return from inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}

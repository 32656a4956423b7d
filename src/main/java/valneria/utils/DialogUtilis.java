package valneria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lib.valneria.AppConfig;

/**
 * Alert, confirm and input dialogs (static; they may be called from a worker thread and are then
 * shown on the main thread), and a progress dialog as an instance.
 */
public class DialogUtilis {

	/** Answer of a confirm dialog: true for OK, false for Cancel. */
	public interface ConfirmCallback {
		void onConfirm(boolean confirmed);
	}

	/** Answer of an input dialog: ok and the text typed. */
	public interface InputCallback {
		void onInput(boolean ok, String text);
	}

	private ProgressDialog progressDialog;

	/** A message with an OK button. */
	public static void showAlert(final Context context, final String title, final String message) {
		AppConfig.runOnMainThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** OK / Cancel; the callback gets true only for OK. */
	public static void showConfirm(final Context context, final String title, final String message,
			final ConfirmCallback callback) {
		AppConfig.runOnMainThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.onConfirm(true);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.onConfirm(false);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								callback.onConfirm(false);
							}
						}).show();
			}
		});
	}

	/**
	 * A confirm in two steps, for deletions: title/message first, then title2/message2. The
	 * callback gets true only when both are confirmed.
	 */
	public static void showConfirm(final Context context, String title, final String title2, String message,
			final String message2, final ConfirmCallback callback) {
		showConfirm(context, title, message, new ConfirmCallback() {
			public void onConfirm(boolean confirmed) {
				if (confirmed) {
					showConfirm(context, title2, message2, callback);
				} else {
					callback.onConfirm(false);
				}
			}
		});
	}

	/** One line of text, prefilled with defaultText; OK or Cancel. */
	public static void showInputDialog(final Context context, final String title, final String defaultText,
			final InputCallback callback) {
		AppConfig.runOnMainThread(new Runnable() {
			public void run() {
				final EditText input = new EditText(context);
				input.setSingleLine(true);
				if (defaultText != null) {
					input.setText(defaultText);
					input.setSelection(input.getText().length());
				}
				new AlertDialog.Builder(context).setTitle(title).setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.onInput(true, input.getText().toString());
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								callback.onInput(false, input.getText().toString());
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								callback.onInput(false, input.getText().toString());
							}
						}).show();
			}
		});
	}

	/** Shows a spinning progress dialog with the message. */
	public void show(final Activity activity, final String message) {
		AppConfig.runOnMainThread(new Runnable() {
			public void run() {
				progressDialog = ProgressDialog.show(activity, "", message, true);
			}
		});
	}

	public void dismiss() {
		AppConfig.runOnMainThread(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		});
	}
}

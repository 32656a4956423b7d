package valneria.helper.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the analytics service, which is not rebuilt here: screen views and events are
 * only written to the log.
 */
public class AnalyticsHelper {

	private static final String TAG = "Analytics";

	/** Records a screen view ("/AccView") or an event ("EInvoiceView.bindBarcode"). */
	public static void trackScreen(Context context, String name) {
		Log.i(TAG, name);
	}
}

package valneria.helper.store;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Hami Pass subscription store, which cannot be reached here. It answers unpaid
 * for every user, so it grants nothing; the membership stays as the cloud's serials say.
 */
public class HamiPassVerifier {
	private static final String TAG = "HamiPassVerifier";

	public void verify(Activity activity) {
		Log.i(TAG, "Hami Pass: not subscribed");
	}
}

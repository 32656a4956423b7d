package valneria.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lib.valneria.AppConfig;

import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding of a position with android.location.Geocoder, off the main thread. The
 * callback runs on the main thread. It uses the application context AppConfig.init keeps.
 */
public class AddressLookup {

	public interface AddressCallback {
		/** success false: no address was found; address is then "". */
		void onAddress(boolean success, String address);
	}

	public static void lookup(final LatLng position, final AddressCallback callback) {
		final Context context = AppConfig.appContext;
		new Thread() {
			public void run() {
				String found = null;
				try {
					if (context != null && position != null && Geocoder.isPresent()) {
						List<Address> list = new Geocoder(context, Locale.getDefault())
								.getFromLocation(position.latitude, position.longitude, 1);
						if (list != null && !list.isEmpty()) {
							Address address = list.get(0);
							StringBuilder text = new StringBuilder();
							for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
								text.append(address.getAddressLine(i));
							}
							if (text.length() > 0) {
								found = text.toString();
							}
						}
					}
				} catch (Exception e) {
					Log.w("AddressLookup", "lookup failed", e);
				}
				final String result = found;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.onAddress(result != null, result != null ? result : "");
					}
				});
			}
		}.start();
	}
}

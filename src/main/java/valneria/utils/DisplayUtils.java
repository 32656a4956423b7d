package valneria.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

	/** True on screens less than 600dp tall. */
	public static boolean isSmallScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels / metrics.density < 600;
	}
}

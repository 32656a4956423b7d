/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves. Crash reporting is not
 * rebuilt: starting it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}

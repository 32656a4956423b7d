/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls is here; no map tiles are drawn.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that holds a MapView.
 */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}

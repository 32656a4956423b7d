/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls is here; no map tiles are drawn.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Returns the zoom level reached, which stays within the map's range.
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}

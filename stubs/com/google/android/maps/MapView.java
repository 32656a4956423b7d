/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls is here; no map tiles are drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A plain area standing for the map: a grid, the centre's coordinates and zoom level, and the
 * markers of its ItemizedOverlays placed relative to the centre (at zoom z one pixel is
 * 2^(21-z) microdegrees).
 */
public class MapView extends View {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM;
    private boolean satellite = false;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * The area has no zoom buttons of its own.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    int setZoomLevel(int zoom) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        if (point != null) {
            center = point;
            invalidate();
        }
    }

    private float toX(GeoPoint p) {
        return getWidth() / 2f + (p.getLongitudeE6() - center.getLongitudeE6()) / microdegreesPerPixel();
    }

    private float toY(GeoPoint p) {
        return getHeight() / 2f - (p.getLatitudeE6() - center.getLatitudeE6()) / microdegreesPerPixel();
    }

    private float microdegreesPerPixel() {
        return (float) Math.pow(2, MAX_ZOOM - zoomLevel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(satellite ? Color.rgb(70, 90, 70) : Color.rgb(232, 240, 226));
        paint.setColor(Color.rgb(200, 210, 195));
        paint.setStrokeWidth(1);
        int step = Math.max(16, Math.min(w, h) / 8);
        for (int x = (w / 2) % step; x < w; x += step) canvas.drawLine(x, 0, x, h, paint);
        for (int y = (h / 2) % step; y < h; y += step) canvas.drawLine(0, y, w, y, paint);

        // Only ItemizedOverlays are drawn here, as markers at their items' points; the Maps add-on
        // instead calls each overlay's own draw method, which this stub's Overlay lacks.
        for (Overlay overlay : overlays) {
            if (overlay instanceof ItemizedOverlay) {
                ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
                for (OverlayItem item : itemized.getItems()) {
                    drawMarker(canvas, itemized.getMarker(), item.getPoint());
                }
            }
        }

        paint.setColor(Color.DKGRAY);
        paint.setTextSize(Math.max(12, w / 30f));
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format(Locale.US, "%.6f , %.6f   zoom %d",
                center.getLatitudeE6() / 1e6, center.getLongitudeE6() / 1e6, zoomLevel),
                8, h - 8, paint);
    }

    private void drawMarker(Canvas canvas, Drawable marker, GeoPoint point) {
        float x = toX(point);
        float y = toY(point);
        if (marker != null) {
            Rect bounds = marker.copyBounds();
            canvas.save();
            canvas.translate(x, y);
            if (bounds.isEmpty()) {
                marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                        marker.getIntrinsicWidth() / 2, 0);
            }
            marker.draw(canvas);
            marker.setBounds(bounds);
            canvas.restore();
        } else {
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, 8, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Moves other than down and up go to View's default handling, so dragging does not pan the
        // map here as it does in the Maps add-on.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float radius = 24 * getResources().getDisplayMetrics().density;
        for (Overlay overlay : overlays) {
            if (overlay instanceof ItemizedOverlay) {
                ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
                List<? extends OverlayItem> items = itemized.getItems();
                for (int i = 0; i < items.size(); i++) {
                    GeoPoint p = items.get(i).getPoint();
                    // The marker hangs above its point, so the tap area sits a little higher.
                    if (Math.abs(event.getX() - toX(p)) < radius
                            && Math.abs(event.getY() - (toY(p) - radius)) < radius * 1.5f) {
                        itemized.tap(i);
                        return true;
                    }
                }
            }
        }
        return true;
    }
}

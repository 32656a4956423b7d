/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls is here; no map tiles are drawn.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked points, each drawn with the marker given to the constructor. populate()
 * reads the items through createItem; a tap on a marker calls onTap with its index.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable marker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.marker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected boolean onTap(int index) {
        return false;
    }

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    Drawable getMarker() {
        return marker;
    }

    List<Item> getItems() {
        return items;
    }

    boolean tap(int index) {
        return onTap(index);
    }
}

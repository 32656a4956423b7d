/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. The charts are not
 * rebuilt: a plain View draws a simple picture of the data the app hands it.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * How one series (or one pie slice) is drawn.
 */
public class SimpleSeriesRenderer {
    private int color = Color.BLUE;
    private boolean highlighted = false;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}

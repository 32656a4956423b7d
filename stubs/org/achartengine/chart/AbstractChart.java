/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. The charts are not
 * rebuilt: a plain View draws a simple picture of the data the app hands it.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;

/**
 * A chart a GraphicalView draws.
 */
public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int width, int height, Paint paint);

    /**
     * The point drawn at (x, y) on the last draw, or null.
     */
    public abstract SeriesSelection getSelectionAt(float x, float y);
}

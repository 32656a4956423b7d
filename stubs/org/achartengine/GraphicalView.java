/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. The charts are not
 * rebuilt: a plain View draws a simple picture of the data the app hands it.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;

/**
 * The View that shows a chart. It remembers where it was last touched, for
 * getCurrentSeriesAndPoint().
 */
public class GraphicalView extends View {
    private final AbstractChart chart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1;
    private float touchY = -1;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    public SeriesSelection getCurrentSeriesAndPoint() {
        return chart.getSelectionAt(touchX, touchY);
    }

    public void repaint() {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        chart.draw(canvas, getWidth(), getHeight(), paint);
    }
}

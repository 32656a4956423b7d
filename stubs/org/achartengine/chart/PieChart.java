/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. The charts are not
 * rebuilt: a plain View draws a simple picture of the data the app hands it.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * A pie: one slice per value, coloured by the renderer at the same index, starting at the
 * renderer's start angle and going clockwise. A highlighted slice stands out from the centre.
 */
public class PieChart extends AbstractChart {
    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private float centerX, centerY, radius;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        this.series = series;
        this.renderer = renderer;
    }

    private double total() {
        double total = 0;
        for (int i = 0; i < series.getItemCount(); i++) total += Math.max(0, series.getValue(i));
        return total;
    }

    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        // No chart title or legend is drawn, unlike AChartEngine, whose renderer shows a legend by
        // default.
        Integer background = renderer.getAppliedBackgroundColor();
        if (background != null) canvas.drawColor(background);
        centerX = width / 2f;
        centerY = height / 2f;
        radius = Math.min(width, height) * 0.4f * renderer.getScale();
        double total = total();
        if (total <= 0 || radius <= 0) return;

        float angle = renderer.getStartAngle();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series.getItemCount(); i++) {
            float sweep = (float) (360 * Math.max(0, series.getValue(i)) / total);
            SimpleSeriesRenderer r = i < renderer.getSeriesRendererCount() ? renderer.getSeriesRendererAt(i) : null;
            float shift = r != null && r.isHighlighted() ? radius * 0.08f : 0;
            double mid = Math.toRadians(angle + sweep / 2);
            float dx = (float) Math.cos(mid) * shift;
            float dy = (float) Math.sin(mid) * shift;
            paint.setColor(r != null ? r.getColor() : 0xFF888888);
            canvas.drawArc(new RectF(centerX - radius + dx, centerY - radius + dy,
                    centerX + radius + dx, centerY + radius + dy), angle, sweep, true, paint);
            angle += sweep;
        }

        // Each slice's name, inside the slice.
        angle = renderer.getStartAngle();
        // Names sit inside the slices here, whereas AChartEngine places pie labels outside the
        // circle with a line leading to each slice.
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < series.getItemCount(); i++) {
            float sweep = (float) (360 * Math.max(0, series.getValue(i)) / total);
            double mid = Math.toRadians(angle + sweep / 2);
            if (sweep > 0) {
                canvas.drawText(series.getCategory(i), centerX + (float) Math.cos(mid) * radius * 0.65f,
                        centerY + (float) Math.sin(mid) * radius * 0.65f, paint);
            }
            angle += sweep;
        }
    }

    @Override
    public SeriesSelection getSelectionAt(float x, float y) {
        double total = total();
        float dx = x - centerX;
        float dy = y - centerY;
        if (total <= 0 || dx * dx + dy * dy > radius * radius) return null;
        double touched = Math.toDegrees(Math.atan2(dy, dx)) - renderer.getStartAngle();
        touched = ((touched % 360) + 360) % 360;
        double angle = 0;
        for (int i = 0; i < series.getItemCount(); i++) {
            angle += 360 * Math.max(0, series.getValue(i)) / total;
            if (touched < angle) return new SeriesSelection(i);
        }
        return null;
    }
}

/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. The charts are not
 * rebuilt: a plain View draws a simple picture of the data the app hands it.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Bars side by side, one per value of the first series, scaled to the largest value, with the
 * renderer's text label under each.
 */
public class BarChart extends AbstractChart {

    public enum Type {
        DEFAULT
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private float slotWidth = 0;

    /**
     * The type is ignored; AChartEngine's BarChart.Type also has STACKED, which piles the series
     * on one another.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        Integer background = renderer.getAppliedBackgroundColor();
        if (background != null) canvas.drawColor(background);
        if (dataset.getSeriesCount() == 0) return;
        // Only the first series is drawn, while AChartEngine draws a bar for each series of the
        // dataset at every x.
        XYSeries series = dataset.getSeriesAt(0);
        int count = series.getItemCount();
        if (count == 0) return;

        double max = 0;
        for (int i = 0; i < count; i++) max = Math.max(max, series.getY(i));
        slotWidth = width / (float) count;
        float barWidth = (float) (slotWidth / (1 + renderer.getBarSpacing()));
        float labelSize = renderer.getLabelsTextSize();
        float bottom = height - labelSize * 1.6f;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(labelSize);
        for (int i = 0; i < count; i++) {
            float left = slotWidth * i + (slotWidth - barWidth) / 2;
            float barHeight = max > 0 ? (float) (series.getY(i) / max) * bottom * 0.9f : 0;
            paint.setColor(renderer.getSeriesRendererCount() > 0
                    ? renderer.getSeriesRendererAt(0).getColor() : 0xFF888888);
            canvas.drawRect(left, bottom - Math.max(0, barHeight), left + barWidth, bottom, paint);
            String label = renderer.getTextLabel(series.getX(i));
            if (label != null) {
                paint.setColor(renderer.getXLabelsColor());
                canvas.drawText(label, slotWidth * i + slotWidth / 2, height - labelSize * 0.4f, paint);
            }
        }
    }

    @Override
    public SeriesSelection getSelectionAt(float x, float y) {
        if (slotWidth <= 0 || dataset.getSeriesCount() == 0) return null;
        int index = (int) (x / slotWidth);
        return index >= 0 && index < dataset.getSeriesAt(0).getItemCount() ? new SeriesSelection(index) : null;
    }
}

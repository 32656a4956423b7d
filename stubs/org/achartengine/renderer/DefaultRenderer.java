/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. The charts are not
 * rebuilt: a plain View draws a simple picture of the data the app hands it.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart settings. Those the simple picture uses are kept; zoom, pan, grid, axes and legend
 * settings are accepted and not drawn.
 */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private float labelsTextSize = 10;
    private int labelsColor = Color.LTGRAY;
    private float scale = 1;
    private float startAngle = 0;
    private boolean applyBackgroundColor = false;
    private int backgroundColor = Color.TRANSPARENT;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public void setLabelsTextSize(float size) {
        this.labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setStartAngle(float angle) {
        this.startAngle = angle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * The background to fill, or null when none is applied.
     */
    public Integer getAppliedBackgroundColor() {
        return applyBackgroundColor ? backgroundColor : null;
    }

    public void setLegendTextSize(float size) {
    }

    public void setAxesColor(int color) {
    }

    public void setShowAxes(boolean show) {
    }

    public void setShowGrid(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setZoomEnabled(boolean enabled) {
    }
}

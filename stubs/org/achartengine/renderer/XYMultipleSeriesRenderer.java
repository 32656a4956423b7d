/*
 * Stand-in for AChartEngine (org.achartengine), which no registry serves. The charts are not
 * rebuilt: a plain View draws a simple picture of the data the app hands it.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of an x/y chart. The text labels under the x positions and the label colours are
 * drawn; the other settings are accepted and not drawn.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

    public enum Orientation {
        HORIZONTAL
    }

    private final Map<Double, String> textLabels = new HashMap<Double, String>();
    private int xLabelsColor = Color.LTGRAY;
    private double barSpacing = 0;

    public void addTextLabel(double x, String text) {
        textLabels.put(x, text);
    }

    public String getTextLabel(double x) {
        return textLabels.get(x);
    }

    public void setXLabelsColor(int color) {
        this.xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /** Y labels are not drawn by this stand-in. */
    public void setYLabelsColor(int scale, int color) {
    }

    public void setBarSpacing(double spacing) {
        this.barSpacing = spacing;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    public void setOrientation(Orientation orientation) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setXAxisMin(double min) {
    }

    public void setXAxisMax(double max) {
    }

    public void setYAxisMin(double min) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setChartValuesTextSize(float size) {
    }

    public void setLegendHeight(int height) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setGridColor(int color) {
    }

    public void setMarginsColor(int color) {
    }
}

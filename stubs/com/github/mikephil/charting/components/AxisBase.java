// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.components.AxisBase, the base of the x and y axes
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Holds the axis line, grid and label switches and their colours; the grid colour always stays
 * gray, since this stub lacks MPAndroidChart's setGridColor.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private int axisLineColor = Color.GRAY;
    private int gridColor = Color.GRAY;

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public int getGridColor() {
        return gridColor;
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.LineDataSet
// This is a stand-in, not the MPAndroidChart library: lines are drawn straight, without cubic smoothing or a highlight indicator.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends LineRadarDataSet<Entry> implements ILineDataSet {

    private boolean drawCircles = true;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /** Lines are drawn straight, so this and the cubic intensity set nothing. */
    public void setDrawCubic(boolean enabled) {
    }

    public void setCubicIntensity(float intensity) {
    }

    public void setDrawCircles(boolean enabled) {
        this.drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** The stand-in draws no highlight, so there is nothing to set. */
    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }
}

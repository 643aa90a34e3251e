// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.BarDataSet
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private float barSpace = 0.15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /** The gap beside each bar, as a percentage (0..100) of the bar's slot. */
    public void setBarSpacePercent(float percent) {
        this.barSpace = Math.max(0f, Math.min(100f, percent)) / 100f;
    }

    @Override
    public float getBarSpace() {
        return barSpace;
    }
}

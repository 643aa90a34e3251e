// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.BarData
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    private float groupSpace = 0.8f;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        super(xVals, dataSets);
    }

    public BarData(List<String> xVals, IBarDataSet dataSet) {
        super(xVals, listOf(dataSet));
    }

    /** Space between groups of bars, as a percentage of one bar's width (default 80). */
    public void setGroupSpace(float percent) {
        this.groupSpace = Math.max(0f, percent) / 100f;
    }

    /** Space between groups, as a fraction of one bar's width. */
    public float getGroupSpace() {
        return groupSpace;
    }
}

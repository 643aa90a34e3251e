// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.CombinedData, bar and line data in one chart
// This is a stand-in, not the MPAndroidChart library: its data sets are those of the bar and line data it is given.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {

    private BarData barData;
    private LineData lineData;

    public CombinedData(String[] xVals) {
        super(xVals, null);
    }

    /** Replaces the bar data; the line data stays. */
    public void setData(BarData data) {
        this.barData = data;
        rebuild();
    }

    /** Replaces the line data; the bar data stays. */
    public void setData(LineData data) {
        this.lineData = data;
        rebuild();
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }

    private void rebuild() {
        List<IDataSet<? extends Entry>> sets = getDataSets();
        sets.clear();
        if (barData != null) {
            for (IBarDataSet set : barData.getDataSets()) {
                sets.add(set);
            }
        }
        if (lineData != null) {
            for (ILineDataSet set : lineData.getDataSets()) {
                sets.add(set);
            }
        }
    }
}

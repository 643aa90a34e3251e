// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.ScatterData
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterData extends ChartData<IScatterDataSet> {

    public ScatterData(String[] xVals, List<IScatterDataSet> dataSets) {
        super(xVals, dataSets);
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.LineData
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<ILineDataSet> {

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        super(xVals, dataSets);
    }

    public LineData(String[] xVals, ILineDataSet dataSet) {
        super(xVals, listOf(dataSet));
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.RadarData
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarData extends ChartData<IRadarDataSet> {

    public RadarData(List<String> xVals, IRadarDataSet dataSet) {
        super(xVals, listOf(dataSet));
    }
}

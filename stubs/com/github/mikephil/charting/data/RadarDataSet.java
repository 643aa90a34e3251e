// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.RadarDataSet
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends LineRadarDataSet<Entry> implements IRadarDataSet {

    public RadarDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.interfaces.datasets.IRadarDataSet
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IRadarDataSet extends IDataSet<Entry> {

    float getLineWidth();

    boolean isDrawFilledEnabled();
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.interfaces.datasets.IBarDataSet
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {

    /** The gap on both sides of each bar, as a fraction (0..1) of the bar's slot. */
    float getBarSpace();
}

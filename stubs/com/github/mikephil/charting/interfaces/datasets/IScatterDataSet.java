// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.interfaces.datasets.IScatterDataSet
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;

public interface IScatterDataSet extends IDataSet<Entry> {

    /** The shape size in pixels. */
    float getScatterShapeSize();

    ScatterChart.ScatterShape getScatterShape();
}

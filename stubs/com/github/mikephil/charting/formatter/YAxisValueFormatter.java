// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.formatter.YAxisValueFormatter, which the app implements
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

    /** The label drawn for a value on the given y axis. */
    String getFormattedValue(float value, YAxis yAxis);
}

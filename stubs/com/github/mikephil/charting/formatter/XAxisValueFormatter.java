// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.formatter.XAxisValueFormatter, which the app implements
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface XAxisValueFormatter {

    /** The label drawn for the x value at the given index, given its original text. */
    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.components.XAxis
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private XAxisValueFormatter valueFormatter;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setValueFormatter(XAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The formatter set, or null for the x values' own text. */
    public XAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}

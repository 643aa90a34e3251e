// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.components.YAxis
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency axisDependency;
    private boolean startAtZero = true;
    private boolean customAxisMin;
    private float axisMinValue;
    private YAxisValueFormatter valueFormatter;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /** Whether the axis range always takes in zero. */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return startAtZero;
    }

    /** A fixed lowest value for the axis, in place of the one the data gives. */
    public void setAxisMinValue(float min) {
        this.customAxisMin = true;
        this.axisMinValue = min;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The formatter set, or null for plain number text. */
    public YAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}

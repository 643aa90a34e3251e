// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.BarEntry, a bar value or a stack of values
// This is a stand-in, not the MPAndroidChart library: a stacked entry's value is the sum of its values.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] vals;

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
        this.vals = null;
    }

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals.clone();
    }

    /** The stacked values, or null for a single value. */
    public float[] getVals() {
        return vals == null ? null : vals.clone();
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }
}

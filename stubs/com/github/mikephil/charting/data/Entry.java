// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.Entry, one value at an x index
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

public class Entry {

    private float val;
    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.data.LineRadarDataSet, the base of line and radar data sets
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class LineRadarDataSet<T extends Entry> extends DataSet<T> {

    private float lineWidth = 2.5f;
    private boolean drawFilled;

    public LineRadarDataSet(List<T> yVals, String label) {
        super(yVals, label);
    }

    /** Line width in dp (0 draws no line). */
    public void setLineWidth(float width) {
        this.lineWidth = Math.max(0f, Math.min(10f, width));
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.utils.ViewPortHandler, the chart's content area
// This is a stand-in, not the MPAndroidChart library: it holds the chart size and the rectangle the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF contentRect = new RectF();
    private float chartWidth;
    private float chartHeight;

    public void setChartDimens(float width, float height) {
        this.chartWidth = width;
        this.chartHeight = height;
        contentRect.set(0, 0, width, height);
    }

    /** Sets the content area from the offsets on each side of the chart. */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        contentRect.set(offsetLeft, offsetTop,
                Math.max(offsetLeft, chartWidth - offsetRight),
                Math.max(offsetTop, chartHeight - offsetBottom));
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float contentWidth() {
        return contentRect.width();
    }
}

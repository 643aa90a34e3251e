// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.charts.BarChart
// This is a stand-in, not the MPAndroidChart library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean hasBarSpacing() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas) {
        drawBarData(canvas, mData, mDrawBarShadow, mDrawValueAboveBar);
    }
}

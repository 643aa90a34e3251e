// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.charts.CombinedChart
// This is a stand-in, not the MPAndroidChart library: it draws the bar data, then the line data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

public class CombinedChart extends BarLineChartBase<CombinedData> {

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean hasBarSpacing() {
        return mData != null && mData.getBarData() != null;
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mData.getBarData() != null) {
            drawBarData(canvas, mData.getBarData(), mDrawBarShadow, mDrawValueAboveBar);
        }
        if (mData.getLineData() != null) {
            drawLineData(canvas, mData.getLineData());
        }
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.charts.ScatterChart (and its ScatterShape)
// This is a stand-in, not the MPAndroidChart library: it draws circles or squares.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ScatterData;

public class ScatterChart extends BarLineChartBase<ScatterData> {

    public enum ScatterShape {
        SQUARE, CIRCLE
    }

    public ScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        drawScatterData(canvas, mData);
    }
}

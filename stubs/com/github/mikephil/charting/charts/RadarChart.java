// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.charts.RadarChart
// This is a stand-in, not the MPAndroidChart library: it draws the web, each set as a polygon around the centre, and the x labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

public class RadarChart extends Chart<RadarData> {

    private static final int WEB_LEVELS = 5;

    private final YAxis mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private boolean mDrawWeb = true;

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public void setDrawWeb(boolean enabled) {
        mDrawWeb = enabled;
        invalidate();
    }

    /** The stand-in does not rotate, so there is nothing to set. */
    public void setRotationEnabled(boolean enabled) {
    }

    @Override
    protected void calculateOffsets(float legendHeight) {
        mViewPortHandler.restrainViewPort(dp(4f), dp(4f), dp(4f), dp(4f) + legendHeight);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        boolean labels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        float labelSpace = labels ? mTextPaint.getFontSpacing() * 1.5f : 0f;
        float radius = Math.min(c.width(), c.height()) / 2f - labelSpace;
        if (radius <= 0f) {
            return;
        }
        float cx = c.centerX();
        float cy = c.centerY();

        int count = mData.getXValCount();
        float min = Float.NaN;
        float max = Float.NaN;
        for (IRadarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // MPAndroidChart spaces the spokes by the x-value count alone, but here an entry
                // whose x index lies past the x values adds spokes. For example, 4 x values and
                // one entry at index 5 give 6 spokes, 60 degrees apart.
                count = Math.max(count, e.getXIndex() + 1);
                min = Float.isNaN(min) ? e.getVal() : Math.min(min, e.getVal());
                max = Float.isNaN(max) ? e.getVal() : Math.max(max, e.getVal());
            }
        }
        if (count == 0) {
            return;
        }
        if (Float.isNaN(min)) {
            min = 0f;
            max = 1f;
        }
        if (mYAxis.isStartAtZeroEnabled()) {
            min = Math.min(0f, min);
        }
        if (mYAxis.isAxisMinCustom()) {
            min = mYAxis.getAxisMinValue();
        }
        if (max <= min) {
            max = min + 1f;
        }
        float step = 360f / count;

        if (mDrawWeb) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1f));
            // The web takes the x axis line colour in this stub, while MPAndroidChart's RadarChart
            // draws the web in its own web colour.
            mPaint.setColor(mXAxis.getAxisLineColor());
            mPaint.setAlpha(150);
            for (int i = 0; i < count; i++) {
                float[] p = point(cx, cy, radius, i * step);
                canvas.drawLine(cx, cy, p[0], p[1], mPaint);
            }
            for (int level = 1; level <= WEB_LEVELS; level++) {
                Path web = new Path();
                float r = radius * level / WEB_LEVELS;
                for (int i = 0; i < count; i++) {
                    float[] p = point(cx, cy, r, i * step);
                    if (i == 0) {
                        web.moveTo(p[0], p[1]);
                    } else {
                        web.lineTo(p[0], p[1]);
                    }
                }
                web.close();
                canvas.drawPath(web, mPaint);
            }
            mPaint.setAlpha(255);
        }

        for (IRadarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = point(cx, cy, radius * (e.getVal() - min) / (max - min), e.getXIndex() * step);
                if (i == 0) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            path.close();
            drawFillAndStroke(canvas, set.isDrawFilledEnabled() ? path : null, path, set.getColor(), set.getLineWidth());
        }

        if (labels) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
            float middle = -(metrics.ascent + metrics.descent) / 2f;
            for (int i = 0; i < mData.getXValCount(); i++) {
                float[] p = point(cx, cy, radius + labelSpace / 2f, i * step);
                canvas.drawText(mData.getXVals().get(i), p[0], p[1] + middle, mTextPaint);
            }
            mTextPaint.setTextAlign(Paint.Align.LEFT);
        }
        if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {
            mTextPaint.setColor(mYAxis.getTextColor());
            for (int level = 0; level <= WEB_LEVELS; level++) {
                float value = min + (max - min) * level / WEB_LEVELS;
                String text = mYAxis.getValueFormatter() != null
                        ? mYAxis.getValueFormatter().getFormattedValue(value, mYAxis)
                        : String.valueOf(Math.round(value * 10f) / 10f);
                canvas.drawText(text, cx + dp(2f), cy - radius * level / WEB_LEVELS, mTextPaint);
            }
        }
    }

    /** The point at the given distance from the centre, at an angle measured clockwise from the top. */
    private static float[] point(float cx, float cy, float distance, float angleDegrees) {
        double angle = Math.toRadians(angleDegrees - 90.0);
        return new float[]{(float) (cx + distance * Math.cos(angle)), (float) (cy + distance * Math.sin(angle))};
    }
}

// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.charts.BarLineChartBase, the base of charts with x and y axes
// This is a stand-in, not the MPAndroidChart library: it scales the data to its content area and draws axes, grid lines, labels and the data plainly (no zoom, drag or highlighting).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    /**
     * Six evenly spaced y labels and grid lines are always drawn, from the range minimum to its
     * maximum. The library's YAxis takes the count from setLabelCount and rounds the step to
     * readable values.
     */
    private static final int Y_LABEL_COUNT = 6;

    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawGridBackground = true;
    /** Bar settings, used by the charts that draw bars. */
    protected boolean mDrawBarShadow;
    protected boolean mDrawValueAboveBar = true;
    private float mXMin;
    private float mXMax;
    private final float[] mLeftRange = new float[2];
    private final float[] mRightRange = new float[2];

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** The stand-in neither zooms nor highlights, so this and the other touch settings set nothing. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
        invalidate();
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
        invalidate();
    }

    /**
     * Ignored in this stub. In MPAndroidChart 2.x, a bar chart with this set draws an arrow over
     * the highlighted bar.
     */
    public void setDrawHighlightArrow(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /** Whether the x range has half a slot more on both sides, so bars fit. */
    protected boolean hasBarSpacing() {
        return false;
    }

    /** Draws the data sets, clipped to the content area. */
    protected abstract void drawData(Canvas canvas);

    // ---- scaling ----

    private void calcRanges() {
        int count = mData.getXValCount();
        float space = hasBarSpacing() ? 0.5f : 0f;
        mXMin = -space;
        mXMax = Math.max(count - 1, 0) + space;
        if (mXMax - mXMin <= 0f) {
            mXMin -= 0.5f;
            mXMax += 0.5f;
        }
        calcAxisRange(mAxisLeft, mAxisRight, mLeftRange);
        calcAxisRange(mAxisRight, mAxisLeft, mRightRange);
    }

    private void calcAxisRange(YAxis axis, YAxis other, float[] out) {
        float min = mData.getYMin(axis.getAxisDependency());
        float max = mData.getYMax(axis.getAxisDependency());
        if (Float.isNaN(min)) {
            // No set on this axis: it follows the other one.
            min = mData.getYMin(other.getAxisDependency());
            max = mData.getYMax(other.getAxisDependency());
        }
        if (Float.isNaN(min)) {
            min = 0f;
            max = 0f;
        }
        boolean fromZero = false;
        if (axis.isStartAtZeroEnabled()) {
            if (min >= 0f) {
                min = 0f;
                fromZero = true;
            }
            if (max < 0f) {
                max = 0f;
            }
        }
        float range = max - min;
        if (range == 0f) {
            range = Math.abs(max) > 0f ? Math.abs(max) : 1f;
        }
        // A fixed 10 percent of the range is added on top, and below unless the range starts at
        // zero. The library takes these from the axis's setSpaceTop and setSpaceBottom, which
        // default to 10 percent.
        max += range * 0.1f;
        if (!fromZero) {
            min -= range * 0.1f;
        }
        // Only a custom minimum is applied here. The library also honours a custom maximum set
        // with setAxisMaxValue.
        if (axis.isAxisMinCustom()) {
            min = axis.getAxisMinValue();
        }
        if (max <= min) {
            max = min + 1f;
        }
        out[0] = min;
        out[1] = max;
    }

    private float[] range(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftRange : mRightRange;
    }

    protected float xToPixel(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (x - mXMin) / (mXMax - mXMin) * c.width();
    }

    protected float yToPixel(float y, YAxis.AxisDependency axis) {
        RectF c = mViewPortHandler.getContentRect();
        float[] r = range(axis);
        return c.bottom - (y - r[0]) / (r[1] - r[0]) * c.height();
    }

    /** The width of one x slot in pixels. */
    protected float pixelsPerX() {
        return mViewPortHandler.contentWidth() / (mXMax - mXMin);
    }

    // ---- layout and axes ----

    private static boolean showsLabels(com.github.mikephil.charting.components.AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    @Override
    protected void calculateOffsets(float legendHeight) {
        calcRanges();
        float textHeight = mTextPaint.getFontSpacing();
        float left = dp(4f);
        float right = dp(4f);
        float top = dp(4f);
        float bottom = dp(4f) + legendHeight;
        if (showsLabels(mAxisLeft)) {
            left = Math.max(left, maxYLabelWidth(mAxisLeft) + dp(6f));
        }
        if (showsLabels(mAxisRight)) {
            right = Math.max(right, maxYLabelWidth(mAxisRight) + dp(6f));
        }
        if (showsLabels(mXAxis)) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += textHeight + dp(2f);
            } else {
                top += textHeight + dp(2f);
            }
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    private float yLabelValue(YAxis axis, int i) {
        float[] r = range(axis.getAxisDependency());
        return r[0] + (r[1] - r[0]) * i / (Y_LABEL_COUNT - 1);
    }

    private String yLabel(YAxis axis, float value) {
        YAxisValueFormatter formatter = axis.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value, axis) : formatValue(value);
    }

    private float maxYLabelWidth(YAxis axis) {
        float width = 0f;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            width = Math.max(width, mTextPaint.measureText(yLabel(axis, yLabelValue(axis, i))));
        }
        return width;
    }

    private String xLabel(int index) {
        List<String> xVals = mData.getXVals();
        String original = xVals.get(index);
        XAxisValueFormatter formatter = mXAxis.getValueFormatter();
        return formatter != null ? formatter.getXValue(original, index, mViewPortHandler) : original;
    }

    /** Every how many x slots a label (and grid line) fits. */
    private int xLabelStep() {
        float widest = 0f;
        for (int i = 0; i < mData.getXValCount(); i++) {
            widest = Math.max(widest, mTextPaint.measureText(xLabel(i)));
        }
        float perX = pixelsPerX();
        return perX <= 0f ? 1 : Math.max(1, (int) Math.ceil((widest + dp(4f)) / perX));
    }

    /** Plain number text with at most one decimal. */
    protected static String formatValue(float value) {
        float rounded = Math.round(value * 10f) / 10f;
        if (rounded == (long) rounded) {
            return String.valueOf((long) rounded);
        }
        return String.valueOf(rounded);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, mPaint);
        }
        int step = mData.getXValCount() > 0 ? xLabelStep() : 1;
        drawGridAndAxisLines(canvas, c, step);

        int save = canvas.save();
        canvas.clipRect(c);
        drawData(canvas);
        canvas.restoreToCount(save);

        drawAxisLabels(canvas, c, step);
    }

    private void drawGridAndAxisLines(Canvas canvas, RectF c, int step) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setColor(mXAxis.getGridColor());
            for (int i = 0; i < mData.getXValCount(); i += step) {
                float x = xToPixel(i);
                canvas.drawLine(x, c.top, x, c.bottom, mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                for (int i = 0; i < Y_LABEL_COUNT; i++) {
                    float y = yToPixel(yLabelValue(axis, i), axis.getAxisDependency());
                    canvas.drawLine(c.left, y, c.right, y, mPaint);
                }
            }
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? c.bottom : c.top;
            canvas.drawLine(c.left, y, c.right, y, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mPaint.setColor(mAxisLeft.getAxisLineColor());
            canvas.drawLine(c.left, c.top, c.left, c.bottom, mPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mPaint.setColor(mAxisRight.getAxisLineColor());
            canvas.drawLine(c.right, c.top, c.right, c.bottom, mPaint);
        }
    }

    private void drawAxisLabels(Canvas canvas, RectF c, int step) {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        if (showsLabels(mXAxis)) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? c.bottom + dp(2f) - metrics.ascent
                    : c.top - dp(2f) - metrics.descent;
            for (int i = 0; i < mData.getXValCount(); i += step) {
                canvas.drawText(xLabel(i), xToPixel(i), baseline, mTextPaint);
            }
        }
        float middle = -(metrics.ascent + metrics.descent) / 2f;
        if (showsLabels(mAxisLeft)) {
            mTextPaint.setColor(mAxisLeft.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < Y_LABEL_COUNT; i++) {
                float value = yLabelValue(mAxisLeft, i);
                canvas.drawText(yLabel(mAxisLeft, value), c.left - dp(3f),
                        yToPixel(value, YAxis.AxisDependency.LEFT) + middle, mTextPaint);
            }
        }
        if (showsLabels(mAxisRight)) {
            mTextPaint.setColor(mAxisRight.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < Y_LABEL_COUNT; i++) {
                float value = yLabelValue(mAxisRight, i);
                canvas.drawText(yLabel(mAxisRight, value), c.right + dp(3f),
                        yToPixel(value, YAxis.AxisDependency.RIGHT) + middle, mTextPaint);
            }
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    // ---- data drawing, shared by the chart kinds ----

    private void drawValue(Canvas canvas, IDataSet<? extends Entry> set, float value, float x, float y) {
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(formatValue(value), x, y, mValuePaint);
    }

    /** Straight lines between the points of each set, with optional fill, circles and values. */
    protected void drawLineData(Canvas canvas, LineData data) {
        RectF c = mViewPortHandler.getContentRect();
        for (ILineDataSet set : data.getDataSets()) {
            int n = set.getEntryCount();
            if (n == 0) {
                continue;
            }
            Path path = new Path();
            float firstX = 0f;
            float lastX = 0f;
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal(), set.getAxisDependency());
                if (i == 0) {
                    path.moveTo(x, y);
                    firstX = x;
                } else {
                    path.lineTo(x, y);
                }
                lastX = x;
            }
            Path fill = null;
            if (set.isDrawFilledEnabled()) {
                fill = new Path(path);
                fill.lineTo(lastX, c.bottom);
                fill.lineTo(firstX, c.bottom);
                fill.close();
            }
            drawFillAndStroke(canvas, fill, path, set.getColor(), set.getLineWidth());
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal(), set.getAxisDependency());
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor());
                    canvas.drawCircle(x, y, dp(4f), mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e.getVal(), x, y - dp(5f));
                }
            }
        }
    }

    /**
     * Bars of the sets side by side in each x slot (a stacked entry's values one above the other,
     * coloured in turn), with optional grey shadows and values.
     */
    protected void drawBarData(Canvas canvas, BarData data, boolean drawShadow, boolean valueAboveBar) {
        RectF c = mViewPortHandler.getContentRect();
        int sets = data.getDataSetCount();
        if (sets == 0) {
            return;
        }
        // Each set gets one bar slot per group; the groups are spaced by groupSpace bar widths.
        float slot = 1f / (sets + data.getGroupSpace());
        float groupStart = -0.5f + data.getGroupSpace() * slot / 2f;
        for (int k = 0; k < sets; k++) {
            IBarDataSet set = data.getDataSetByIndex(k);
            YAxis.AxisDependency axis = set.getAxisDependency();
            float[] r = range(axis);
            float base = Math.max(r[0], Math.min(r[1], 0f));
            float halfBar = slot * (1f - set.getBarSpace()) / 2f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float center = e.getXIndex() + groupStart + (k + 0.5f) * slot;
                float left = xToPixel(center - halfBar);
                float right = xToPixel(center + halfBar);
                if (drawShadow) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, c.top, right, c.bottom, mPaint);
                }
                mPaint.setStyle(Paint.Style.FILL);
                float[] vals = e.getVals();
                if (vals == null) {
                    mPaint.setColor(set.getColor(i));
                    drawBar(canvas, left, right, yToPixel(base, axis), yToPixel(e.getVal(), axis));
                } else {
                    float start = base;
                    for (int j = 0; j < vals.length; j++) {
                        float end = start + vals[j];
                        mPaint.setColor(set.getColor(j));
                        drawBar(canvas, left, right, yToPixel(start, axis), yToPixel(end, axis));
                        start = end;
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    float top = yToPixel(e.getVal(), axis);
                    float y = valueAboveBar ? top - dp(4f) : top + dp(4f) + dp(set.getValueTextSize());
                    drawValue(canvas, set, e.getVal(), (left + right) / 2f, y);
                }
            }
        }
    }

    private void drawBar(Canvas canvas, float left, float right, float y1, float y2) {
        canvas.drawRect(left, Math.min(y1, y2), right, Math.max(y1, y2), mPaint);
    }

    /** One shape (circle or square) per entry. */
    protected void drawScatterData(Canvas canvas, ScatterData data) {
        mPaint.setStyle(Paint.Style.FILL);
        for (IScatterDataSet set : data.getDataSets()) {
            float half = set.getScatterShapeSize() / 2f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal(), set.getAxisDependency());
                mPaint.setColor(set.getColor(i));
                if (set.getScatterShape() == ScatterChart.ScatterShape.CIRCLE) {
                    canvas.drawCircle(x, y, half, mPaint);
                } else {
                    canvas.drawRect(x - half, y - half, x + half, y + half, mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e.getVal(), x, y - half - dp(3f));
                }
            }
        }
    }
}

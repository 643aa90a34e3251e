// Stand-in for MPAndroidChart v2 (2.2.x API): com.github.mikephil.charting.charts.Chart, the base chart view
// This is a stand-in, not the MPAndroidChart library: a plain View that keeps the data it is given and draws it plainly on a Canvas (no animation, highlighting or zoom).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mDescription = "Description";
    private final String mNoDataText = "No chart data available.";

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextSize(dp(10f));
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        mData = data;
        // MPAndroidChart leaves the redraw to a later invalidate() call after setData, but this
        // stub calls invalidate() itself, so new data shows without one.
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void setDescription(String description) {
        mDescription = description == null ? "" : description;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** The stand-in draws no highlight, so there is nothing to set. */
    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        float legendHeight = isLegendShown() ? mTextPaint.getFontSpacing() + dp(4f) : 0f;
        calculateOffsets(legendHeight);
        drawChart(canvas);
        if (isLegendShown()) {
            drawLegend(canvas);
        }
        if (!mDescription.isEmpty()) {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - dp(4f), getHeight() - legendHeight - dp(4f), mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private boolean isLegendShown() {
        return mLegend.isEnabled() && mData != null && mData.getDataSetCount() > 0;
    }

    /** Sets the content area in the view port handler, leaving legendHeight free at the bottom. */
    protected abstract void calculateOffsets(float legendHeight);

    /** Draws axes and data into the content area. */
    protected abstract void drawChart(Canvas canvas);

    /** Fills fill (when not null) faintly in the colour, then strokes stroke with it when lineWidth is above 0. */
    protected void drawFillAndStroke(Canvas canvas, Path fill, Path stroke, int color, float lineWidth) {
        if (fill != null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(color);
            mPaint.setAlpha(85);
            canvas.drawPath(fill, mPaint);
            mPaint.setAlpha(255);
        }
        if (lineWidth > 0f) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(lineWidth));
            mPaint.setColor(color);
            canvas.drawPath(stroke, mPaint);
        }
    }

    /** One row of forms and labels along the bottom edge. */
    private void drawLegend(Canvas canvas) {
        float formSize = dp(8f);
        float x = dp(4f);
        float baseline = getHeight() - dp(4f);
        float centerY = baseline - formSize / 2f;
        mTextPaint.setColor(mLegend.getTextColor());
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            mPaint.setColor(set.getColor());
            switch (mLegend.getForm()) {
                case CIRCLE:
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x + formSize / 2f, centerY, formSize / 2f, mPaint);
                    break;
                case LINE:
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(dp(2f));
                    canvas.drawLine(x, centerY, x + formSize, centerY, mPaint);
                    break;
                default:
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, mPaint);
                    break;
            }
            x += formSize + dp(3f);
            canvas.drawText(label, x, baseline, mTextPaint);
            x += mTextPaint.measureText(label) + dp(8f);
        }
    }
}

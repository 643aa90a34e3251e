/*
 * Draws the time axis legend under a history chart. It places fixed tick labels for the day, week
 * or month period and overlays the formatted cursor time in the comfort colour. formatValue stores
 * the model and cursor position and requests a redraw, and onDraw draws nothing until a model has
 * arrived. Tick labels too close to the cursor title are hidden so the two never overlap.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class HistoryDayLegendView extends View implements HistoryCard {

    HistoryChartData model;
    float position;
    int viewId = 0;
    Paint textPaint = new Paint();

    public HistoryDayLegendView(Context context, int viewId) {
        super(context);
        this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.textPaint.setColor(0xFFFFFFFF);
        this.textPaint.setTextSize(AmbiUtils.dpToPx(context, 12));
        this.viewId = viewId;
    }

    @Override
    public int getViewId() {
        return viewId;
    }

    /**
     * Static, so the height measured by the first instance is reused by every legend; 40 is
     * returned only if nothing has been measured yet.
     */
    private static boolean boundsMeasured = false;
    private static int legendHeight = 40;

    @Override
    public int getHeight(Context context) {
        if (!boundsMeasured) {
            Rect bounds = new Rect();
            this.textPaint.getTextBounds("1234567890:APMp", 0, "1234567890:APMp".length(), bounds);

            // Text height measured over digits, colon and am/pm letters, plus 10dp padding.
            legendHeight = bounds.height() + AmbiUtils.dpToPx(context, 10);
            Log.e("ambihis", "NewHistoryDayLegend bounds.top: " + Integer.toString(bounds.top));
            Log.e("ambihis", "NewHistoryDayLegend bounds.bottom: " + Integer.toString(bounds.bottom));
            Log.e("ambihis", "NewHistoryDayLegend getHeightDp: " + Integer.toString(legendHeight));

            boundsMeasured = true;
        }
        return legendHeight;
    }

    @Override
    public SpannableString formatValue(float position, HistoryChartData model) {
        this.model = model;
        this.position = position;
        super.invalidate();
        return new SpannableString("");
    }

    // Draws the label only when it does not overlap the cursor title
    void drawLabel(Canvas canvas, String label, float x, float width, float height) {
        float canvasWidth = ChartUtils.getPlotWidth(canvas);
        // Pixel gap between the tick and the cursor. The width argument is half the title width,
        // so a tick is shown only if the gap exceeds half the title plus the tick's own width. On
        // a 1000px plot, a tick at 0.35 with the cursor at 0.30 is 50px away; with a 40px
        // half-title and a 20px tick it is hidden.
        float distance = Math.abs(x - position) * canvasWidth;
        if (distance > width + textPaint.measureText(label)) {
            canvas.drawText(label, x * canvasWidth, height, textPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(this.model != null) {

            String title = model.formatTime(position);
            Rect bounds = new Rect();
            // Resets the paint to white because the previous draw left it in the comfort colour
            // for the title.
            textPaint.setColor(0xFFFFFFFF);
            textPaint.getTextBounds(title, 0, title.length(), bounds);
            // Half the title width, used to centre the title on the cursor and for the overlap
            // test.
            int width = bounds.width() / 2;

            textPaint.setStrokeWidth(1);
            textPaint.setTextSize(AmbiUtils.dpToPx(AmbiApplication.getInstance(), 12));

            // Baseline for every label: text height plus 5dp.
            float height = bounds.height() + AmbiUtils.dpToPx(AmbiApplication.getInstance(), 5);

            // Day i of the week sits at (i + 0.45) / 7, so Monday is at 1.45/7 ≈ 0.207.
            if(model.getPeriod() == HistoryChartData.Period.WEEK) {
                // One label per day column, placed slightly left of each column's middle
                drawLabel(canvas, getResources().getString(R.string.CommonString_SundaySymbol),    0.06428571f, width, height);
                drawLabel(canvas, getResources().getString(R.string.CommonString_MondaySymbol),    0.20714286f, width, height);
                drawLabel(canvas, getResources().getString(R.string.CommonString_TuesdaySymbol),   0.35f, width, height);
                drawLabel(canvas, getResources().getString(R.string.CommonString_WednesdaySymbol), 0.49285716f, width, height);
                drawLabel(canvas, getResources().getString(R.string.CommonString_ThursdaySymbol),  0.63571423f, width, height);
                drawLabel(canvas, getResources().getString(R.string.CommonString_FridaySymbol),    0.7785714f, width, height);
                drawLabel(canvas, getResources().getString(R.string.CommonString_SaturdaySymbol),  0.92142856f, width, height);
            } else if(model.getPeriod() == HistoryChartData.Period.MONTH) {
                // Day n is placed at (n - 1) / daysInPeriod, the same start-of-day mapping as
                // getMonthProgress; in a 30-day month "14" sits at 13/30 ≈ 0.433.
                float daysInPeriod = model.getDaysInPeriod();
                drawLabel(canvas, "1",  0.f / daysInPeriod, width, height);
                drawLabel(canvas, "7",  6.f / daysInPeriod, width, height);
                drawLabel(canvas, "14", 13.f / daysInPeriod, width, height);
                drawLabel(canvas, "21", 20.f / daysInPeriod, width, height);
                drawLabel(canvas, "28", 27.f / daysInPeriod, width, height);
            } else {
                // Hour h is placed at (h - 1) / 24, so "3am" is at 2/24 and "12am" is at 23/24.
                drawLabel(canvas, "3am",  0.083333336f, width, height);
                drawLabel(canvas, "6am",  0.20833333f, width, height);
                drawLabel(canvas, "9am",  0.33333334f, width, height);
                drawLabel(canvas, "12pm", 0.45833334f, width, height);
                drawLabel(canvas, "3pm",  0.5833333f, width, height);
                drawLabel(canvas, "6pm",  0.7083333f, width, height);
                drawLabel(canvas, "9pm",  0.8333333f, width, height);
                drawLabel(canvas, "12am", 0.9583333f, width, height);
            }

            textPaint.setStrokeWidth(2);
            textPaint.setColor(ControlMode.COMFORT.getColor());

            // Drawn last, so the cursor time overlays any tick near it, centred on the cursor x.
            canvas.drawText(title, position * ChartUtils.getPlotWidth(canvas) - width, height, textPaint);
        }
    }


}

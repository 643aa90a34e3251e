/*
 * Draws the pieces of the history charts onto a Canvas and supplies the time and value maths
 * behind them. Every drawing helper maps an x fraction from 0 to 1 onto the plot width, which is
 * the canvas width minus a right-hand strip kept for y-axis labels. It maps a value onto the
 * height through a ValueRange that is widened by a third on each side. The progress helpers give
 * the current moment as a fraction of the day, week or month, using the same x scale. The date
 * helpers return the start of an earlier day, week or month.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.GraphPoint;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryBar;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.Calendar;
import java.util.Date;

public class ChartUtils {

    /**
     * Width in pixels of the right-hand label strip; 50 is used only until the first
     * getRightOffset call measures it.
     */
    static private int rightOffset = 50;
    static private boolean rightOffsetReady = false;

    /**
     * Measures the strip once, as the width of "99.0%" at 12dp, and caches it in static fields
     * shared by all charts.
     */
    static public int getRightOffset() {
        if(!rightOffsetReady) {
            Paint paint = new Paint();
            paint.setTextSize(AmbiUtils.dpToPx(AmbiApplication.getInstance(), 12));
            rightOffset = (int)(paint.measureText("99.0%"));
            Log.e("ambihis", "mRightOffset: " + Integer.toString(rightOffset));
            rightOffsetReady = true;
        }
        return rightOffset;
    }

    /**
     * Pixels available for plotting, to the left of the label strip; every x fraction in this
     * class is multiplied by this.
     */
    static public int getPlotWidth(Canvas canvas) {
        return canvas.getWidth() - getRightOffset();
    }

    /**
     * Connects consecutive points with 4px lines; the first point only seeds the previous
     * coordinates.
     */
    static public void drawPolyline(float position, Canvas canvas, GraphPoint[] points, float maxValue, float minValue, int color) {
        if(points.length == 0)
            return;

        ValueRange range = new ValueRange(maxValue, minValue);
        float prevX = -1, prevY = -1;
        for(GraphPoint point : points) {

            Paint myPaint = new Paint();
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setColor(color);
            myPaint.setStrokeWidth(4);

            // The value is mapped into the widened range, with range.min at the bottom edge and
            // range.max at the top. With max 30 and min 24 the range becomes 22..32, so a value of
            // 27 lands at half the height.
            float pY = (1.f - (point.value - range.min) / range.range) * canvas.getHeight();

            if(prevX >= 0) {

                float pX = prevX * getPlotWidth(canvas);
                float pNextX = point.position * getPlotWidth(canvas);

                // A segment is drawn only when x strictly increases, so a point at the same or an
                // earlier position gets no line but still becomes the next start point.
                if(pNextX > pX)
                    canvas.drawLine(pX, prevY, pNextX, pY, myPaint);

            }

            prevX = point.position;
            prevY = pY;
        }
    }

    // Draws a dot on the polyline at the cursor position, interpolated between neighbouring points
    static public void drawCursorMarker(float position, Canvas canvas, GraphPoint[] points, float maxValue, float minValue, int offset, int size) {
        if(points.length == 0)
            return;

        ValueRange range = new ValueRange(maxValue, minValue);
        float prevX = -1, prevY = -1;
        for(GraphPoint point : points) {
            // Uses the given size rather than the canvas height, so the marker can be placed in a
            // sub-area that starts at offset.
            float pY = (1.f - (point.value - range.min) / range.range) * size;
            // Matches only when the cursor lies strictly between two points and the right point's
            // y falls inside 0..size, so a cursor exactly on a point draws nothing.
            if (prevX >= 0 && position < point.position && position > prevX && pY <= size && pY >= 0) {
                // Linear interpolation between the two points. With the previous point at 0.2 (y
                // 40), the next at 0.4 (y 60) and the cursor at 0.3, the dot goes at 50 + offset.
                float y = (position - prevX) / (point.position - prevX) * (pY - prevY) + prevY + offset;
                drawDot(canvas, position * getPlotWidth(canvas), y);
                break;
            }
            prevX = point.position;
            prevY = pY;
        }
    }

    /**
     * Reads maxValue from the first point of each array only. Both arrays empty gives 0.
     */
    static public float getMaxStart(GraphPoint[] points1, GraphPoint[] points2) {
        if(points1.length == 0 && points2.length == 0)
            return 0.f;
        else
        if(points1.length == 0)
            return points2[0].maxValue;
        else
        if(points2.length == 0)
            return points1[0].maxValue;

        return Math.max(points2[0].maxValue, points1[0].maxValue);
    }

    /**
     * Like getMaxStart, but takes the smaller minValue.
     */
    static public float getMinEnd(GraphPoint[] points1, GraphPoint[] points2) {
        if(points1.length == 0 && points2.length == 0)
            return 0.f;
        else
        if(points1.length == 0)
            return points2[0].minValue;
        else
        if(points2.length == 0)
            return points1[0].minValue;

        return Math.min(points2[0].minValue, points1[0].minValue);
    }

    /**
     * Fills one rectangle per bar, from start to end across the plot width and from max down to
     * min vertically. useTop picks the temperature fields, otherwise the humidity fields.
     */
    static public void drawBars(HistoryChartData model, ValueRange range, float offset, Canvas canvas, HistoryBar[] bars, int color, boolean useTop) {
        if(bars.length == 0)
            return;

        for(HistoryBar bar : bars) {

            // When the model reports today, a bar whose end is at a day boundary is skipped.
            if(model.isToday() && model.isDayBoundary(bar.end))
                continue;

            Paint myPaint = new Paint();
            myPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            myPaint.setColor(color);
            myPaint.setStrokeWidth(1);

            float top = 1 - ((useTop ? bar.maxTemperature : bar.maxHumidity) - range.min) / range.range;
            float bottom = 1 - ((useTop ? bar.minTemperature : bar.minHumidity) - range.min) / range.range;

            canvas.drawRect(bar.start * getPlotWidth(canvas), top * canvas.getHeight(), bar.end * getPlotWidth(canvas), bottom * canvas.getHeight(), myPaint);
        }
    }

    /**
     * Days elapsed before today over the month length; the 16th of a 30-day month gives 15/30 =
     * 0.5.
     */
    static public float getMonthProgress() {
        Calendar calendar = Calendar.getInstance();
        return (float)(calendar.get(Calendar.DAY_OF_MONTH) - 1) / (float)calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    static public float getWeekProgress() {
        Calendar calendar = Calendar.getInstance();
        // Calendar counts Sunday as 1, so Sunday starts the week, and the current hour is counted
        // as complete. Monday at 10:xx gives (24 + 11) / 168 ≈ 0.208.
        return (float)((calendar.get(Calendar.DAY_OF_WEEK) - 1) * 24 + (calendar.get(Calendar.HOUR_OF_DAY) + 1)) / 168.f;
    }

    static public float getDayProgress() {
        Calendar calendar = Calendar.getInstance();
        // Minutes since midnight over 1440; 18:00 gives 1080/1440 = 0.75.
        return (float)(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) / 1440.f;
    }

    /**
     * True when the fraction lies beyond the current moment of the day; the week and month
     * variants compare in the same way.
     */
    static public boolean isPastDayFraction(float fraction) {
        float dayProgress = getDayProgress();
        return fraction > dayProgress;
    }

    static public boolean isPastWeekFraction(float fraction) {
        float weekProgress = getWeekProgress();
        return fraction > weekProgress;
    }

    static public boolean isPastMonthFraction(float fraction) {
        float monthProgress = getMonthProgress();
        return fraction > monthProgress;
    }


    /**
     * Returns null when points is empty or x lies beyond the last point, and returns the last
     * point itself when x equals its x. Otherwise only the value is interpolated; the result keeps
     * the left neighbour's maxValue, minValue and position. Neighbours at 0.2 (20) and 0.4 (24) with x 0.3 give
     * value 22 at x 0.2.
     */
    static public GraphPoint getPointAt(GraphPoint[] points, float x) {
        GraphPoint lastPoint = null;

        if(points.length > 0 && x <= points[points.length - 1].position) {
            for(GraphPoint point : points) {
                // If x is before the first point, the first point becomes lastPoint and the next
                // point triggers interpolation with a negative diffX, which extends the first
                // segment backwards.
                if(point.position > x && lastPoint != null) {

                    float diffX = x - lastPoint.position;
                    float dist = point.position - lastPoint.position;

                    float distMultiplier = diffX / dist;

                    float diffV = point.value - lastPoint.value;

                    float pointValue = lastPoint.value + distMultiplier * diffV;

                    return new GraphPoint(lastPoint.maxValue, lastPoint.minValue, lastPoint.position, pointValue);
                }
                lastPoint = point;
            }
        }

        return lastPoint;
    }

    /**
     * Returns the last bar whose start is at or before x, scanning in array order. It returns null
     * for an empty array or when x is before the first start, and the final bar even when x is
     * past its end.
     */
    static public HistoryBar getBarAt(HistoryBar[] bars, float x) {
        HistoryBar lastBar = null;
        for(HistoryBar bar : bars) {
            if(bar.start > x) {
                return lastBar;
            }
            lastBar = bar;
        }
        return lastBar;
    }

    static public void drawNowLine(Canvas canvas, float position) {
        // A position past 1 is beyond the plotted period, so no line is drawn.
        if(position > 1)
            return;

        Paint myPaint = new Paint();
        myPaint.setColor(0xFFFFFFFF);
        myPaint.setStrokeWidth(2);
        myPaint.setStyle(Paint.Style.STROKE);

        // The line runs from one pixel left of x at the top to x at the bottom.
        canvas.drawLine(position * getPlotWidth(canvas) - 1.f, 0, position * getPlotWidth(canvas), canvas.getHeight() - 1, myPaint);
    }

    static public int getGridColor() {
        return Color.argb(200, 255, 255, 255);
    }

    static public void drawHorizontalLine(Canvas canvas, int y) {
        Paint myPaint = new Paint();
        myPaint.setColor(ChartUtils.getGridColor());
        myPaint.setStrokeWidth(2);
        canvas.drawLine(0, y, ChartUtils.getPlotWidth(canvas), y, myPaint);
    }

    static public void drawDot(Canvas canvas, float x, float y) {
        Paint myPaint = new Paint();
        myPaint.setColor(0xFFFFFFFF);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeWidth(2);
        canvas.drawCircle(x, y, 8, myPaint);
    }

    static public void drawYAxisLine(Canvas canvas, ValueRange range, float value) {
        ChartUtils.drawYAxisLabel(canvas, range, value, true, true);
    }

    /**
     * isHorizontal selects a degree label, otherwise a percent label; withGrayDegree is only
     * passed on to the degree formatting.
     */
    static public void drawYAxisLabel(Canvas canvas, ValueRange range, float value, boolean isHorizontal, boolean withGrayDegree) {
        String label;
        if (isHorizontal) {
            label = AmbiUtils.formatDegreesConverted(false, value, withGrayDegree);
        } else {
            label = AmbiUtils.formatPercent(false, value);
        }

        Paint myPaint = new Paint();
        myPaint.setColor(getGridColor());
        myPaint.setTextSize(AmbiUtils.dpToPx(AmbiApplication.getInstance(), 12));

        Rect rect = new android.graphics.Rect();
        myPaint.getTextBounds(label, 0, label.length(), rect);
        // Same value-to-height mapping as the plotted data, so the grid line aligns with points of
        // equal value.
        float top = (1 - (value - range.min) / range.range) * canvas.getHeight();
        // The label starts 2px into the right-hand strip, and half the text height is added so the
        // text sits vertically centred on the grid line.
        canvas.drawText(label, canvas.getWidth() - getRightOffset() + 2, rect.height() / 2 + top, myPaint);

        // The same paint is reused for the line after the text has been drawn, so the dash effect
        // set below never applies to the label.
        myPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        myPaint.setStrokeWidth(2);

        // Dashes and gaps of 12dp each, running across the plot width only.
        myPaint.setPathEffect(new DashPathEffect(new float[] { AmbiUtils.dpToPx(AmbiApplication.getInstance(), 12), AmbiUtils.dpToPx(AmbiApplication.getInstance(), 12) }, 0));

        Path myPath = new Path();
        myPath.moveTo(0, top);
        myPath.lineTo(getPlotWidth(canvas), top);

        canvas.drawPath(myPath, myPaint);
    }

    static public class ValueRange {
        float max;
        float min;
        float range;

        /**
         * Widens the span by a third on each side, so data between max and min fills the middle
         * three fifths of the height. For example 24..30 becomes 22..32. Equal max and min give
         * range 0, which callers must avoid; HistoryGraphView widens such input by 2 each way
         * first.
         */
        public ValueRange(float max, float min) {
            this.max = max;
            this.min = min;
            this.range = this.max - this.min;

            // Inflate range by a third on each side
            this.max += range / 3.f;
            this.min -= range / 3.f;
            this.range = this.max - this.min;
        }
    }

    static public Date getDateDaysAgo(int days) {
        Date date = AmbiUtils.startOfDay(new Date());
        // Steps back in fixed 24-hour blocks from the start of today; the long cast keeps large
        // day counts from overflowing int.
        date.setTime(date.getTime() - ((long)days * 24 * 1000 * 3600));
        return date;
    }

    static public Date getDateWeeksAgo(int weeks) {
        Date date = AmbiUtils.startOfWeek(new Date());
        date.setTime(date.getTime() - ((long)weeks * 7 * 24 * 1000 * 3600));
        return date;
    }

    /**
     * Returns midnight on the first of the month that lies months back from the current one; 0
     * returns the current month's first day.
     */
    static public Date getDateMonthsAgo(int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if(months == 0)
            return cal.getTime();

        // currentMonth may be negative. Java's % keeps the sign, and the Calendar's lenient
        // default rolls a negative MONTH back into the previous year, while yearOffset removes the
        // whole years. From February (1), 14 months back gives -13: MONTH becomes -1, the year
        // drops by 1, and the result is December two years earlier.
        int currentMonth = cal.get(Calendar.MONTH) - months;
        int currentYear = cal.get(Calendar.YEAR);

        cal.set(Calendar.MONTH, currentMonth % 12);

        if(currentMonth < 0) {
            int yearOffset = currentMonth / -12;
            cal.set(Calendar.YEAR, currentYear - yearOffset);
        }

        return cal.getTime();
    }

    /**
     * Labels are compared ignoring case; any label not listed, including unknown ones, gets the
     * off colour.
     */
    public static int getModeColor(String modeLabel) {
        if (modeLabel.equalsIgnoreCase("cool"))
            return AmbiApplication.getInstance().getResources().getColor(R.color.ambi_graph_cold);
        else if (modeLabel.equalsIgnoreCase("fan"))
            return AmbiApplication.getInstance().getResources().getColor(R.color.ambi_acstate_fan);
        else if (modeLabel.equalsIgnoreCase("heat"))
            return AmbiApplication.getInstance().getResources().getColor(R.color.ambi_graph_temperature);
        else if (modeLabel.equalsIgnoreCase("auto"))
            return AmbiApplication.getInstance().getResources().getColor(R.color.ambi_acstate_auto);
        else if (modeLabel.equalsIgnoreCase("dry"))
            return AmbiApplication.getInstance().getResources().getColor(R.color.ambi_acstate_dry);
        else
            return AmbiApplication.getInstance().getResources().getColor(R.color.ambi_mode_off);
    }
}

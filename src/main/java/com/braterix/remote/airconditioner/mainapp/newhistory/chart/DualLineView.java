/*
 * Draws a cursor overlay on top of the history charts: a vertical now line at the cursor plus
 * cursor markers on the temperature and humidity series. formatValue stores the chart data and
 * cursor position, then invalidates. onDraw reads those fields back and does nothing until data
 * has been set. Temperature and humidity are each scaled from their own indoor and outdoor series,
 * and any provider series are plotted on that same scale.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;

import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class DualLineView extends View implements HistoryCard {
    /**
     * Cursor position from the last formatValue call; the now line and every marker are placed at
     * it.
     */
    float progress;

    Paint paint = new Paint();
    HistoryChartData data;
    int viewId = 0;

    boolean showLines = true;
    /**
     * A and B colour the temperature markers, C and D the humidity markers; each drawCursorMarker
     * call receives one pair.
     */
    int colorA = 0, colorB = 0, colorC = 0, colorD = 0;

    /**
     * Each instance keeps the height passed to its own constructor.
     */
    private int defaultHeight = 200;

    public DualLineView(Context context, int height, int viewId, boolean showLines, int colorA, int colorB, int colorC, int colorD) {
        super(context);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(0xffffffff);
        this.paint.setTextSize(AmbiUtils.dpToPx(context, 12f));
        defaultHeight = height;
        this.viewId = viewId;
        this.showLines = showLines;
        this.colorA = colorA;
        this.colorB = colorB;
        this.colorC = colorC;
        this.colorD = colorD;
    }

    @Override
    public int getViewId() {
        return viewId;
    }

    @Override
    public int getHeight(Context context) {
        return defaultHeight;
    }

    @Override
    public SpannableString formatValue(float progress, HistoryChartData data) {
        this.data = data;
        this.progress = progress;
        // Unlike the other cards, this redraws on every call, so the markers follow each cursor
        // move.
        super.invalidate();
        // This card adds no readout text; it only draws.
        return new SpannableString("");
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (data == null)
            return;

        // Drawn before the showLines check, so the now line still appears when the markers are
        // turned off.
        ChartUtils.drawNowLine(canvas, progress);

        if (!showLines)
            return;

        // Cursor markers on the temperature series
        {
            // The scale comes from the same two getters that TemperatureChartView.onDraw uses, so
            // markers share its value range.
            float maxValue = ChartUtils.getMaxStart(data.getIndoorTemps(), data.getOutdoorTemps());
            float minValue = ChartUtils.getMinEnd(data.getIndoorTemps(), data.getOutdoorTemps());
            ChartUtils.drawCursorMarker(progress, canvas, data.getIndoorTemps(), maxValue, minValue, colorA, colorB);
            ChartUtils.drawCursorMarker(progress, canvas, data.getOutdoorTemps(), maxValue, minValue, colorA, colorB);
            // Provider series reuse the own-series scale rather than widening it.
            if (data.isFromRemote()) {
                ChartUtils.drawCursorMarker(progress, canvas, data.getIndoorTempsFromProvider(), maxValue, minValue, colorA, colorB);
                ChartUtils.drawCursorMarker(progress, canvas, data.getOutdoorTempsFromProvider(), maxValue, minValue, colorA, colorB);
            }
        }

        // Cursor markers on the humidity series
        {
            // Humidity gets its own scale, independent of the temperature range above.
            float maxValue = ChartUtils.getMaxStart(data.getIndoorHumidity(), data.getOutdoorHumidity());
            float minValue = ChartUtils.getMinEnd(data.getIndoorHumidity(), data.getOutdoorHumidity());
            ChartUtils.drawCursorMarker(progress, canvas, data.getIndoorHumidity(), maxValue, minValue, colorC, colorD);
            ChartUtils.drawCursorMarker(progress, canvas, data.getOutdoorHumidity(), maxValue, minValue, colorC, colorD);
            if (data.isFromRemote()) {
                ChartUtils.drawCursorMarker(progress, canvas, data.getIndoorHumidityFromProvider(), maxValue, minValue, colorC, colorD);
                ChartUtils.drawCursorMarker(progress, canvas, data.getOutdoorHumidityFromProvider(), maxValue, minValue, colorC, colorD);
            }
        }
    }
}

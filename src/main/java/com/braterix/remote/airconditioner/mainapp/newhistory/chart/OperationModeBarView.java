/*
 * Shows air-conditioner mode usage as stacked coloured bars, one column per segment, plus a text
 * readout of hours per mode at the cursor. formatValue stores data and cursor and builds the
 * readout. onDraw turns each segment's seconds per mode into a share of a 24-hour day and stacks
 * the bars down from the top of the canvas.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;

import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.ModeSegment;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class OperationModeBarView extends View implements HistoryCard {
    float progress;
    float padding;

    /**
     * Set on the first formatValue call and never cleared, so only that call forces a redraw.
     */
    boolean invalidated = false;
    HistoryChartData data;
    int viewId = 0;

    public OperationModeBarView(Context context, int viewId) {
        super(context);
        this.padding = AmbiUtils.dpToPx(context, 5f);
        this.viewId = viewId;
    }

    @Override
    public int getViewId() {
        return viewId;
    }

    @Override
    public int getHeight(Context context) {
        // Fixed 75dp height, converted to pixels for the given context.
        return AmbiUtils.dpToPx(context, 75f);
    }

    @Override
    public SpannableString formatValue(float progress, HistoryChartData data) {
        this.data = data;
        this.progress = progress;
        // Later calls still refresh data and progress, which the next draw picks up whenever one
        // happens.
        if (!invalidated) {
            super.invalidate();
            invalidated = true;
        }
        String toPrint = "";
        // Walks segments in array order and stops at the first whose start lies past the cursor,
        // so the text belongs to the last segment visited before that.
        for (ModeSegment segment : data.getMonthAppliances()) {
            if (segment.start > progress) {
                // Remaining segments start after the cursor
                break;
            }
            // Seconds become rounded whole hours: 5400 s gives 1.5 h, which Math.round turns into
            // 2h.
            toPrint = "" +
                    "Cool " + Math.round(segment.coolSeconds / 3600.0) + "h" +
                    "\nOff " + Math.round(segment.offSeconds / 3600.0) + "h" +
                    "\nAuto " + Math.round(segment.autoSeconds / 3600.0) + "h" +
                    "\nFan " + Math.round(segment.fanSeconds / 3600.0) + "h" +
                    "\nDry " + Math.round(segment.drySeconds / 3600.0) + "h" +
                    "\nHeat " + Math.round(segment.heatSeconds / 3600.0) + "h" +
                    "\n";
        }
        // Empty when there are no segments or the first one starts after the cursor.
        return new SpannableString(toPrint);
    }

    void drawBar(Canvas canvas, int color, float top, float bottom, float left, float right) {
        Paint paint = new Paint();
        paint.setColor(color);
        // Insets 2px on each side, leaving a 4px gap between neighbouring columns.
        canvas.drawRect(left + 2, top, right - 2, bottom, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing to draw without data or segments.
        if (data == null || data.getMonthAppliances().length <= 0) {
            return;
        }

        for (ModeSegment segment : data.getMonthAppliances()) {
            // On the current day, a segment ending on a day boundary is skipped.
            if (!data.isToday() || !data.isDayBoundary(segment.end)) {
                float currentTop = 0;
                float availableWidth = ChartUtils.getPlotWidth(canvas);
                float availableHeight = canvas.getHeight();

                // Height is the mode's share of 86400 seconds: 43200 s off on a 150px canvas gives
                // a 75px bar.
                float sectionHeight = (segment.offSeconds / 86400f) * availableHeight;
                // Segment start and end are fractions of the plot width; 0.25 to 0.5 on 400px
                // spans x 100 to 200.
                drawBar(canvas, ChartUtils.getModeColor("off"), currentTop, currentTop + sectionHeight, segment.start * availableWidth, segment.end * availableWidth);
                currentTop += sectionHeight;

                sectionHeight = (segment.coolSeconds / 86400f) * availableHeight;
                drawBar(canvas, ChartUtils.getModeColor("cool"), currentTop, currentTop + sectionHeight, segment.start * availableWidth, segment.end * availableWidth);
                currentTop += sectionHeight;

                sectionHeight = (segment.autoSeconds / 86400f) * availableHeight;
                drawBar(canvas, ChartUtils.getModeColor("auto"), currentTop, currentTop + sectionHeight, segment.start * availableWidth, segment.end * availableWidth);
                currentTop += sectionHeight;

                sectionHeight = (segment.fanSeconds / 86400f) * availableHeight;
                drawBar(canvas, ChartUtils.getModeColor("fan"), currentTop, currentTop + sectionHeight, segment.start * availableWidth, segment.end * availableWidth);
                currentTop += sectionHeight;

                sectionHeight = (segment.drySeconds / 86400f) * availableHeight;
                drawBar(canvas, ChartUtils.getModeColor("dry"), currentTop, currentTop + sectionHeight, segment.start * availableWidth, segment.end * availableWidth);
                currentTop += sectionHeight;

                sectionHeight = (segment.heatSeconds / 86400f) * availableHeight;
                drawBar(canvas, ChartUtils.getModeColor("heat"), currentTop, currentTop + sectionHeight, segment.start * availableWidth, segment.end * availableWidth);
            }
        }
    }

}

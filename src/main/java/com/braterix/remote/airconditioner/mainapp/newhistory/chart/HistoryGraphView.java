/*
 * Draws appliance state history as thin horizontal bars. Each entry spans minY to maxY of the plot
 * width, sits at the height of its value and takes the colour of its mode label. For a model from
 * remote, local entries are drawn at half alpha and the provider's entries are drawn opaque on
 * top, sharing one value range. formatValue finds the entries under the cursor and returns their
 * text. Two dashed reference lines with degree labels finish the drawing.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;

import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryEntry;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

public class HistoryGraphView extends View implements HistoryCard {

    HistoryChartData model;

    float position;

    /**
     * The drawing does not depend on the cursor position, so only the first formatValue call
     * requests a redraw.
     */
    boolean invalidated = false;

    int viewId = 0;

    @Override
    public int getViewId() {
        return viewId;
    }

    public HistoryGraphView(Context context, int viewId) {
        super(context);
        this.lineWidth = AmbiUtils.dpToPx(context, 5);
        this.viewId = viewId;
    }

    @Override
    public int getHeight(Context context) {
        return AmbiUtils.dpToPx(context, 50);
    }

    /**
     * Returns empty text for no entry, the mode label and value in degrees on two lines for a
     * visible entry, and "AC OFF" for a hidden one.
     */
    String formatLabel(HistoryEntry entry) {
        if (entry == null || entry.visible) {
            return entry == null ? "" : entry.label + "\n" + entry.value + "°";
        } else {
            return "AC OFF";
        }
    }

    /**
     * For a remote model, the first provider entry spanning the cursor leads the text, followed by
     * the local text when a local entry exists. If no provider entry matches, only the local text
     * is returned.
     */
    String buildLabel(HistoryEntry entry) {

        if (entry == null && !model.isFromRemote())
            return "";

        String label = formatLabel(entry);

        if (model.isFromRemote()) {
            for (HistoryEntry entry2 : model.getApplianceStatesFromProvider()) {
                if (entry2.minY < position && entry2.maxY > position) {
                    String label2 = formatLabel(entry2);
                    if (label.length() != 0 && entry != null)
                        label2 += "\n" + label;
                    return label2;
                }
            }
        }

        return label;
    }

    @Override
    public SpannableString formatValue(float position, HistoryChartData model) {
        this.model = model;
        this.position = position;
        if (!this.invalidated) {
            super.invalidate();
            this.invalidated = true;
        }

        // Bounds are strict, so a cursor exactly on an entry's start or end matches no entry.
        for (HistoryEntry entry : model.getApplianceStates()) {
            if (entry.minY < position && entry.maxY > position) {
                return new SpannableString(buildLabel(entry));
            }
        }

        return new SpannableString(buildLabel(null));
    }

    float lineWidth;

    @Override
    public void onDraw(Canvas canvas) {

        if (model != null) {

            HistoryEntry[] entries = model.getApplianceStates();
            HistoryEntry[] sharedEntries = model.getApplianceStatesFromProvider();

            if (entries.length > 0) {

                // The first entry's offset serves as the upper bound and its scale as the lower
                // bound; for a remote model they are widened by the first provider entry.
                float maxTemperature = entries[0].offset;
                float minTemperature = entries[0].scale;

                if (model.isFromRemote() && sharedEntries.length > 0) {
                    maxTemperature = Math.max(maxTemperature, sharedEntries[0].offset);
                    minTemperature = Math.min(minTemperature, sharedEntries[0].scale);
                }

                // Keeps the range non-zero. A flat 24 becomes 22..26, which ValueRange widens to
                // about 20.7..27.3.
                if (maxTemperature == minTemperature) {
                    maxTemperature += 2;
                    minTemperature -= 2;
                }

                ChartUtils.ValueRange range = new ChartUtils.ValueRange(maxTemperature, minTemperature);

                Paint myPaint = new Paint();

                for (HistoryEntry entry : entries) {

                    int color = ChartUtils.getModeColor(entry.label);

                    // Local bars are halved in alpha under a remote model, so the opaque provider
                    // bars drawn later stand out.
                    if (model.isFromRemote())
                        color = ThemeColors.withAlpha(color, 0.5f);

                    myPaint.setColor(color);

                    // The colour is set before this check, but hidden entries draw no bar.
                    if (!entry.visible) {
                        continue;
                    }

                    // Each bar is lineWidth (5dp) thick, centred on the value's height.
                    float temperatureY = (1.f - (entry.value - range.min) / range.range) * canvas.getHeight();

                    float startX = entry.minY * ChartUtils.getPlotWidth(canvas);
                    float startY = temperatureY - lineWidth / 2;

                    float endX = entry.maxY * ChartUtils.getPlotWidth(canvas);
                    float endY = temperatureY + lineWidth / 2;

                    canvas.drawRect(startX, startY, endX, endY, myPaint);
                }

                if (model.isFromRemote()) {
                    for (HistoryEntry entry : sharedEntries) {

                        myPaint.setColor(ThemeColors.withAlpha(ChartUtils.getModeColor(entry.label), 1.0f));

                        if (!entry.visible) {
                            continue;
                        }

                        float temperatureY = (1.f - (entry.value - range.min) / range.range) * canvas.getHeight();

                        float startX = entry.minY * ChartUtils.getPlotWidth(canvas);
                        float startY = temperatureY - lineWidth / 2;

                        float endX = entry.maxY * ChartUtils.getPlotWidth(canvas);
                        float endY = temperatureY + lineWidth / 2;

                        canvas.drawRect(startX, startY, endX, endY, myPaint);
                    }
                }

                // These values fall one third and two thirds of the way down the view. For the
                // 22..26 example they are about 25.1 and 22.9, shown as degrees without the gray
                // degree sign.
                ChartUtils.drawYAxisLabel(canvas, range, range.max - range.range / 3.f, true, false);
                ChartUtils.drawYAxisLabel(canvas, range, range.max - range.range * 2.f / 3.f, true, false);

            }
        }
    }
}

/*
 * Plots indoor and outdoor temperature lines and builds a coloured, bold readout of the values at
 * the cursor. formatValue stores data and cursor, and asks for a redraw on its first call only.
 * onDraw scales every line, including the provider comparison lines in compare mode, to the max
 * and min of the device's own series. It then adds four horizontal guide lines at values rounded
 * to halves. In compare mode the device's own series switch to the compare palette, while provider
 * series keep the normal colours.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.GraphPoint;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class TemperatureChartView extends View implements HistoryCard {
    float progress;
    float padding;

    /**
     * Set on the first formatValue call and never reset; later calls update fields without
     * invalidating.
     */
    boolean invalidated = false;
    HistoryChartData data;
    int viewId = 0;

    public TemperatureChartView(Context context, int viewId) {
        super(context);
        this.padding = AmbiUtils.dpToPx(context, 10f);
        this.viewId = viewId;
    }

    @Override
    public int getViewId() {
        return viewId;
    }

    @Override
    public int getHeight(Context context) {
        return AmbiUtils.dpToPx(context, 160f);
    }

    @Override
    public SpannableString formatValue(float progress, HistoryChartData data) {
        this.data = data;
        this.progress = progress;
        if (!invalidated) {
            super.invalidate();
            invalidated = true;
        }

        // Either point is null when the series has nothing at the cursor; that is shown as "??°".
        GraphPoint indoorTemp = ChartUtils.getPointAt(data.getIndoorTemps(), progress);
        GraphPoint outdoorTemp = ChartUtils.getPointAt(data.getOutdoorTemps(), progress);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        // One StyleSpan instance is applied to every value line in the readout.
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);

        // Compare mode: Compare line
        if (data.isFromRemote()) {
            // Indoor - Compare
            GraphPoint compTemp = ChartUtils.getPointAt(data.getIndoorTempsFromProvider(), progress); // indoor
            // The provider indoor value is also hidden wherever data.canEdit is true at the
            // cursor.
            String temp = (compTemp == null || data.canEdit(progress)) ? "??°\n" : AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(compTemp.value)) + "\n";
            SpannableString spannableString = new SpannableString(temp);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_temperature)), 0, temp.length(), 0);
            spannableString.setSpan(boldStyle, 0, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(spannableString);
        }

        // Indoor
        {
            // The own indoor value is hidden at a day boundary, even when a point exists there.
            String temp = (indoorTemp == null || data.isDayBoundary(progress)) ? "??°\n" : AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(indoorTemp.value)) + "\n";
            SpannableString spannableString = new SpannableString(temp);
            // Compare mode swaps colours: the provider line above takes the plain temperature
            // colour, and this one takes the compare colour.
            if (data.isFromRemote()) {
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_temperature_compare_indoor)), 0, temp.length(), 0);
            } else {
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_temperature)), 0, temp.length(), 0);
            }
            spannableString.setSpan(boldStyle, 0, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(spannableString);
            // The label follows the value unstyled; the blank line separates the indoor group from
            // the outdoor one.
            spannableStringBuilder.append(getResources().getString(R.string.History_IndoorTempLabel) + "\n\n");
        }

        // Compare mode:Outdoor Compare
        if (data.isFromRemote()) {
            GraphPoint compTemp = ChartUtils.getPointAt(data.getOutdoorTempsFromProvider(), progress);
            // Unlike the indoor compare line, this is hidden only when no point exists.
            String temp = compTemp == null ? "??°\n" : AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(compTemp.value)) + "\n";
            SpannableString spannableString = new SpannableString(temp);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_temperature_outdoor)), 0, temp.length(), 0);
            spannableString.setSpan(boldStyle, 0, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(spannableString);
        }

        // Outdoor
        {
            // Outdoor values have no day-boundary check, unlike indoor.
            String temp = outdoorTemp == null ? "??°\n" : AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(outdoorTemp.value)) + "\n";
            SpannableString spannableString = new SpannableString(temp);
            if (data.isFromRemote()) {
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_temperature_compare_outdoor)), 0, temp.length(), 0);
            } else {
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_temperature_outdoor)), 0, temp.length(), 0);
            }
            spannableString.setSpan(boldStyle, 0, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(spannableString);
            spannableStringBuilder.append(getResources().getString(R.string.History_OutdoorTempLabel) + "\n");
        }

        // Copies the built text into the SpannableString type that the HistoryCard interface
        // returns.
        return SpannableString.valueOf(spannableStringBuilder);
    }

    public void drawTemperatures(Canvas canvas, GraphPoint[] indoorTemps, GraphPoint[] outdoorTemps, float topValue, float bottomValue, boolean isCompare) {
        // Each array is drawn only if non-empty, and the method returns early when both are empty.
        if (!(indoorTemps.length > 0 || outdoorTemps.length > 0)) {
            return;
        }
        if (indoorTemps.length > 0) {
            int indoorColor = getContext().getResources().getColor(R.color.ambi_graph_temperature);
            // True for the device's own series in compare mode; provider series are passed false.
            if (isCompare) {
                indoorColor = getContext().getResources().getColor(R.color.ambi_graph_temperature_compare_indoor);
            }
            ChartUtils.drawPolyline(progress, canvas, indoorTemps, topValue, bottomValue, indoorColor);
        }
        if (outdoorTemps.length > 0) {
            int outdoorColor = getContext().getResources().getColor(R.color.ambi_graph_temperature_outdoor);
            if (isCompare) {
                outdoorColor = getContext().getResources().getColor(R.color.ambi_graph_temperature_compare_outdoor);
            }
            ChartUtils.drawPolyline(progress, canvas, outdoorTemps, topValue, bottomValue, outdoorColor);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (data == null)
            return;

        ChartUtils.drawHorizontalLine(canvas, 0);
        // Frame lines at the top and 5px above the bottom edge.
        ChartUtils.drawHorizontalLine(canvas, canvas.getHeight() - 5);

        {
            // Only the device's own series set the range; provider lines are scaled to it.
            float maxValue = ChartUtils.getMaxStart(data.getIndoorTemps(), data.getOutdoorTemps());
            float minValue = ChartUtils.getMinEnd(data.getIndoorTemps(), data.getOutdoorTemps());

            // The provider lines are drawn second, so they sit over the own lines where the two
            // cross.
            if (data.isFromRemote()) {
                drawTemperatures(canvas, data.getIndoorTemps(), data.getOutdoorTemps(), maxValue, minValue, true);

                drawTemperatures(canvas, data.getIndoorTempsFromProvider(), data.getOutdoorTempsFromProvider(), maxValue, minValue, false);
            } else {
                drawTemperatures(canvas, data.getIndoorTemps(), data.getOutdoorTemps(), maxValue, minValue, false);
            }

            // Labels are rounded to the nearest 0.5. For example, max 24.3 and min 18.8 give 24.5
            // and 19.0, with a step of about 1.833. The middle labels round to 22.5 and 21.0.
            float topLabel = Math.round(maxValue * 2) / 2f;
            float bottomLabel = Math.round(minValue * 2) / 2f;
            float step = (topLabel - bottomLabel) / 3f;
            // Positions use the raw max and min, so rounded labels can sit slightly inside or
            // outside the plotted extremes.
            ChartUtils.ValueRange valueRange = new ChartUtils.ValueRange(maxValue, minValue);
            ChartUtils.drawYAxisLine(canvas, valueRange, topLabel);
            // Middle lines are rounded to halves again, so their spacing can be uneven.
            ChartUtils.drawYAxisLine(canvas, valueRange, Math.round((topLabel - step) * 2) / 2f);
            ChartUtils.drawYAxisLine(canvas, valueRange, bottomLabel);
            ChartUtils.drawYAxisLine(canvas, valueRange, Math.round((bottomLabel + step) * 2) / 2f);
        }
    }
}

/*
 * Fills the insight widgets with MPAndroidChart charts and text built from one StatsData instance:
 * running times as bars with an average line, temperature and humidity history as lines, comfort
 * factors as a radar, learned comfort feedback as a time-of-day scatter, mode usage as stacked
 * bars with summary rows, and set points on a custom chart. Each public bind method reads its own
 * slice of the data and returns false when that slice is empty, so the caller can hide the widget.
 * Otherwise it fills the layout's text containers and configures the chart. Every method shares
 * the inflater, both for inflating label views through createTextView and for loading localized
 * strings.
 */
package com.braterix.remote.airconditioner.mainapp.insights;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.StatsData;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.braterix.remote.airconditioner.mainapp.views.AcSetPointsChart;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InsightsChartBinder {

    /**
     * Used both to inflate the label TextViews and, through its context, to reach string resources
     * for every localized label.
     */
    LayoutInflater inflater;

    /**
     * Source of every chart's data; each bind method calls a different getter on it.
     */
    StatsData insights;

    public InsightsChartBinder(LayoutInflater inflater, StatsData insights) {
        this.inflater = inflater;
        this.insights = insights;
    }

    /**
     * Strips a bar or line chart down to bare data: no axis lines, grid lines, axis labels,
     * description or legend. It also turns off pinch zoom, double-tap zoom and tap or drag
     * highlighting, so the chart cannot be changed by touch.
     */
    private static void styleBarLineChart(BarLineChartBase chart) {
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(Color.TRANSPARENT);

        chart.getXAxis().setDrawAxisLine(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setDrawLabels(false);

        chart.setDescription("");
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawLabels(false);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setDrawLabels(false);
        chart.getLegend().setEnabled(false);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);
    }

    /**
     * Returns false without touching the layout when there are no running-time entries; otherwise
     * the left and right text columns and the chart are rebuilt from scratch.
     */
    public boolean bindCombinedChart(View insightLayout, CombinedChart combinedChart) {
        List<StatsData.HistoryEntry> data = insights.getRunningTimes();
        if (data.size() == 0)
            return false; // do not show widget if there is no information

        LinearLayout tv = (LinearLayout) insightLayout.findViewById(R.id.text_container);
        LinearLayout tvSub = (LinearLayout) insightLayout.findViewById(R.id.text_container_sub);

        AutoResizeTextView title = (AutoResizeTextView) insightLayout.findViewById(R.id.insight_chart_title);

        // Both columns are emptied first so that binding the same layout again does not stack
        // duplicate rows.
        tv.removeAllViews();
        tvSub.removeAllViews();

        // Every entry except the last gets a date-range row on the left and its hours on the
        // right; the leading break on the right cell lines the value up with the second line of
        // the two-line date text.
        for (int i = 0; i < data.size() - 1; i++) {
            TextView timeL, timeR;
            StatsData.HistoryEntry e = data.get(i);
            timeL = createTextView(AmbiUtils.formatShortDate(e.from) + " -<br>" + AmbiUtils.formatShortDate(e.to) + "<br>", Color.WHITE);
            timeR = createTextView("<br>" + AmbiUtils.formatOneDecimal(e.value) + inflater.getContext().getResources().getString(R.string.Insights_HourSign), Color.WHITE);

            tv.addView(timeL);
            tvSub.addView(timeR);
        }
        // The last entry is treated as the current period: it is labelled with the duration string
        // instead of dates and shown in bold.
        StatsData.HistoryEntry e = data.get(data.size() - 1);
        TextView timeL = createTextView("<b>" + inflater.getContext().getResources().getString(R.string.Insights_DateDurationLabel) + "<br></b>", Color.WHITE);
        TextView timeR = createTextView("<b><br>" + AmbiUtils.formatOneDecimal(e.value) + inflater.getContext().getResources().getString(R.string.Insights_HourSign) + "</b>", Color.WHITE);
        tv.addView(timeL);
        tvSub.addView(timeR);

        CombinedChart chart = combinedChart;
        styleBarLineChart(chart);

        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(false);
        chart.setDrawHighlightArrow(false);

        // Four blank x labels set the bar slots; the bars get no labels because styleBarLineChart
        // hides the x axis anyway.
        List<String> xVals = Arrays.asList("", "", "", "");
        float avg = 0;
        int i = 0;
        List<BarEntry> entries = new ArrayList<>();
        // Bars are placed at x index 0, 1, 2, ... in list order while the hours are summed for the
        // average.
        for (StatsData.HistoryEntry entry : data) {
            entries.add(new BarEntry((float) entry.value, i));
            avg += entry.value;
            i++;
        }

        BarDataSet set = new BarDataSet(entries, "test");

        set.setBarSpacePercent(50f);
        set.setDrawValues(false);

        // Colours are applied per bar in order, so the first four bars get these four shades.
        set.setColors(new int[]{
                Color.parseColor("#D7EAC1"),
                Color.parseColor("#BEDFC3"),
                Color.parseColor("#93D0C6"),
                Color.parseColor("#50B3CD")});

        BarData barData = new BarData(xVals, set);

        barData.setValueTextSize(10);

        // The average line runs from x = -1 to x = 4, past the first and last bar slots, so it
        // spans the whole chart width. The value divides the summed hours by the four x labels:
        // bars of 2, 4, 6 and 8 hours sum to 20 and give a line at 5.0.
        ArrayList<Entry> lineEntries = new ArrayList<>();
        lineEntries.add(new Entry(avg / xVals.size(), -1));
        lineEntries.add(new Entry(avg / xVals.size(), 4));
        LineDataSet lineSet = new LineDataSet(lineEntries, "line");
        lineSet.setColor(Color.WHITE);
        lineSet.setLabel("");
        lineSet.setHighlightEnabled(false);
        lineSet.setDrawValues(false);
        LineData lineData = new LineData(new String[]{"", "", "", ""}, lineSet);

        // The combined data carries its own four x labels; the bar and line data are attached to
        // it below, and the chart draws both layers.
        CombinedData combinedData = new CombinedData(new String[]{"1", "2", "3", "4"});
        // Appends the average label, the average formatted to one decimal, and the hour sign to
        // the title text already in the layout.
        title.setText(title.getText() + " " + inflater.getContext().getResources().getString(R.string.Insights_AvgLabel) + " " + AmbiUtils.formatOneDecimal(avg / xVals.size())
                + inflater.getContext().getResources().getString(R.string.Insights_HourSign));
        combinedData.setData(barData);
        combinedData.setData(lineData);
        chart.setData(combinedData);

        return true;
    }

    public boolean bindLineChart(AutoResizeTextView title, List<StatsData.HistoryEntry> graphData, LineChart chart) {
        List<StatsData.HistoryEntry> data = new ArrayList<>(graphData); //this is a copy! do not use a source list directly

        // A line needs at least two points, and the average lines below run from index 0 to
        // dataSize - 1, so fewer than two entries hides the widget.
        int dataSize = data.size();
        if (dataSize < 2) {
            data.clear();
            return false; //do not show
        }

        ArrayList<Entry> tempEntries = new ArrayList<>();
        ArrayList<Entry> humEntries = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();

        float tempSum = 0;
        float humSum = 0;

        // Each point uses its list index as x, and its short timestamp becomes the matching x
        // label.
        for (int i = 0; i < dataSize; i++) {
            StatsData.HistoryEntry entry = data.get(i);
            tempEntries.add(new Entry((float) AmbiApplication.toDisplayTemperature(entry.temperature), i));
            humEntries.add(new Entry((float) entry.humidity, i));
            // The raw temperatures are summed and only the final average is converted for display.
            // For example, raw readings 20 and 22 average to 21 before conversion.
            tempSum += entry.temperature;
            humSum += entry.humidity;
            xVals.add(AmbiUtils.formatShortDate(entry.timestamp));
        }

        // Both averages divide by dataSize, which is at least 2 here, so there is no division by
        // zero.
        float avgHumidity = (humSum) / dataSize;
        float avgTemp = (float) AmbiApplication.toDisplayTemperature(tempSum / dataSize);

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(Color.TRANSPARENT);

        chart.setDescription("");
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setDrawAxisLine(false);
        chart.getXAxis().setTextColor(Color.WHITE);

        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.getAxisLeft().setDrawAxisLine(false);
        // Neither y axis is forced to start at zero, so each axis scales to its own data range;
        // temperature and humidity use very different ranges.
        chart.getAxisLeft().setStartAtZero(false);

        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setTextColor(Color.WHITE);
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setStartAtZero(false);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.getLegend().setEnabled(false);

        LineDataSet tempSet = new LineDataSet(tempEntries, "temperature");
        // Each average is drawn as a flat two-point line across the full x range at the average
        // value.
        LineDataSet avgTempSet = new LineDataSet(Arrays.asList(new Entry(avgTemp, 0), new Entry(avgTemp, dataSize - 1)), "avg_temperature");

        LineDataSet humSet = new LineDataSet(humEntries, "humidity");
        LineDataSet avgHumSet = new LineDataSet(Arrays.asList(new Entry(avgHumidity, 0), new Entry(avgHumidity, dataSize - 1)), "avg_humidity");

        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();

        lineDataSets.add(tempSet);
        lineDataSets.add(avgTempSet);

        styleLineSet(tempSet);
        styleLineSet(avgTempSet);

        tempSet.setColor(Color.RED);
        avgTempSet.setColor(Color.argb(130, 255, 0, 0));

        // Temperature and its average use the left axis, humidity and its average the right axis,
        // so the two scales never share one range.
        tempSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        avgTempSet.setAxisDependency(YAxis.AxisDependency.LEFT);


        lineDataSets.add(humSet);
        lineDataSets.add(avgHumSet);

        styleLineSet(humSet);
        styleLineSet(avgHumSet);

        humSet.setColor(Color.WHITE);
        avgHumSet.setColor(Color.argb(130, 255, 255, 255));

        humSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        avgHumSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

        // This call comes after styleLineSet, so the humidity line ends up at 1.5 instead of the
        // styled 1.8 width.
        humSet.setLineWidth(1.5f);

        LineData lineData = new LineData(xVals, lineDataSets);
        lineData.setValueTextColor(Color.WHITE);
        lineData.setDrawValues(false);

        chart.setData(lineData);
        // The title gains the average temperature in degrees and the average humidity as a
        // percent, separated by a slash.
        title.setText(title.getText() + " " + inflater.getContext().getResources().getString(R.string.Insights_AvgLabel) + " " + AmbiUtils.formatDegrees(false, avgTemp) + "/" + AmbiUtils.formatPercent(false, avgHumidity));
        // Only the local copy is cleared; the caller's graphData list is left unchanged.
        data.clear();

        return true;
    }

    /**
     * HTML snippets indexed by factor type: index 0 holds no dot and serves as spacing for the "my
     * comfort" legend entry, and indexes 1 to 5 are coloured dots chosen in createFactorLabel.
     */
    String[] legendBullets = new String[]{
            "<font color='#FFFFFF'>&#032;&#160;</font>",
            "<font color='#FF3C30'>&#160;●</font>",
            "<font color='#F8E71C'>&#160;●</font>",
            "<font color='#7ED321'>&#160;●</font>",
            "<font color='#979797'>&#160;●</font>",
            "<font color='#FFFFFF'>&#160;●</font>"
    };

    /**
     * Builds one legend row for a comfort factor: a coloured dot, the localized name, and the
     * weight as a whole percentage.
     */
    TextView createFactorLabel(StatsData.HistoryEntry entry) {
        String factorType = entry.type;

        // Any type that matches none of the four keywords, humidity included, keeps index 5 and
        // gets the white dot.
        int factorImageIndex = 5;

        if (factorType.toLowerCase().contains("temperature")) {
            factorImageIndex = 1;
        } else if (factorType.toLowerCase().contains("luminosity")) {
            factorImageIndex = 2;
        } else if (factorType.toLowerCase().contains("weather")) {
            factorImageIndex = 3;
        } else if (factorType.toLowerCase().contains("metabolism")) {
            factorImageIndex = 4;
        }

        // The percentage truncates instead of rounding: a value of 0.256 shows as 25%.
        TextView tv = createTextView(legendBullets[factorImageIndex] + " " + localizeFactorName(factorType) + " " + ((int) (entry.value * 100)) + "%",
                Color.WHITE, false);

        return tv;
    }

    /**
     * Matches case-insensitively by substring, checking in a fixed order, so a type containing
     * both "temperature" and "humidity" gets the temperature label.
     */
    private String localizeFactorName(String factorType) {
        String lowCaseType = factorType.toLowerCase();
        if (lowCaseType.contains("temperature")) {
            return inflater.getContext().getResources().getString(R.string.Insights_ComfortFactor_IndoorTemperaturelabel);
        }
        if (lowCaseType.contains("luminosity")) {
            return inflater.getContext().getResources().getString(R.string.Insights_ComfortFactor_LuminosityLabel);
        }
        if (lowCaseType.contains("weather")) {
            return inflater.getContext().getResources().getString(R.string.Insights_ComfortFactor_WeatherLabel);
        }
        if (lowCaseType.contains("metabolism")) {
            return inflater.getContext().getResources().getString(R.string.Insights_ComfortFactor_MetabolismLabel);
        }
        if (lowCaseType.contains("humidity")) {
            return inflater.getContext().getResources().getString(R.string.Insights_ComfortFactor_IndoorHumidityLabel);
        }
        // Unknown types are shown as the raw type string.
        return factorType;
    }

    /**
     * Returns false when there are no comfort factors; otherwise it fills the feedback text, the
     * two legend columns and the radar.
     */
    public boolean bindRadarChart(View insightLayout, RadarChart chart) {
        List<StatsData.HistoryEntry> data = insights.getComfortFactors();
        if (data.size() == 0) return false;

        LinearLayout lArea = (LinearLayout) insightLayout.findViewById(R.id.insights_left_container);
        LinearLayout rArea = (LinearLayout) insightLayout.findViewById(R.id.insights_right_container);

        TextView tv = (TextView) insightLayout.findViewById(R.id.insight_chart_feedback);
        // The feedback sentence gets the comfort map's data value inserted as a format argument.
        tv.setText(inflater.getContext().getResources().getString(R.string.Insights_ComfortFactorImportanceDetails, insights.getComfortMap().data));


        RadarChart ch = chart;

        ch.getLegend().setEnabled(false);
        ch.getYAxis().setEnabled(false);
        ch.setDrawWeb(true);
        ch.setDescription("");
        ch.getXAxis().setTextColor(Color.WHITE);
        ch.getXAxis().setAxisLineColor(Color.WHITE);

        int i = 0;
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        // The first legend row pairs the hexagon icon with the "my comfort" label, placed at the
        // top of the left column.
        LinearLayout legendItem = new LinearLayout(insightLayout.getContext());
        ImageView diamond = new ImageView(insightLayout.getContext());
        diamond.setImageResource(R.drawable.icn_hexagon);
        legendItem.addView(diamond);
        legendItem.addView(createTextView(legendBullets[0] + inflater.getContext().getResources().getString(R.string.Insights_MyComfortLabel), Color.WHITE, false));
        lArea.addView(legendItem);
        // Each factor adds a radar axis title and a value, with x taken from the running counter i
        // in list order.
        for (StatsData.HistoryEntry entry : data) {

            titles.add(localizeFactorName(entry.type));
            entries.add(new Entry((float) entry.value, i++));
            // Rows go to whichever column holds fewer views, with ties going left. Because the
            // left column already holds the legend row, the first factor goes right, the second
            // left, and so on, which keeps the columns balanced.
            if (lArea.getChildCount() <= rArea.getChildCount()) {
                lArea.addView(createFactorLabel(entry));
            } else {
                rArea.addView(createFactorLabel(entry));
            }
        }

        // A filled shape in the comfort mode colour with zero line width, so only the filled area
        // is drawn.
        RadarDataSet dataSet = new RadarDataSet(entries, "Set 1");

        dataSet.setDrawValues(false);
        dataSet.setColor(ControlMode.COMFORT.getColor());
        dataSet.setDrawFilled(true);
        dataSet.setLineWidth(0f);
        RadarData radarData = new RadarData(titles, dataSet);


        ch.setData(radarData);
        // Rotation is turned off so the axes stay where they are drawn.
        ch.setRotationEnabled(false);
        return true;
    }

    /**
     * Returns false when the comfort map has no entries; otherwise it plots each feedback by time
     * of day and temperature, grouped into seven comfort levels.
     */
    public boolean bindScatterChart(View insightLayout, ScatterChart combinedChart) {
        StatsData.ComfortMap map = insights.getComfortMap();
        if (map.entries.size() == 0) return false;

        // 96 x slots, one per quarter hour, labelled with the hour they fall in: slots 0 to 3 are
        // "0" and slot 58 is "14".
        String[] xVals = new String[96];
        for (int i = 0; i < xVals.length; i++) {
            xVals[i] = String.valueOf(i / 4);
        }

        String conditions;
        String type;
        type = inflater.getContext().getResources().getString(R.string.Insights_FeedbacksLearnedLabel);
        conditions = type + "<br>";
        // The map type line is added only when the type is not "unknown"; its underscores become
        // the localized joining word padded with spaces.
        if (!map.type.equalsIgnoreCase("unknown")) {
            type = " <b>" + map.type.replace("_", " " + inflater.getContext().getResources().getString(R.string.Insights_AppendingString) + " ") + "</b><br>";
            conditions += type;
        }
        conditions += inflater.getContext().getResources().getString(R.string.Insights_ConditionsLabel, map.data);

        TextView tv = (TextView) insightLayout.findViewById(R.id.insight_chart_feedback);

        AmbiUtils.setHtmlOrText(tv, conditions);

        ScatterChart chart = combinedChart;

        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.getXAxis().setDrawAxisLine(false);
        chart.getXAxis().setDrawGridLines(false);

        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.setDescription("");
        chart.getAxisRight().setDrawAxisLine(false);
        chart.getAxisRight().setDrawGridLines(false);
        chart.getAxisRight().setDrawLabels(false);

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.getAxisLeft().setDrawAxisLine(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setStartAtZero(false);
        chart.getAxisRight().setStartAtZero(false);
        chart.getLegend().setEnabled(false);
        chart.getLegend().setTextColor(Color.WHITE);
        chart.getLegend().setForm(Legend.LegendForm.CIRCLE);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.getXAxis().setTextColor(Color.WHITE);

        // Converts the integer hour label into a 12-hour clock. For example, "0" gives 12am, "9"
        // gives 9am, "12" gives 12pm and "15" gives 3pm.
        chart.getXAxis().setValueFormatter(new XAxisValueFormatter() {
            @Override
            public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
                // The labels come from the xVals array built above, so they always parse as
                // integers.
                Integer i = Integer.parseInt(original);
                if (i == 0 || i == 24)
                    return "12am";
                else if (i < 12)
                    return original + "am";
                else if (i == 12)
                    return original + "pm";
                else
                    return (i - 12) + "pm";
            }
        });

        // Left-axis values are shown with one decimal and a degree sign.
        chart.getAxisLeft().setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float original, YAxis yAxis) {
                return AmbiUtils.formatOneDecimal(original) + "°";
            }
        });

        chart.setDoubleTapToZoomEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setHighlightPerDragEnabled(false);

        List<IScatterDataSet> dataSets = new ArrayList<>();
        String[] comfortStr = inflater.getContext().getResources().getStringArray(R.array.comfort_strings);
        String[] comfortColors = inflater.getContext().getResources().getStringArray(R.array.comfort_colors);
        // Starts at the first entry's display temperature; the loop below lowers it to the
        // smallest temperature among the plotted entries.
        double minComfort = map.entries.size() == 0 ? 0 : AmbiApplication.toDisplayTemperature(map.entries.get(0).temperature);

        ArrayList<ArrayList<Entry>> groups = new ArrayList<>();
        // Seven groups, one per comfort level, matched by index to the comfort_strings and
        // comfort_colors arrays, which therefore must hold at least seven items.
        for (int i = 0; i < 7; i++) {
            groups.add(new ArrayList<Entry>());
        }

        for (StatsData.HistoryEntry e : map.entries) {
            // Maps a feedback value of 3 down to -3 onto indexes 0 to 6 (index = 3 - value). The
            // cast truncates toward zero, so -0.5 lands in index 3. Values outside that range are
            // skipped.
            int index = 6 - ((int) (e.value) + 3);
            if (index < 0 || index >= groups.size()) {
                continue;
            }

            double temperature = AmbiApplication.toDisplayTemperature(e.temperature);
            // Fractional hours of the day; 14:30 gives 14.5, which times four lands in
            // quarter-hour slot 58.
            float hours = e.timestamp.getHours() + (float) e.timestamp.getMinutes() / 60;

            if (temperature < minComfort)
                minComfort = temperature;
            groups.get(index).add(new Entry((float) temperature, (int) (hours * 4)));

        }

        int i = 0;

        // The groups become data sets in index order, so each set takes the label and colour at
        // the same index as its comfort level.
        for (ArrayList<Entry> entries : groups) {
            ScatterDataSet set = new ScatterDataSet(entries, comfortStr[i]);
            styleScatterSet(set);
            set.setScatterShapeSize(AmbiUtils.dpToPx(insightLayout.getContext(), 2));
            set.setColor(Color.parseColor(comfortColors[i++]));

            dataSets.add(set);
        }


        // The left axis starts one degree below the coldest point so the lowest dots are not cut
        // off at the edge.
        chart.getAxisLeft().setAxisMinValue(((float) minComfort) - 1);
        ScatterData lineData = new ScatterData(xVals, dataSets);
        chart.setData(lineData);

        ViewGroup left = (ViewGroup) insightLayout.findViewById(R.id.insights_container_1);
        ViewGroup center = (ViewGroup) insightLayout.findViewById(R.id.insights_container_2);
        ViewGroup right = (ViewGroup) insightLayout.findViewById(R.id.insights_container_3);

        final Resources resources = insightLayout.getResources();
        String[] colors = resources.getStringArray(R.array.comfort_colors);
        String[] strings = resources.getStringArray(R.array.comfort_strings);

        // The colour legend is split across three containers: indexes 0 to 2 go left, 3 goes in
        // the centre, and 4 onward go right.
        for (i = 0; i < colors.length; i++) {
            ViewGroup group;

            if (i == 3) group = center;
            else if (i < 3) group = left;
            else group = right;


            // The question mark placeholder is replaced with the colour string from
            // comfort_colors, giving a dot in that colour before the label.
            String str = "&#160;&#160;&#160;&#160;<font color='?'>●</font>";
            group.addView(createTextView(str.replace("?", colors[i]) + " " + strings[i], Color.WHITE, false));
        }

        return true;
    }


    /**
     * Shortcut for a label that takes an equal share of its row's width.
     */
    TextView createTextView(String text, int color) {
        return createTextView(text, color, true);
    }

    /**
     * Inflates the shared label layout without a parent and sets its content through
     * setHtmlOrText, which is how the HTML tags in the callers' strings are rendered.
     */
    TextView createTextView(String text, int color, boolean weighted) {
        TextView timeL = (TextView) inflater.inflate(R.layout.insights_text, null);
        AmbiUtils.setHtmlOrText(timeL, text);
        timeL.setSingleLine(false);
        timeL.setTextColor(color);

        // Width 0 with weight 1 gives every weighted label in a horizontal LinearLayout the same
        // width, with the text centred in it.
        if (weighted) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            timeL.setLayoutParams(lp);
            timeL.setGravity(Gravity.CENTER);
        }

        return timeL;
    }

    /**
     * Fills one history row: the date range goes in timeLabel, then five hour cells in the mode
     * colours, in the same order as the summary row built in bindBarChart.
     */
    private void bindSummaryRow(StatsData.ModeUsage entry, TextView timeLabel, LinearLayout targetContainer) {
        targetContainer.removeAllViews();
        int color = Color.WHITE;
        String text;

        timeLabel.setText(AmbiUtils.formatShortDate(entry.start) + " - " + AmbiUtils.formatShortDate(entry.end));

        text = formatHours(entry.comfort);

        color = ControlMode.COMFORT.getColor();
        targetContainer.addView(createTextView(text, color));

        text = formatHours(entry.temperature);

        color = ControlMode.TEMPERATURE.getColor();
        targetContainer.addView(createTextView(text, color));


        // Away time is the sum of its on and off parts, which bindBarChart shows separately only
        // for the summary.
        text = formatHours(entry.awayOff + entry.awayOn);

        color = ControlMode.AWAY.getColor();
        targetContainer.addView(createTextView(text, color));


        text = formatHours(entry.manual);

        color = ControlMode.MANUAL.getColor();
        targetContainer.addView(createTextView(text, color));

        text = formatHours(entry.off);

        color = ControlMode.OFF.getColor();
        targetContainer.addView(createTextView(text, color));
    }

    /**
     * One decimal followed by the localized hour sign, such as 3.5 with the sign appended.
     */
    private String formatHours(double num) {
        return AmbiUtils.formatOneDecimal(num) + inflater.getContext().getResources().getString(R.string.Insights_HourSign);
    }

    /**
     * Returns false when there is no mode usage; otherwise the last entry fills the summary text
     * and the stacked bars, and up to three earlier entries fill the bottom rows.
     */
    public boolean bindBarChart(View insightLayout, BarChart chart) {

        List<StatsData.ModeUsage> data = insights.getModeUsage();
        if (data.size() == 0)
            return false;

        // The last list entry is the summary period shown in the headline text and the bars.
        StatsData.ModeUsage summary = data.get(data.size() - 1);

        AutoResizeTextView title = (AutoResizeTextView) insightLayout.findViewById(R.id.insight_chart_title);
        title.setText(title.getText() + " - " + inflater.getContext().getResources().getString(R.string.Insights_DateDurationLabel));

        LinearLayout tv = (LinearLayout) insightLayout.findViewById(R.id.text_container);
        tv.removeAllViews();

        String text;
        int color = Color.WHITE;

        text = inflater.getContext().getResources().getString(R.string.CommonString_Comfort) + ":<br>" + formatHours(summary.comfort);
        color = ControlMode.COMFORT.getColor();
        tv.addView(createTextView(text, color));

        text = inflater.getContext().getResources().getString(R.string.CommonString_Temperature_ShortForm) + ":<br>" + formatHours(summary.temperature);
        color = ControlMode.TEMPERATURE.getColor();
        tv.addView(createTextView(text, color));

        // The away cell shows the total away time, then the away-on part in brackets below it.
        text = inflater.getContext().getResources().getString(R.string.CommonString_Away) + ":<br>" + formatHours(summary.awayOn + summary.awayOff)
                + "<br>(" + formatHours(summary.awayOn) + ")";
        color = ControlMode.AWAY.getColor();
        tv.addView(createTextView(text, color));

        text = inflater.getContext().getResources().getString(R.string.CommonString_Manual) + ":<br>" + formatHours(summary.manual);
        color = ControlMode.MANUAL.getColor();
        tv.addView(createTextView(text, color));

        text = inflater.getContext().getResources().getString(R.string.CommonString_Off) + ":<br>" + formatHours(summary.off);
        color = ControlMode.OFF.getColor();
        tv.addView(createTextView(text, color));

        // Bottom rows run from newest to oldest, starting just before the summary. With five
        // entries, index 4 is the summary, 3 fills row 1, 2 fills row 2, 1 fills row 3, and 0 is
        // not shown.
        int dataIndex = data.size() - 2;

        if (dataIndex >= 0) {
            bindSummaryRow(data.get(dataIndex), (TextView) insightLayout.findViewById(R.id.text_bottom_1),
                    (LinearLayout) insightLayout.findViewById(R.id.text_container_bottom_1));
            dataIndex--;
        }
        if (dataIndex >= 0) {
            bindSummaryRow(data.get(dataIndex), (TextView) insightLayout.findViewById(R.id.text_bottom_2),
                    (LinearLayout) insightLayout.findViewById(R.id.text_container_bottom_2));
            dataIndex--;
        }
        if (dataIndex >= 0) {
            bindSummaryRow(data.get(dataIndex), (TextView) insightLayout.findViewById(R.id.text_bottom_3),
                    (LinearLayout) insightLayout.findViewById(R.id.text_container_bottom_3));
        }

        BarChart mChart = chart;

        styleBarLineChart(mChart);

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);

        mChart.setDrawHighlightArrow(false);
        // One x slot; every data set puts its single entry at index 0, so the five sets appear
        // side by side as one group.
        List<String> xVals = Arrays.asList("comfort");

        List<BarEntry> manual = Arrays.asList(new BarEntry(new float[]{(float) summary.manual}, 0));
        BarDataSet set = new BarDataSet(manual, "manual");
        set.setColor(ControlMode.MANUAL.getColor());

        List<BarEntry> comf = Arrays.asList(new BarEntry(new float[]{(float) summary.comfort}, 0));
        BarDataSet comfortSet = new BarDataSet(comf, "comfort");
        comfortSet.setColor(ControlMode.COMFORT.getColor());

        // Away is a stacked bar: the on part in the full away colour with the off part stacked on
        // it.
        List<BarEntry> awayV = Arrays.asList(new BarEntry(new float[]{(float) summary.awayOn, (float) summary.awayOff}, 0));
        BarDataSet awaySet = new BarDataSet(awayV, "away");
        int away1 = ControlMode.AWAY.getColor();

        // The second stack colour is the away colour at alpha 128, about half transparent.
        awaySet.setColors(new int[]{ControlMode.AWAY.getColor(), Color.argb(128, Color.red(away1), Color.green(away1), Color.blue(away1))});

        List<BarEntry> offV = Arrays.asList(new BarEntry(new float[]{(float) summary.off}, 0));
        BarDataSet offSet = new BarDataSet(offV, "off");
        offSet.setColors(new int[]{ControlMode.OFF.getColor()});

        List<BarEntry> tempV = Arrays.asList(new BarEntry(new float[]{(float) summary.temperature}, 0));
        BarDataSet tempSet = new BarDataSet(tempV, "temperature");
        tempSet.setColor(ControlMode.TEMPERATURE.getColor());

        // This order sets the left-to-right bar order: comfort, temperature, away, manual, off.
        List<IBarDataSet> barDataSets = Arrays.asList((IBarDataSet) comfortSet, (IBarDataSet) tempSet, (IBarDataSet) awaySet, (IBarDataSet) set, (IBarDataSet) offSet);

        for (IBarDataSet s : barDataSets) {
            ((BarDataSet) s).setBarSpacePercent(50f);
        }
        BarData barData = new BarData(xVals, barDataSets);

        // With no space between groups and 50% bar spacing, the five bars sit evenly across the
        // single slot.
        barData.setGroupSpace(0);

        barData.setDrawValues(false);

        mChart.setData(barData);
        return true;
    }

    /**
     * Returns false when there are no set points; otherwise it shows one entry per period on the
     * custom chart and puts the average in the title.
     */
    public boolean bindSetPointsChart(View insightLayout, AcSetPointsChart chart, String title) {
        List<StatsData.HistoryEntry> data;
        data = insights.getSetPoints();
        if (data.size() == 0)
            return false;

        List<AcSetPointsChart.ChartEntry> someData = new ArrayList<>();
        float total = 0;
        for (int i = 0; i < data.size(); i++) {
            StatsData.HistoryEntry e = data.get(i);
            // The last entry is labelled with the duration string and every other entry with its
            // date range, matching the running-time widget.
            someData.add(new AcSetPointsChart.ChartEntry(i == data.size() - 1 ? inflater.getContext().getResources().getString(R.string.Insights_DateDurationLabel) :
                    AmbiUtils.formatShortDate(e.from) + " - " + AmbiUtils.formatShortDate(e.to), (float) e.value));
            total += e.value;
        }

        TextView titleTV = (TextView) insightLayout.findViewById(R.id.insight_chart_title);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(title);
        // The average is taken from the raw values and converted once for display; for example,
        // raw set points 22 and 24 give 23 before conversion.
        String avgStr = " " + inflater.getContext().getResources().getString(R.string.Insights_AvgLabel) + " " + AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(total / data.size()));
        SpannableString str = new SpannableString(avgStr);
        // Only the average part is coloured with the main colour; the passed-in title keeps the
        // view's default colour.
        str.setSpan(new ForegroundColorSpan(insightLayout.getResources().getColor(R.color.ambi_main_color_enabled)), 0, avgStr.length(), 0);
        builder.append(str);
        titleTV.setText(SpannableString.valueOf(builder));

        AcSetPointsChart view = chart;
        // The chart's value range is fixed at 16 to 32 whatever the data holds.
        view.setRange(16, 32);
        view.setValues(someData);
        return true;
    }


    /**
     * Small circles without value labels, used for every comfort level group.
     */
    private static void styleScatterSet(ScatterDataSet set) {
        set.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
        set.setDrawValues(false);
    }

    /**
     * Smoothed curves without point markers or highlighting. It is shared by the temperature,
     * humidity and average sets, and callers may override the line width afterwards.
     */
    public static void styleLineSet(LineDataSet set) {
        set.setDrawCubic(true);
        set.setCubicIntensity(0.2f);
        set.setLineWidth(1.8f);
        set.setDrawCircles(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setHighlightEnabled(false);
    }
}

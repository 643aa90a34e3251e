/*
 * Draws indoor and outdoor humidity series as polylines and builds the multi-line readout for one
 * horizontal position. formatValue stores the chart data and position that onDraw reads, so
 * nothing is drawn until it has been called at least once. When the data comes from a remote, the
 * provider's series are drawn and listed as well, and the view's own series switch to compare
 * colours. The readout stacks, top to bottom: provider indoor (remote only), own indoor, indoor
 * label, a blank line, provider outdoor (remote only), own outdoor and the outdoor label.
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

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.GraphPoint;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class HumidityGraphView extends View implements HistoryCard {
  /**
   * Horizontal position last passed to formatValue; drawHumidityBars hands it to every polyline
   * call.
   */
  float scale;
  HistoryChartData data;
  /**
   * One-shot flag: only the first formatValue call requests a redraw from here.
   */
  boolean invalidated = false;
  int viewId = 0;

  float padding = 0;

  public HumidityGraphView(Context context, int viewId) {
    super(context);
    padding = AmbiUtils.dpToPx(context, 10);

    this.viewId = viewId;
  }

  @Override
  public int getViewId() {
    return viewId;
  }

  @Override
  public int getHeight(Context context) {
    return AmbiUtils.dpToPx(context, 160);
  }

  @Override
  public SpannableString formatValue(float scale, HistoryChartData data) {
    this.data = data;
    this.scale = scale;

    // Later calls update data and scale without invalidating, so they rely on something else to
    // redraw the view.
    if (!this.invalidated) {
      super.invalidate();
      this.invalidated = true;
    }

    // A point may be null; each null value is shown as "??%" below.
    GraphPoint indoor = ChartUtils.getPointAt(data.getIndoorHumidity(), scale);
    GraphPoint outdoor = ChartUtils.getPointAt(data.getOutdoorHumidity(), scale);

    SpannableStringBuilder ssb = new SpannableStringBuilder();
    StyleSpan bss = new StyleSpan(Typeface.BOLD);

    if (data.isFromRemote()) {
      final GraphPoint probeIndoor =
          ChartUtils.getPointAt(data.getIndoorHumidityFromProvider(), scale);

      String tempProbeIndoor;
      // The provider's indoor value is also hidden as "??%" wherever canEdit(scale) is true, even
      // when a point exists.
      if (probeIndoor != null && !data.canEdit(scale)) {
        tempProbeIndoor = AmbiUtils.formatPercent(false, probeIndoor.value) + '\n';
      } else {
        tempProbeIndoor = "??%\n";
      }

      final SpannableString ssProbeIndoor = new SpannableString(tempProbeIndoor);

      ssProbeIndoor.setSpan(
          new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_humidity)),
          0,
          tempProbeIndoor.length(),
          0);
      ssProbeIndoor.setSpan(
          bss, 0, tempProbeIndoor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.append(ssProbeIndoor);
    }

    String tempIndoor;
    // The own indoor value is hidden on a day boundary; the outdoor values below are hidden only
    // when their point is null.
    if (indoor != null && !data.isDayBoundary(scale)) {
      tempIndoor = AmbiUtils.formatPercent(false, indoor.value) + '\n';
    } else {
      tempIndoor = "??%\n";
    }

    final SpannableString ssIndoor = new SpannableString(tempIndoor);

    // In remote mode the provider value above takes the plain humidity colour, so the own value
    // switches to the compare colour to stay distinct.
    if (data.isFromRemote()) {
      ssIndoor.setSpan(
          new ForegroundColorSpan(
              getResources().getColor(R.color.ambi_graph_humidity_compare_indoor)),
          0,
          tempIndoor.length(),
          0);
    } else {
      ssIndoor.setSpan(
          new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_humidity)),
          0,
          tempIndoor.length(),
          0);
    }

    ssIndoor.setSpan(bss, 0, tempIndoor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    ssb.append(ssIndoor);
    ssb.append(getResources().getString(R.string.History_IndoorHumidityLabel) + "\n\n");

    if (data.isFromRemote()) {
      final GraphPoint probeOutdoor =
          ChartUtils.getPointAt(data.getOutdoorHumidityFromProvider(), scale);

      String tempProbeOutdoor;
      if (probeOutdoor != null) {
        tempProbeOutdoor = AmbiUtils.formatPercent(false, probeOutdoor.value) + '\n';
      } else {
        tempProbeOutdoor = "??%\n";
      }

      final SpannableString ssProbeOutdoor = new SpannableString(tempProbeOutdoor);

      ssProbeOutdoor.setSpan(
          new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_humidity_outdoor)),
          0,
          tempProbeOutdoor.length(),
          0);
      ssProbeOutdoor.setSpan(
          bss, 0, tempProbeOutdoor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.append(ssProbeOutdoor);
    }

    String tempOutdoor;
    if (outdoor != null) {
      tempOutdoor = AmbiUtils.formatPercent(false, outdoor.value) + '\n';
    } else {
      tempOutdoor = "??%\n";
    }

    final SpannableString ssOutdoor = new SpannableString(tempOutdoor);

    if (data.isFromRemote()) {
      ssOutdoor.setSpan(
          new ForegroundColorSpan(
              getResources().getColor(R.color.ambi_graph_humidity_compare_outdoor)),
          0,
          tempOutdoor.length(),
          0);
    } else {
      ssOutdoor.setSpan(
          new ForegroundColorSpan(getResources().getColor(R.color.ambi_graph_humidity_outdoor)),
          0,
          tempOutdoor.length(),
          0);
    }

    ssOutdoor.setSpan(bss, 0, tempOutdoor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    ssb.append(ssOutdoor);
    ssb.append(getResources().getString(R.string.History_OutdoorHumidityLabel) + '\n');

    // Returns a SpannableString built from the builder, so the caller gets a fixed copy rather
    // than the mutable builder.
    return SpannableString.valueOf(ssb);
  }

  /**
   * Both arrays are scaled against the same maxValue and minValue, so they share one vertical
   * scale; an empty array is skipped rather than drawn.
   */
  public void drawHumidityBars(
      Canvas c,
      GraphPoint[] indoor,
      GraphPoint[] outdoor,
      float maxValue,
      float minValue,
      boolean isCompare) {
    if (indoor.length > 0 || outdoor.length > 0) {
      if (indoor.length > 0) {
        int color = getContext().getResources().getColor(R.color.ambi_graph_humidity);

        if (isCompare) {
          color = getContext().getResources().getColor(R.color.ambi_graph_humidity_compare_indoor);
        }

        ChartUtils.drawPolyline(this.scale, c, indoor, maxValue, minValue, color);
      }

      if (outdoor.length > 0) {
        int color = getContext().getResources().getColor(R.color.ambi_graph_humidity_outdoor);

        if (isCompare) {
          color =
              getContext().getResources().getColor(R.color.ambi_graph_humidity_compare_outdoor);
        }

        ChartUtils.drawPolyline(this.scale, c, outdoor, maxValue, minValue, color);
      }
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    // data stays null until formatValue has run, so early draws leave the view blank.
    if (data != null) {
      // The range comes from the own indoor and outdoor series only, even in remote mode, so the
      // provider series are plotted against that same range.
      float maxValue = ChartUtils.getMaxStart(data.getIndoorHumidity(), data.getOutdoorHumidity());
      float minValue = ChartUtils.getMinEnd(data.getIndoorHumidity(), data.getOutdoorHumidity());
      // Baseline sits 5 px above the bottom edge.
      ChartUtils.drawHorizontalLine(canvas, canvas.getHeight() - 5);

      // Own series are drawn first in compare colours and the provider series afterwards in normal
      // colours, so the provider lines paint over them where they cross.
      if (data.isFromRemote()) {
        drawHumidityBars(
            canvas,
            data.getIndoorHumidity(),
            data.getOutdoorHumidity(),
            maxValue,
            minValue,
            true);

        drawHumidityBars(
            canvas,
            data.getIndoorHumidityFromProvider(),
            data.getOutdoorHumidityFromProvider(),
            maxValue,
            minValue,
            false);

      } else {

        drawHumidityBars(
            canvas,
            data.getIndoorHumidity(),
            data.getOutdoorHumidity(),
            maxValue,
            minValue,
            false);
      }

      // Axis labels snapped to half units, four evenly spaced steps
      float maxY = Math.round(maxValue * 2) / 2f;
      float minY = Math.round(minValue * 2) / 2f;
      // Example: maxValue 63.3 rounds to 63.5 and minValue 41.8 to 42.0; stepY is 21.5 / 3 ≈ 7.17,
      // and the inner labels round 56.33 to 56.5 and 49.17 to 49.0.
      float stepY = (maxY - minY) / 3;

      // The range keeps the unrounded extremes while the labels use rounded values, so an outer
      // label can sit up to a quarter unit past the plotted range.
      final ChartUtils.ValueRange valueRange = new ChartUtils.ValueRange(maxValue, minValue);
      ChartUtils.drawYAxisLabel(canvas, valueRange, maxY, false, false);
      ChartUtils.drawYAxisLabel(canvas, valueRange, Math.round((maxY - stepY) * 2) / 2f, false, false);

      ChartUtils.drawYAxisLabel(canvas, valueRange, minY, false, false);
      ChartUtils.drawYAxisLabel(canvas, valueRange, Math.round((minY + stepY) * 2) / 2f, false, false);
    }
  }
}

/*
 * Shows how long each control mode ran per day, as stacked bars and as an hours readout. Each
 * DaySummary spans a start-to-end fraction of the plot width, and each mode's duration in seconds
 * divided by 86400 gives its share of the canvas height. Five blocks are stacked in a fixed order:
 * manual, away, temperature, comfort with humidex, and off. formatValue stores the data and scale
 * for onDraw and reports the summary that starts at or before scale.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.DaySummary;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class ModeTimeView extends View implements HistoryCard {

  float scale;
  HistoryChartData data;
  boolean invalidated = false;
  int viewId = 0;

  float padding = 0;

  public ModeTimeView(Context context, int viewId) {
    super(context);
    padding = AmbiUtils.dpToPx(context, 5);

    this.viewId = viewId;
  }

  @Override
  public int getViewId() {
    return viewId;
  }

  @Override
  public int getHeight(Context context) {
    return AmbiUtils.dpToPx(context, 70);
  }

  @Override
  public SpannableString formatValue(float scale, HistoryChartData data) {
    this.data = data;
    this.scale = scale;

    String text = "";

    if (!this.invalidated) {
      super.invalidate();
      this.invalidated = true;
    }

    // Returns at the first summary starting after scale, so text holds the last earlier one; this
    // relies on summaries being ordered by start, and the text is empty if the list is empty or
    // the first summary starts later.
    for (DaySummary summary : data.getMonthTargets()) {
      if (summary.start > scale) {
        return new SpannableString(text);
      } else {
        String separator = " ";

        // Durations are stored in seconds, shown in hours
        final long manualHours = Math.round(summary.durations.get(ControlMode.MANUAL) / 3600.0);
        // Math.round rounds halves up, so 9000 s gives 2.5 and shows as 3h; humidex time is folded
        // into the comfort line.
        text =
            ControlMode.MANUAL.getDescription()
                + separator
                + manualHours
                + "h"
                + '\n'
                + ControlMode.AWAY.getDescription()
                + separator
                + Math.round(summary.durations.get(ControlMode.AWAY) / 3600.0)
                + "h"
                + '\n'
                + ControlMode.TEMPERATURE.getDescription()
                + separator
                + Math.round(summary.durations.get(ControlMode.TEMPERATURE) / 3600.0)
                + "h"
                + '\n'
                + ControlMode.COMFORT.getDescription()
                + separator
                + Math.round((summary.durations.get(ControlMode.HUMIDEX) + summary.durations.get(ControlMode.COMFORT))
                    / 3600.0)
                + "h"
                + '\n'
                + ControlMode.OFF.getDescription()
                + separator
                + Math.round(summary.durations.get(ControlMode.OFF) / 3600.0)
                + "h";
        // Shortens the word only where it appears in the assembled text, which depends on the mode
        // descriptions.
        text = text.replace("Temperature", "Temp.");
      }
    }

    return new SpannableString(text);
  }

  void drawBar(Canvas canvas, int color, float topPos, float bottomPos, float startPos, float endPos) {
    Paint paint = new Paint();
    paint.setColor(color);
    // Insets each bar by 2 px on both sides; with a plot width of 1000, a day from 0.1 to 0.2
    // fills 102 to 198 px, leaving gaps between neighbouring days.
    canvas.drawRect(startPos + 2, topPos, endPos - 2, bottomPos, paint);
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (data != null && data.getMonthTargets().length > 0) {
      for (DaySummary summary : data.getMonthTargets()) {
        // formatValue applies no such skip, so the readout can still report a day whose bar is
        // left out here.
        if (data.isToday() && data.isDayBoundary(summary.end)) {
          continue;
        }

        final float plotWidth = ChartUtils.getPlotWidth(canvas);
        final float canvasHeight = canvas.getHeight();
        float topPos = 0;

        // Each mode's share of the day is stacked from the top
        float segment = summary.durations.get(ControlMode.MANUAL) / 86400f;
        float bottomPos = topPos + (segment * canvasHeight);
        drawBar(
            canvas,
            ControlMode.MANUAL.getColor(),
            topPos,
            bottomPos,
            summary.start * plotWidth,
            summary.end * plotWidth);

        // Each block starts where the previous one ended, so the drawing order fixes the stacking
        // order.
        topPos = bottomPos;
        segment = summary.durations.get(ControlMode.AWAY) / 86400f;
        bottomPos = topPos + (segment * canvasHeight);
        drawBar(
            canvas,
            ControlMode.AWAY.getColor(),
            topPos,
            bottomPos,
            summary.start * plotWidth,
            summary.end * plotWidth);

        topPos = bottomPos;
        segment = summary.durations.get(ControlMode.TEMPERATURE) / 86400f;
        bottomPos = topPos + (segment * canvasHeight);
        drawBar(
            canvas,
            ControlMode.TEMPERATURE.getColor(),
            topPos,
            bottomPos,
            summary.start * plotWidth,
            summary.end * plotWidth);

        topPos = bottomPos;

        // Humidex time is drawn in the comfort colour, matching the combined comfort line in the
        // readout.
        segment =
            (summary.durations.get(ControlMode.COMFORT) + summary.durations.get(ControlMode.HUMIDEX))
                / 86400f;
        bottomPos = topPos + (segment * canvasHeight);
        drawBar(
            canvas,
            ControlMode.COMFORT.getColor(),
            topPos,
            bottomPos,
            summary.start * plotWidth,
            summary.end * plotWidth);

        topPos = bottomPos;
        segment = summary.durations.get(ControlMode.OFF) / 86400f;
        bottomPos = topPos + (segment * canvasHeight);

        drawBar(
            canvas,
            ControlMode.OFF.getColor(),
            topPos,
            bottomPos,
            summary.start * plotWidth,
            summary.end * plotWidth);
      }
    }
  }
}

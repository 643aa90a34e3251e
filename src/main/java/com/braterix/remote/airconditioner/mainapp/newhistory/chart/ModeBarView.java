/*
 * Draws control-mode segments as coloured strips and names the mode active at a horizontal
 * position. Segment start and end are multiplied by the plot width, so they are fractions of it.
 * When the data comes from a remote, the provider's segments fill an upper row and the view's own
 * segments a lower row, and the readout combines both mode names. formatValue must run before
 * buildModeLabel or onDraw, since both read the stored data.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.view.View;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.ModeSegment2;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;

public class ModeBarView extends View implements HistoryCard {
  HistoryChartData data;
  float scale;
  boolean invalidated = false;
  int viewId = 0;

  public ModeBarView(Context context, int viewId) {
    super(context);

    this.viewId = viewId;
  }

  @Override
  public int getViewId() {
    return viewId;
  }

  @Override
  public int getHeight(Context context) {
    return AmbiUtils.dpToPx(context, 50);
  }

  /**
   * Keeps the last provider segment whose start is at or before value and stops at the first one
   * that starts later, which relies on segments being ordered by start. Example: with segments
   * 0–0.3 and 0.3–0.7, value 0.5 gives the second mode and 0.8 gives "" because it lies past 0.7.
   */
  public String buildModeLabel(float value) {
    String modeLabel = "";

    if (data.getControlTargetsFromProvider().length > 0
        && value
            <= data.getControlTargetsFromProvider()[data.getControlTargetsFromProvider().length - 1].end) {
      for (ModeSegment2 segment : data.getControlTargetsFromProvider()) {
        if (segment.start <= value) {
          modeLabel =
              segment.mode.getDescription()
                  + "\n"
                  + getResources().getString(R.string.CommonString_Mode_Singular);
        } else {
          break;
        }
      }
    }

    return modeLabel;
  }

  @Override
  public SpannableString formatValue(float scale, HistoryChartData data) {
    this.data = data;
    this.scale = scale;

    String modeLabel = "";

    if (!this.invalidated) {
      super.invalidate();
      this.invalidated = true;
    }

    // Same scan over the own segments; without a remote it returns at the first later segment,
    // while in remote mode it breaks out to combine the two labels.
    if (data.getControlTargets().length > 0
        && scale <= data.getControlTargets()[data.getControlTargets().length - 1].end) {
      for (ModeSegment2 segment : data.getControlTargets()) {
        if (segment.start <= scale) {
          modeLabel =
              segment.mode.getDescription()
                  + "\n"
                  + getResources().getString(R.string.CommonString_Mode_Singular);
        } else {
          if (!data.isFromRemote()) {
            return new SpannableString(modeLabel);
          }

          break;
        }
      }
    }

    // Each label spans two lines; on a day boundary only the provider label is shown, while
    // canEdit puts two newlines in its place so the own label keeps its lower position.
    if (data.isFromRemote()) {
      if (data.isDayBoundary(scale)) {
        return new SpannableString(buildModeLabel(scale) + "\n\n");
      } else if (data.canEdit(scale)) {
        return new SpannableString("\n\n" + modeLabel);
      } else {
        return new SpannableString(buildModeLabel(scale) + '\n' + modeLabel);
      }
    }

    return new SpannableString(modeLabel);
  }

  @Override
  public void onDraw(Canvas c) {
    // One Paint is reused for every rectangle, with only its colour changed per segment.
    Paint paint = new Paint();

    if (data != null) {
      float height = c.getHeight();
      for (ModeSegment2 segment : data.getControlTargets()) {
        int color = segment.mode.getColor();
        boolean setAlpha = segment.dimmed;

        // Without a remote the strip fills the middle third; on a 140 px canvas that is about 46.7
        // to 93.3 px.
        float topPos = height / 3;
        float bottomPos = 2 * height / 3;

        // In compare mode the own targets move to the lower row
        if (data.isFromRemote()) {
          color = ThemeColors.adjustColor(color, 1f);

          // On a 140 px canvas the own row spans 80 to 120 px and the provider row 20 to 60 px,
          // leaving a gap between them.
          topPos = 4 * height / 7;
          bottomPos = 6 * height / 7;
        }

        paint.setColor(color);
        c.drawRect(
            segment.start * ChartUtils.getPlotWidth(c),
            topPos,
            segment.end * ChartUtils.getPlotWidth(c),
            bottomPos,
            paint);
      }

      if (data.isFromRemote()) {
        for (ModeSegment2 segment : data.getControlTargetsFromProvider()) {
          paint.setColor(segment.mode.getColor());

          c.drawRect(
              segment.start * ChartUtils.getPlotWidth(c),
              height / 7,
              segment.end * ChartUtils.getPlotWidth(c),
              height * 3 / 7,
              paint);
        }
      }
    }
  }
}

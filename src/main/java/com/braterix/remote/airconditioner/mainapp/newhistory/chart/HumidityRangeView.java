/*
 * Draws indoor and outdoor humidity ranges as bars and formats the high and low values at one
 * horizontal position. formatValue stores the data and scale that onDraw reads, and requests a
 * redraw only on its first call. onDraw derives one shared range from the first bar of each array,
 * draws both bar series against it and adds four rounded Y-axis labels.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.text.SpannableString;
import android.view.View;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryBar;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class HumidityRangeView extends View implements HistoryCard {

  float scale;
  HistoryChartData data;
  boolean invalidated = false;
  int viewId = 0;

  float padding = 0;

  public HumidityRangeView(Context context, int viewId) {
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
    return AmbiUtils.dpToPx(context, 140);
  }

  @Override
  public SpannableString formatValue(float scale, HistoryChartData data) {
    this.data = data;
    this.scale = scale;

    if (!this.invalidated) {
      super.invalidate();
      this.invalidated = true;
    }

    HistoryBar indoor = ChartUtils.getBarAt(data.getIndoorMinMax(), scale);
    HistoryBar outdoor = ChartUtils.getBarAt(data.getOutdoorMinMax(), scale);

    // Stays empty when neither series has a bar at this position.
    String label = "";

    // The indoor block assigns the label and the outdoor block appends to it; each block ends with
    // a blank line.
    if (indoor != null) {
      label = "H" + AmbiUtils.formatPercent(false, indoor.maxHumidity) + "\n";
      label += "L" + AmbiUtils.formatPercent(false, indoor.minHumidity) + "\n";
      label += getResources().getString(R.string.History_IndoorHumidityLabel) + "\n\n";
    }
    if (outdoor != null) {
      label += "H" + AmbiUtils.formatPercent(false, outdoor.maxHumidity) + "\n";
      label += "L" + AmbiUtils.formatPercent(false, outdoor.minHumidity) + "\n";
      label += getResources().getString(R.string.History_OutdoorHumidityLabel) + "\n\n";
    }

    return new SpannableString(label);
  }

  /**
   * Reads the first bar of each array, which carries the highest and lowest of the whole series.
   * At least one array must be non-empty, or indexing element 0 throws.
   */
  public static float maxHumidity(HistoryBar[] indoor, HistoryBar[] outdoor) {
    if (indoor.length == 0) {
      return outdoor[0].highestHumidity;
    }

    if (outdoor.length == 0) {
      return indoor[0].highestHumidity;
    }

    return Math.max(outdoor[0].highestHumidity, indoor[0].highestHumidity);
  }

  /**
   * Mirrors maxHumidity, reading the lowest value from element 0, with the same rule that at least
   * one array must be non-empty.
   */
  public static float minHumidity(HistoryBar[] indoor, HistoryBar[] outdoor) {
    if (indoor.length == 0) {
      return outdoor[0].lowestHumidity;
    }

    if (outdoor.length == 0) {
      return indoor[0].lowestHumidity;
    }

    return Math.min(outdoor[0].lowestHumidity, indoor[0].lowestHumidity);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // This guard is what keeps minHumidity and maxHumidity from indexing two empty arrays.
    if (data != null && (data.getIndoorMinMax().length > 0 || data.getOutdoorMinMax().length > 0)) {
      final float minHumidity = minHumidity(data.getIndoorMinMax(), data.getOutdoorMinMax());
      final float maxHumidity = maxHumidity(data.getIndoorMinMax(), data.getOutdoorMinMax());

      // Example: a max of 78.2 rounds to 78.0 and a min of 35.9 to 36.0; stepY is 14, so the
      // labels read 78, 64, 50 and 36.
      float maxY = Math.round(maxHumidity * 2) / 2f;
      float minY = Math.round(minHumidity * 2) / 2f;
      float stepY = (maxY - minY) / 3;

      final ChartUtils.ValueRange valueRange = new ChartUtils.ValueRange(maxHumidity, minHumidity);

      ChartUtils.drawHorizontalLine(canvas, canvas.getHeight() - 5);

      if (data.getIndoorMinMax().length > 0) {
        ChartUtils.drawBars(
            data,
            valueRange,
            this.scale,
            canvas,
            data.getIndoorMinMax(),
            getContext().getResources().getColor(R.color.white),
            false);
      }

      // Outdoor bars are drawn after indoor ones, so they lie on top wherever the two overlap.
      if (data.getOutdoorMinMax().length > 0) {
        ChartUtils.drawBars(
            data,
            valueRange,
            this.scale,
            canvas,
            data.getOutdoorMinMax(),
            getContext().getResources().getColor(R.color.white_light),
            false);
      }

      ChartUtils.drawYAxisLabel(canvas, valueRange, maxY, false, false);
      ChartUtils.drawYAxisLabel(canvas, valueRange, Math.round((maxY - stepY) * 2) / 2f, false, false);

      ChartUtils.drawYAxisLabel(canvas, valueRange, minY, false, false);
      ChartUtils.drawYAxisLabel(canvas, valueRange, Math.round((minY + stepY) * 2) / 2f, false, false);
    }
  }
}

/*
 * Draws indoor and outdoor temperature ranges as semi-transparent bars and formats the high and
 * low temperatures at one horizontal position. formatValue stores the data and scale that onDraw
 * reads, and requests a redraw only on its first call. onDraw builds one shared range from the
 * first bar of each array, frames the plot with top and bottom lines and draws four grid lines at
 * rounded values.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.View;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryCard;
import com.braterix.remote.airconditioner.mainapp.newhistory.HistoryChartData;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryBar;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class TemperatureRangeView extends View implements HistoryCard {

  float scale;
  HistoryChartData data;
  boolean invalidated = false;
  int viewId = 0;

  float padding = 0;

  public TemperatureRangeView(Context context, int viewId) {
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

    String label = "";

    // Only the readout converts values with toDisplayTemperature; the range, bars and grid lines
    // in onDraw use the stored values.
    if (indoor != null) {
      label =
          "H"
              + AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(indoor.maxTemperature))
              + "\n";
      label +=
          "L"
              + AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(indoor.minTemperature))
              + "\n";
      label += getResources().getString(R.string.History_IndoorTempLabel) + "\n\n";
    }
    // Appends to any indoor block, so the readout lists indoor first and is empty when neither bar
    // exists.
    if (outdoor != null) {
      label += "H" + AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(outdoor.maxTemperature)) + "\n";
      label += "L" + AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(outdoor.minTemperature)) + "\n";
      label += getResources().getString(R.string.History_OutdoorTempLabel) + "\n\n";
    }

    return new SpannableString(label);
  }


  /**
   * Reads the first bar of each array, which carries the highest and lowest of the whole series.
   * At least one array must be non-empty, or indexing element 0 throws.
   */
  public static float maxTemperature(HistoryBar[] indoor, HistoryBar[] outdoor) {
    if (indoor.length == 0) {
      return outdoor[0].highestTemperature;
    }

    if (outdoor.length == 0) {
      return indoor[0].highestTemperature;
    }

    return Math.max(outdoor[0].highestTemperature, indoor[0].highestTemperature);
  }

  /**
   * Mirrors maxTemperature, taking the lowest value from element 0, with the same rule that at
   * least one array must be non-empty.
   */
  public static float minTemperature(HistoryBar[] indoor, HistoryBar[] outdoor) {
    if (indoor.length == 0) {
      return outdoor[0].lowestTemperature;
    }

    if (outdoor.length == 0) {
      return indoor[0].lowestTemperature;
    }

    return Math.min(outdoor[0].lowestTemperature, indoor[0].lowestTemperature);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // This guard is what keeps the min and max helpers from indexing two empty arrays.
    if (data != null && (data.getIndoorMinMax().length > 0 || data.getOutdoorMinMax().length > 0)) {
      final float minTemperature = minTemperature(data.getIndoorMinMax(), data.getOutdoorMinMax());
      final float maxTemperature = maxTemperature(data.getIndoorMinMax(), data.getOutdoorMinMax());

      // Example: 24.74 rounds to 24.5 and 17.3 to 17.5; stepY is 7 / 3 ≈ 2.33, and the inner
      // values round 22.17 to 22.0 and 19.83 to 20.0.
      float maxY = Math.round(maxTemperature * 2) / 2f;
      float minY = Math.round(minTemperature * 2) / 2f;
      float stepY = (maxY - minY) / 3;

      final ChartUtils.ValueRange valueRange = new ChartUtils.ValueRange(maxTemperature, minTemperature);

      // The frame lines lie at the top edge and 5 px above the bottom.
      ChartUtils.drawHorizontalLine(canvas, 0);
      ChartUtils.drawHorizontalLine(canvas, canvas.getHeight() - 5);

      if (data.getIndoorMinMax().length > 0) {
        ChartUtils.drawBars(
            data,
            valueRange,
            this.scale,
            canvas,
            data.getIndoorMinMax(),
            Color.argb(128, 200, 0, 0),
            true);
      }

      // Both colours have alpha 128, and outdoor is drawn second, so overlapping bars blend
      // instead of one hiding the other.
      if (data.getOutdoorMinMax().length > 0) {
        ChartUtils.drawBars(
            data,
            valueRange,
            this.scale,
            canvas,
            data.getOutdoorMinMax(),
            Color.argb(128, 255, 56, 56),
            true);
      }

      // The grid lines fall at the same rounded values that the humidity range view labels with
      // text.
      ChartUtils.drawYAxisLine(canvas, valueRange, maxY);
      ChartUtils.drawYAxisLine(canvas, valueRange, Math.round((maxY - stepY) * 2) / 2f);

      ChartUtils.drawYAxisLine(canvas, valueRange, minY);
      ChartUtils.drawYAxisLine(canvas, valueRange, Math.round((minY + stepY) * 2) / 2f);
    }
  }
}

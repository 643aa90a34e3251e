/*
 * Draws a horizontal scale for each set-point entry, a white marker at each entry's value with its
 * temperature label, and a translucent line at the average of all values in the comfort mode's
 * color. setRange fixes the scale and setValues supplies the rows; onDraw draws nothing until a
 * non-empty list is given. Rows are stacked top to bottom from the last entry to the first.
 */
package com.braterix.remote.airconditioner.mainapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.List;

public class AcSetPointsChart extends View {
    Paint dotPaint;
    Paint labelPaint;
    Paint linePaint;
    int minValue;
    int maxValue;
    int range = 0;
    List<ChartEntry> entries = null;

    public AcSetPointsChart(Context context) {
        super(context);
        initPaints();
    }

    public AcSetPointsChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public AcSetPointsChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    void initPaints() {
        dotPaint = new Paint();
        dotPaint.setColor(0xffffffff);
        labelPaint = new Paint();
        labelPaint.setColor(0xffffffff);
        labelPaint.setTextSize(AmbiUtils.dpToPx(getContext(), 12));
        linePaint = new Paint();
        linePaint.setColor(0xffffffff);
        linePaint.setStrokeWidth(4);
    }

    public void setRange(int minValue, int maxValue) {
        // range is both the number of tick marks drawn per row and the divisor that maps a value
        // to x; setRange(16, 26) gives range 10.
        range = Math.abs(maxValue - minValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public void setValues(List<ChartEntry> entries) {
        this.entries = entries;
    }

    /**
     * Centers the text horizontally on x and puts its baseline one and a half text heights below
     * y, which places the min and max labels under the tick marks.
     */
    void drawLabel(Canvas canvas, String text, float x, float y) {
        Rect textRect = measureText(text);
        canvas.drawText(text, x - textRect.width() / 2, y +
                textRect.height() * 1.5f, labelPaint);
    }

    private Rect measureText(String text) {
        Rect rect = new Rect();
        labelPaint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (entries == null || entries.size() == 0)
            return;
        int textHeight = AmbiUtils.dpToPx(getContext(), 20);
        int w = getWidth();
        // The division is done on integers before widening, so a height of 500 with 3 entries
        // gives rows of 166 px.
        float rowHeight = getHeight() / entries.size();
        linePaint.setColor(0xffffffff);

        float totalValue = 0;

        for (int i = 0; i < entries.size(); i++) {
            labelPaint.setFakeBoldText(false);
            // Only the first row drawn, which holds the last entry, gets a bold label.
            if (i == 0) {
                labelPaint.setFakeBoldText(true);
            }
            ChartEntry entry = entries.get(entries.size()-1-i);

            // Vertical center of row i; with 166 px rows, row 1 centers at 249.
            float rowY = (float) i * rowHeight + rowHeight / 2f;

            for (int j = 0; j < range; j++) {
                // Integer math puts tick j in the middle of its slot: w 300 and range 10 give
                // ticks at 15, 45 and so on up to 285.
                int x = j * w / range + w / range / 2;
                float fx = x;
                float fy1 = rowY + textHeight / 2;
                float fy2 = rowY + textHeight;
                canvas.drawLine(fx, fy1, fx, fy2, dotPaint);

                // The entry name is drawn once per row, starting at the first tick and a text
                // height above the row center.
                if (j == 0)
                    canvas.drawText(entry.label, fx, rowY - textHeight, labelPaint);

                if (j == 0) {
                    float labelx = x + 8;
                    // The min label is nudged 8 px right of the first tick and the max label 8 px
                    // left of the last one, keeping both inside the view.
                    drawLabel(canvas, AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(minValue)), labelx, fy2);
                }
                if (j == range - 1) {
                    float labelx = x - 8;
                    drawLabel(canvas, AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(maxValue)), labelx, fy2);
                }
            }

            totalValue += entry.value;

            // Maps the value onto the full width without the half-slot tick offset: value 22 with
            // minValue 16, range 10 and w 300 gives x 180.
            float x = (entry.value - minValue) * w / range;
            canvas.drawLine(x, rowY, x, rowY + textHeight, linePaint);

            String labelText = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(entry.value));
            Rect textRect = measureText(labelText);
            // The value label is centered on the marker and sits above the row center.
            canvas.drawText(labelText, x - textRect.width() / 2, rowY - textRect.height() / 2, labelPaint);
        }
        // Mean of all entry values, mapped to x the same way as each marker.
        float avgValue = (float) totalValue / entries.size();
        float ax = (avgValue - minValue) * w / range;
        int comfortColor = ControlMode.COMFORT.getColor();
        // Alpha 130 of 255 keeps the average line partly see-through over the white markers.
        int lineColor = Color.argb(130, Color.red(comfortColor), Color.green(comfortColor), Color.blue(comfortColor));
        linePaint.setColor(lineColor);
        // The average line runs from the first row's center down to textHeight below the last
        // row's center, crossing every row.
        canvas.drawLine(ax, rowHeight / 2f, ax, rowHeight / 2f + rowHeight * (entries.size() - 1) + textHeight, linePaint);
    }

    public static class ChartEntry {
        String label;
        float value;

        public ChartEntry(String label, float value) {
            this.label = label;
            this.value = value;
        }
    }
}

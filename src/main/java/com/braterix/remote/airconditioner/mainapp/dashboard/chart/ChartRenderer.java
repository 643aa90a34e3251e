/*
 * Draws a temperature and humidity history chart into an offscreen bitmap that is set as a view's
 * background. The constructor allocates that bitmap through initCanvas only when the view already
 * has a size, and every drawing method returns early while the canvas is null. drawChart clears
 * the bitmap and calls drawSeries, which maps each SamplePoint to x by time and y by value, builds
 * one Path per series, strokes it through drawPathWithGradient and adds min/max labels. In AWAY
 * mode drawTargetLine then adds a threshold line with shading, a ring and value text. recycle
 * frees the bitmaps once the renderer is no longer needed.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.ChartHistory;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.RtlUtil;

public class ChartRenderer {

    Context context;
    View view;
    View parentView;

    Bitmap humidityIcon;
    Bitmap temperatureIcon;
    Bitmap graphBitmap;

    /**
     * Draws into graphBitmap; it stays null when the view had no size at construction, which turns
     * every draw call into a no-op.
     */
    Canvas canvas;
    TextPaint tinyTextPaint;
    TextPaint smallTextPaint;

    Paint clearPaint;
    BitmapDrawable backgroundDrawable;

    /**
     * Pixel heights of two lines of tiny text and one line of small text, measured in the
     * constructor plus 5 pixels of spacing; they set label padding and offsets.
     */
    int tinyTextHeight = 0;
    int smallTextHeight = 0;

    /**
     * Horizontal shift in pixels, half of which is added to chartStartX in drawSeries; for example
     * an offset of 40 on a 1080-pixel canvas moves the chart start from 540 to 560.
     */
    int offset = 0;

    /**
     * initCanvas runs before view and offset are assigned and reads the view passed in directly;
     * text heights are measured with StaticLayouts wrapped at the view width.
     */
    public ChartRenderer(View view, int offset) {

        this.context = view.getContext();
        initCanvas(context, view);

        this.view = view;
        this.offset = offset;

        if (graphBitmap != null) {
            canvas = new Canvas(graphBitmap);
        }

        tinyTextPaint = new TextPaint();
        tinyTextPaint.setAntiAlias(true);
        tinyTextPaint.setTextSize(context.getResources().getDimension(R.dimen.ambi_text_tiny));
        Typeface typeface = ResourcesCompat.getFont(context, R.font.avenirnext_medium);
        tinyTextPaint.setTypeface(typeface);

        // Laying out two lines gives a height that covers a two-line min/max label.
        StaticLayout l = new StaticLayout("a\nb", tinyTextPaint, view.getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        tinyTextHeight = l.getHeight() + 5;

        smallTextPaint = new TextPaint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(context.getResources().getDimension(R.dimen.ambi_text_smaller));
        smallTextPaint.setTypeface(typeface);

        l = new StaticLayout("a", smallTextPaint, view.getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        smallTextHeight = l.getHeight() + 5;

        // The CLEAR transfer mode erases whatever it covers; drawMarkerCircles uses it to cut a
        // transparent disk before stroking the ring.
        clearPaint = new Paint();
        clearPaint.setColor(context.getResources().getColor(android.R.color.transparent));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Frees the bitmap memory; afterwards the icons are null, so drawLabelWithIcon draws nothing.
     */
    public void recycle() {

        if (graphBitmap != null) {
            graphBitmap.recycle();
        }
        graphBitmap = null;
        backgroundDrawable = null;
        if (humidityIcon != null) {
            humidityIcon.recycle();
        }
        if (temperatureIcon != null) {
            temperatureIcon.recycle();
        }
        humidityIcon = null;
        temperatureIcon = null;
    }

    /**
     * Allocates an ARGB_8888 bitmap matching the view's current size and sets it as the view
     * background, so what is drawn on the canvas appears behind the view's content. A view with
     * zero or negative width or height leaves every bitmap null.
     */
    void initCanvas(Context context, View view) {

        Log.e("ambidasbhoard", "INIT CANVAS");
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }

        Log.e("ambidasbhoard", "CANVAS SIZE: " + view.getWidth() + "x" + view.getHeight());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_action_aipattern, opts);
        int desselLayoutHeight = view.getHeight();
        int desselLayoutWidth = view.getWidth();

        humidityIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_dashboard_humidity_white);
        temperatureIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icn_dashboard_temperature_white);

        graphBitmap = Bitmap.createBitmap(
                desselLayoutWidth,
                desselLayoutHeight,
                Bitmap.Config.ARGB_8888
        );
        backgroundDrawable = new BitmapDrawable(AmbiApplication.getInstance().getResources(), graphBitmap);
        view.setBackground(backgroundDrawable);
    }

    /**
     * Treats two samples as neighbours when their gap, in whole minutes truncated by integer
     * division, lies within 8 of 10, that is from 3 to 17 minutes. For example 10 minutes gives 0
     * and passes, while 2 minutes and 18 minutes each give 8 and fail; failing pairs start new
     * path segments in drawSeries.
     */
    boolean isCloseInTime(SamplePoint point1, SamplePoint point2) {

        long minutesDiff = Math.abs(point1.time.getTime() - point2.time.getTime()) / 1000 / 60;
        long idealDiff = 10;
        long maxRelaxation = 8; // minutes before and after (so twice as much)
        long diff = Math.abs(idealDiff - minutesDiff);
        return diff < maxRelaxation;
    }

    /**
     * sourceView is only stored in parentView. The canvas is cleared even when the mode is
     * UNKNOWN, but then nothing is drawn; the target line is drawn only in AWAY mode, on top of
     * the series.
     */
    public void drawChart(
            View sourceView,
            View topMostView, // its vertical center positions the target line
            ChartHistory history,
            ClimateSettings climate,
            boolean hardRefresh
    ) {
        if (canvas == null) {
            return;
        }

        this.parentView = sourceView;
        ControlMode controlMode = climate.getMode();
        // Holding the point list's monitor keeps other code that locks the same list from changing
        // it while drawSeries iterates and indexes it.
        synchronized (history.getPoints()) {
            // A soft refresh draws only when the history is flagged as holding new data. Clearing
            // the flag makes later soft refreshes skip until it is set again.
            if (!hardRefresh && !history.hasNewData()) {
                return;
            }
            history.setNewData(false);

            /* clear the canvas */
            canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);

            if (controlMode != ControlMode.UNKNOWN) {
                drawSeries(history, true, true);
                if (controlMode == ControlMode.AWAY) {
                    drawTargetLine(climate, topMostView);
                }
            }
        }
    }

    /* Render the target line with its shaded area and value label. */

    void drawTargetLine(ClimateSettings climate, View refView) {
        if (canvas == null) {
            return;
        }
        // The away mode picks both the threshold read through getAwayValue and which side of the
        // line gets shaded.
        AwayMode awayMode = climate.getTemperatureType();
        float targetValue = climate.getAwayValue(awayMode);
        int color = context.getResources().getColor(R.color.white);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.graph_line_size));
        // The line sits at refView's vertical centre, raised by half the stroke width. The centre
        // comes from getY in refView's parent coordinates and is used unchanged as a canvas y; for
        // example getY 300, height 120 and stroke 4 give 300 + 60 - 2 = 358.
        int y = (int) ((int) refView.getY() + (refView.getHeight() / 2) - (paint.getStrokeWidth() / 2.0f));

        canvas.drawLine(0, y, canvas.getWidth(), y, paint);
        // Alpha 0x4c out of 0xff, about 30 percent, tints the shaded area; it is set back to 0xff
        // before the ring and label.
        paint.setAlpha(0x4c);

        // A mode whose name contains "upper" shades from the line down to the bottom edge, and
        // other modes shade from the top edge down to the line; the min and max calls clip the
        // rectangle to the canvas.
        if (awayMode.toString().toLowerCase().contains("upper")) {
            Rect r = new Rect(0, y, canvas.getWidth(), Math.min(canvas.getHeight(), y + (int) (canvas.getHeight() * 1.0f)));
            /* area below target line */
            canvas.drawRect(r, paint);
        } else {
            Rect r = new Rect(0, Math.max(0, y - (int) (canvas.getHeight() * 1.0f)), canvas.getWidth(), y);
            /* area above target line */
            canvas.drawRect(r, paint);
        }

        paint.setAlpha(0xff);
        drawMarkerCircles(y, paint);
        drawValueLabel(y, awayMode, targetValue, color);
    }

    /**
     * First fills a 28 dp disk with the clear paint, erasing the line and shading under it, then
     * strokes a ring of the same radius in the target colour, leaving a hollow marker centred
     * horizontally on the line.
     */
    private void drawMarkerCircles(float y, Paint paint) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(canvas.getWidth() / 2, y, AmbiUtils.dpToPx(context, 28), clearPaint);
        canvas.drawCircle(canvas.getWidth() / 2, y, AmbiUtils.dpToPx(context, 28), paint);
    }

    /**
     * Writes the threshold inside the ring and a sentence beside the line. Metric units show no
     * decimals and other units one; HUMIDITY_UPPER is formatted as percent, other modes as degrees
     * converted by toDisplayTemperature.
     */
    void drawValueLabel(int y, AwayMode awayMode, float targetValue, int color) {
        if (canvas == null) {
            return;
        }

        String pattern = "%.1f";
        if (AmbiApplication.getInstance().isMetricUnit()) {
            pattern = "%.0f";
        }
        String valueText = awayMode == AwayMode.HUMIDITY_UPPER ? AmbiUtils.formatPercentWithPattern(false, targetValue, pattern)
                : AmbiUtils.formatDegreesWithPattern(false, AmbiApplication.toDisplayTemperature(targetValue), pattern);

        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTextSize((int) context.getResources().getDimension(R.dimen.ambi_text_normal));
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(0xffffffff);
        valuePaint.setTypeface(Typeface.create(ResourcesCompat.getFont(context, R.font.avenirnext_demibold), Typeface.BOLD));

        Rect bounds = new Rect();
        String s = valueText.toLowerCase();
        valuePaint.getTextBounds(s, 0, s.length(), bounds);

        // Centred horizontally on the canvas, with the baseline half the text-bounds height below
        // y so the glyphs sit vertically centred on the line.
        canvas.drawText(s, (canvas.getWidth() / 2.0f) - (float) bounds.width() / 2.0f, (float) y + (float) bounds.height() * 0.5f, valuePaint);

        smallTextPaint.setColor(color);
        // By default the sentence sits one small-text line height above the line; only
        // TEMPERATURE_LOWER puts it 5 pixels below. Each mode picks its own string resource with
        // the formatted value inserted.
        int smallY = y - smallTextHeight;
        String noStr;
        if (awayMode == AwayMode.TEMPERATURE_LOWER) {
            noStr = context.getResources().getString(R.string.Dashboard_TempAboveLabelText, s);
            smallY = y + 5;
        } else if (awayMode == AwayMode.TEMPERATURE_UPPER) {
            noStr = context.getResources().getString(R.string.Dashboard_TempBelowLabelText, s);
        } else {
            noStr = context.getResources().getString(R.string.Dashboard_HumidityBelowLabelText, s);
        }

        canvas.save();
        StaticLayout sl = new StaticLayout(noStr, smallTextPaint, canvas.getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        // Shifts 16 pixels, to the left when RtlUtil reports a right-to-left layout; save and
        // restore undo the translation so later drawing keeps canvas coordinates.
        int smallMoveX = RtlUtil.isRtl(context) ? -16 : 16;
        canvas.translate(smallMoveX, smallY);
        sl.draw(canvas);
        canvas.restore();
    }

    /* Draw the two separate series' for temperature & humidity */

    void drawSeries(ChartHistory history, boolean renderTemperature, boolean renderHumidity) {

        // A null or empty history draws nothing. Both series share one x per sample; each value
        // maps to y on a fixed scale, then padding moves the temperature line near the top and the
        // humidity line below it.
        if (history == null || history.getPoints().size() == 0) {
            return;
        }
        if (canvas == null) {
            return;
        }

        Point temperaturePoint = new Point(), humidityPoint = new Point();
        Path temperaturePath = new Path(), humidityPath = new Path();
        temperaturePath.setFillType(Path.FillType.WINDING);
        humidityPath.setFillType(Path.FillType.WINDING);
        // Time span of the history; each sample's x is its fraction of this span.
        long t0 = history.getStartDate().getTime(),
                t1 = history.getEndDate().getTime(), td = t1 - t0;

        // Pixels per full value range: the canvas height, doubled when min minus max is at most 2.
        // With height 800 and the doubled scale, the 80-degree temperature span covers 1600
        // pixels, 20 pixels per degree.
        float humidityRange = canvas.getHeight();
        if ((history.getMinHumidity() - history.getMaxHumidity()) <= 2.0) {
            /* narrow spread: double the vertical scale */
            humidityRange *= 2;
        }

        float temperatureRange = canvas.getHeight();
        if ((history.getMinTemperature() - history.getMaxTemperature()) <= 2.0) {
            /* narrow spread: double the vertical scale */
            temperatureRange *= 2;
        }

        // Holds RtlUtil.isRtl; when it is true, points and labels are shifted right by
        // chartStartX.
        boolean ltr = RtlUtil.isRtl(context);

        float temperatureTopPadding = 0;
        float temperatureBottomPadding = tinyTextHeight * 3; // space for label
        float humidityTopPadding = 0.0f;
        float humidityExtraSpace = (tinyTextHeight * 1.5f);

        // Padding is computed only for minimums of -30 or above; otherwise the defaults stay, 0 at
        // the top and three tiny text heights at the bottom.
        if (history.getMinTemperature() >= -30.0) {

            /* temperatures map onto a span of 80 degrees starting at -30;
               the offsets leave room for the labels
             */
            temperatureTopPadding = (1.0f - (float) (history.getMinTemperature() - -30.0) /
                    80.0F) * temperatureRange -
                    (tinyTextHeight * 3) - canvas.getHeight() / 16;

            // In this branch the top padding puts the minimum temperature at y = 3 *
            // tinyTextHeight + height / 16; for example tinyTextHeight 40 and height 800 give 170.
            // The bottom padding becomes the y of the maximum temperature, which offsets the
            // humidity series.
            temperatureBottomPadding = (1.0f - (float) (history.getMaxTemperature() - -30.0) /
                    80.0F) * temperatureRange - temperatureTopPadding;
        }

        if (history.getMinHumidity() >= 0.0) {
            // Equals the unpadded y of the minimum humidity, so the humidity formula puts the
            // minimum humidity at temperatureBottomPadding + humidityExtraSpace, 1.5 tiny text
            // heights below the maximum temperature's y.
            humidityTopPadding = (1.0f - (float) (history.getMinHumidity() - 0.0) /
                    100.0F) * humidityRange;
        }

        // Canvas midpoint plus half the offset; the series spans width / 2.4 pixels, starting 16
        // pixels in.
        int chartStartX = canvas.getWidth() / 2 + (offset / 2);
        int labelX;

        if (ltr) {
            labelX = chartStartX + 16;
        } else {
            labelX = 16;
        }

        // Positions of the first samples at the extreme values, with -1 meaning none found yet.
        // For temperature the minimum is stored in maxTemperatureX and minTemperatureY, and the
        // maximum in minTemperatureX and maxTemperatureY.
        float maxTemperatureX = -1, maxTemperatureY = -1,
                minTemperatureX = -1, minTemperatureY = -1;

        // Set to 1 when the previous sample lacked a temperature, so the next present value starts
        // a new subpath with moveTo instead of joining with lineTo.
        int missedTemperaturePerviousPoint = 0;

        float maxHumidityX = -1, maxHumidityY = -1,
                minHumidityX = -1, minHumidityY = -1;

        int missedHumidityPreviousPoint = 0;

        int i = 0;

        for (SamplePoint point : history.getPoints()) {

            // For example, on a 1080-pixel canvas a sample halfway through the span gets 0.5 *
            // 1080 / 2.4 + 16 = 241, or 781 after adding a chartStartX of 540.
            float temperatureDisplayY = 0,
                    temperatureDisplayX = (((float) (point.time.getTime() - t0) / td) * canvas.getWidth() / 2.4f) + 16;
            int missedTemperaturePoint = 0;

            if (ltr) {
                temperatureDisplayX += (float) chartStartX;
            }

            // -273.0 is SamplePoint's default and marks a missing reading; such a sample adds no
            // point and only sets the missed flag.
            if (point.temperature != -273.0) {
                // With scale 1600 and top padding 470, 20 degrees gives (1 - 50/80) * 1600 - 470 =
                // 130; higher values get smaller y and sit higher.
                temperatureDisplayY = (1.0f - (float) (point.temperature - -30.0) /
                        80.0F) * temperatureRange - temperatureTopPadding;
                temperaturePoint.set((int) temperatureDisplayX, (int) temperatureDisplayY);
            } else {
                missedTemperaturePoint = 1;
            }

            float humidityDisplayY = 0;
            int missedHumidityPoint = 0;
            if (point.humidity != -273.0) {
                humidityDisplayY =
                        ((1.0f - (float) (point.humidity - 0.0) /
                                100.0F) * humidityRange + temperatureBottomPadding)
                                - humidityTopPadding + humidityExtraSpace;

                // Humidity reuses the temperature x of the same sample.
                humidityPoint.set((int) temperatureDisplayX, (int) humidityDisplayY);
            } else {
                missedHumidityPoint = 1;
            }

            // Joins the previous sample only when the two are close in time; a present value that
            // follows a missing one starts a new subpath.
            if (i > 0 && isCloseInTime(point, history.getPoints().get(i - 1))) {
                if (missedTemperaturePoint == 0) {
                    if (missedTemperaturePerviousPoint != 0) {
                        temperaturePath.moveTo(temperatureDisplayX, temperatureDisplayY);
                    } else {
                        temperaturePath.lineTo(temperatureDisplayX, temperatureDisplayY);
                    }
                    missedTemperaturePerviousPoint = 0;
                } else {
                    missedTemperaturePerviousPoint = 1;
                }

                if (missedHumidityPoint == 0) {
                    if (missedHumidityPreviousPoint != 0) {
                        humidityPath.moveTo(temperatureDisplayX, humidityDisplayY);
                    } else {
                        humidityPath.lineTo(temperatureDisplayX, humidityDisplayY);
                    }
                    missedHumidityPreviousPoint = 0;
                } else {
                    missedHumidityPreviousPoint = 1;
                }
            } else {
                /* first point or a gap in time: start new segments */
                temperaturePath.moveTo(temperatureDisplayX, temperatureDisplayY);
                // Both paths move here even when the current reading is missing; the missed flags
                // record which series lack a value at this sample.
                humidityPath.moveTo(temperatureDisplayX, humidityDisplayY);
                if (missedHumidityPoint == 0) {
                    missedTemperaturePerviousPoint = missedTemperaturePoint;
                    missedHumidityPreviousPoint = 0;
                } else {
                    missedTemperaturePerviousPoint = missedTemperaturePoint;
                    missedHumidityPreviousPoint = 1;
                }
            }

            // Compared by exact equality with the history's extremes; the else-if makes a sample
            // equal to both minimum and maximum count only as the minimum. Only the first match
            // gets a dot and stored coordinates.
            if (point.temperature == history.getMinTemperature()) {
                if (maxTemperatureX == -1 && minTemperatureY == -1) {
                    /* first point at this extreme gets a dot */
                    addPointDot(temperaturePath, temperatureDisplayX, temperatureDisplayY);
                    maxTemperatureX = temperatureDisplayX;
                    minTemperatureY = temperatureDisplayY;
                }
            } else if (point.temperature == history.getMaxTemperature()) {
                if (minTemperatureX == -1 && maxTemperatureY == -1) {
                    /* first point at this extreme gets a dot */
                    addPointDot(temperaturePath, temperatureDisplayX, temperatureDisplayY);
                    maxTemperatureY = temperatureDisplayY;
                    minTemperatureX = temperatureDisplayX;
                }
            }

            if (point.humidity == history.getMinHumidity()) {
                if (minHumidityX == -1 && minHumidityY == -1) {
                    addPointDot(humidityPath, temperatureDisplayX, humidityDisplayY);
                    minHumidityX = temperatureDisplayX;
                    minHumidityY = humidityDisplayY;
                }
            } else if (point.humidity == history.getMaxHumidity()) {
                if (maxHumidityX == -1 && maxHumidityY == -1) {
                    addPointDot(humidityPath, temperatureDisplayX, humidityDisplayY);
                    maxHumidityX = temperatureDisplayX;
                    maxHumidityY = humidityDisplayY;
                }
            }
            ++i;
        }

        // Carries drawPathWithGradient's result into the humidity call.
        Rect nextRect = null;

        if (renderTemperature) {
            // maxTextValue collects one marker glyph per found extreme and minTextValue the
            // matching formatted values, minimum row first and maximum row second, so the two
            // strings line up row by row in drawLabelWithIcon.
            String maxTextValue = "", minTextValue = "";
            if (maxTemperatureX > -1 && minTemperatureY > -1) {
                maxTextValue = "\u028C ";
                minTextValue = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(history.getMinTemperature()));
            }

            if (minTemperatureX > -1 && maxTemperatureY > -1) {
                maxTextValue += "\n";
                minTextValue += "\n";
                maxTextValue += "v ";
                minTextValue += AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(history.getMaxTemperature()));
            }

            // temperaturePoint holds the last sample that had a temperature, which anchors the
            // fade.
            nextRect = drawPathWithGradient(temperaturePoint,
                    temperaturePath,
                    context.getResources().getColor(R.color.white),
                    minTextValue,
                    temperatureIcon,
                    nextRect
            );

            // The label goes one tiny text height above the minimum's y at labelX; when neither
            // extreme was found both strings stay empty and nothing is drawn.
            drawLabelWithIcon(maxTextValue, minTextValue, temperatureIcon,
                    context.getResources().getColor(R.color.white), labelX, ((int) minTemperatureY) - tinyTextHeight);
        }
        if (renderHumidity) {
            String maxTextValue = "", minTextValue = "";

            if (minHumidityX > -1 && minHumidityY > -1) {
                maxTextValue = "\u028C ";
                minTextValue = AmbiUtils.formatPercent(false, history.getMinHumidity());
            }

            if (maxHumidityX > -1 && maxHumidityY > -1) {
                maxTextValue += "\n";
                minTextValue += "\n";
                maxTextValue += "v ";
                minTextValue += AmbiUtils.formatPercent(false, history.getMaxHumidity());
            }

            // Humidity is stroked after temperature, so it is drawn over it where they cross.
            drawPathWithGradient(humidityPoint, humidityPath,
                    context.getResources().getColor(R.color.ambi_graph_humidity), minTextValue, humidityIcon, nextRect);

            drawLabelWithIcon(maxTextValue, minTextValue, humidityIcon,
                    context.getResources().getColor(R.color.ambi_graph_humidity), labelX, ((int) minHumidityY) - tinyTextHeight);
        }
    }

    // Strokes the path, fading out towards the last drawn point; always returns null.

    Rect drawPathWithGradient(Point dotPoint,
                              Path currentPath, int textRgb, String minTextValue, Bitmap textIcon, Rect nextRect) {

        if (canvas == null) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.graph_line_size));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(textRgb);

        // The gradient runs from full colour 10 dp left of dotPoint's x to fully transparent at
        // that x, and CLAMP keeps everything right of it transparent. For example x 781 with 10 dp
        // at 30 px fades the stroke between 751 and 781.
        if (dotPoint != null) {
            int stretch = AmbiUtils.dpToPx(context, 10.0f);
            int dotPointX = dotPoint.x;

            int emptyRgb = Color.argb(0, Color.red(textRgb), Color.green(textRgb), Color.blue(textRgb));
            paint.setShader(new LinearGradient(dotPointX - stretch, 0, dotPointX, 0,
                    textRgb, emptyRgb, Shader.TileMode.CLAMP));
        }
        // Rounds every corner of the path with a 50-pixel radius, smoothing the sample-to-sample
        // polyline.
        paint.setPathEffect(new CornerPathEffect(50));

        canvas.drawPath(currentPath, paint);
        return null;
    }

    /**
     * Adds a circle with a radius equal to the line width to the series path, so it is stroked
     * along with the line; points with a negative coordinate, such as one above the canvas, are
     * skipped.
     */
    private void addPointDot(Path currentPath, float x, float y) {
        if (x >= 0 && y >= 0) {
            /* add point dot */
            currentPath.addCircle(x, y, context.getResources().getDimension(R.dimen.graph_line_size), Path.Direction.CW);
        }
    }

    /**
     * Draws the icon at the given position, then a column of marker glyphs and the values next to
     * it; text holds the glyphs and minmaxText the values, row by row.
     */
    private void drawLabelWithIcon(String text, String minmaxText, Bitmap icon, int textColor,
                                   int xPosition, int yPosition) {
        if (canvas == null) {
            return;
        }
        if (minmaxText.isEmpty() || icon == null) {
            return;
        }
        canvas.drawBitmap(icon, xPosition, yPosition, new Paint());

        canvas.save();
        tinyTextPaint.setColor(textColor);
        // The glyph column is drawn at double horizontal scale and wrapped at the width of one
        // scaled glyph plus a space, so each glyph stays on its own line; the scale is reset
        // before the values are measured.
        tinyTextPaint.setTextScaleX(2.0f);
        int textWidth = (int) tinyTextPaint.measureText("\u028C ");
        StaticLayout sl = new StaticLayout(text, tinyTextPaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        // Text starts 8 pixels right of the icon; the translations add up and are undone by
        // restore.
        canvas.translate(xPosition + icon.getWidth() + 8, yPosition);
        sl.draw(canvas);
        tinyTextPaint.setTextScaleX(1.0f);

        int textValueWidth = (int) tinyTextPaint.measureText(minmaxText);
        StaticLayout minmaxSl = new StaticLayout(minmaxText, tinyTextPaint, textValueWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.translate(textWidth, 0);
        minmaxSl.draw(canvas);
        canvas.restore();
    }
}

/*
 * Static helpers for the app's screens: date and time-zone arithmetic, formatting of temperatures,
 * percentages and chart labels, dp-to-pixel conversion, expand and collapse height animations, a
 * RenderScript blur, lookup of the newest photo in MediaStore, connectivity checks and lenient
 * number parsing. Most methods stand alone, but several chain together. The degree and percent
 * formatters funnel into pattern-based methods. The chart-label formatters choose a conversion
 * with isAllBelowTen and isLastAboveFifty, or with isLowTemperature and isHighTemperature. Both
 * view animations take their duration from getDensity. The temperature conversions themselves are
 * delegated to AmbiApplication.
 */
package com.braterix.remote.airconditioner.mainapp.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AmbiUtils {
    static int value;

    /**
     * Demo ids get one fixed drawable. Other ids are spread over the application's list by hash,
     * so an id keeps the same background while that list is unchanged. A null id uses hash 0, the
     * first entry. Example: hash -7 with five drawables gives 7 % 5 = 2, the third one.
     */
    public static int getBackgroundResource(String roomDevice) {
        if (DemoUtils.isDemoId(roomDevice)) {
            return R.drawable.bg_dark_mistyblue;
        }
        int hashCode = roomDevice == null ? 0 : roomDevice.hashCode();
        int[] backgroundResourceIds = AmbiApplication.getInstance().getBackgroundResourceIds();
        return backgroundResourceIds[Math.abs(hashCode) % backgroundResourceIds.length];
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Moves to the Sunday of the week containing date, at midnight. Which Sunday that is follows
     * Calendar's first day of week for the default locale, so where weeks start on Monday the
     * result lies after date.
     */
    public static Date startOfWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Uppercases only the first character, using the default locale, and leaves the rest
     * untouched. An empty string comes back as is; a null string throws.
     */
    public static String capitalize(String string) {
        if (string.isEmpty()) {
            return string;
        } else if (string.length() == 1) {
            return string.toUpperCase();
        }
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    public static String formatTimestampUtc(long timestamp) {
        return formatTime(timestamp, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));
    }

    /**
     * A new formatter is built per call, with English month and day names, so the output does not
     * follow the device language. An invalid pattern or any other failure yields an empty string
     * instead of an exception.
     */
    public static String formatTime(long timestamp, String format, TimeZone timeZone) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
            dateFormat.setTimeZone(timeZone);
            return dateFormat.format(new Date(timestamp));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Rounds to the nearest whole pixel: 16 dp at density 2.625 is 42 px, and 10 dp at 1.5 is 15
     * px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * getDensity(context));
    }

    /**
     * On API 17 and up the density comes from the real metrics of the default display; older
     * versions read it from the resources' display metrics.
     */
    public static float getDensity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getRealMetrics(dm);
            return dm.density;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * String.format uses the default locale, so the decimal separator can be a comma. The prefix
     * is one space when space is true.
     */
    public static String formatDegreesWithPattern(boolean space, double degrees, String pattern) {
        String prefix = space ? " " : "";
        return prefix + String.format(pattern, degrees) + "\u00B0";
    }

    public static String formatDegrees(boolean space, double degrees) {
        return formatDegreesWithPattern(space, degrees, "%.1f");
    }

    public static String formatDegreesConverted(boolean space, double storedTemp, boolean metric) {
        return formatDegreesFull(space, storedTemp, metric, false, "%.1f");
    }

    /**
     * When metric is true the value goes through AmbiApplication.toDisplayTemperature. With
     * isStoredTemp it is also rounded to a whole number before the pattern applies, so "%.1f"
     * prints 22.0 for a converted 21.6. When metric is false, storedTemp is printed as given.
     */
    public static String formatDegreesFull(boolean space, double storedTemp, boolean metric, boolean isStoredTemp, String pattern) {
        double temp;
        if (metric) {
            if (isStoredTemp) {
                temp = (int) Math.round(AmbiApplication.toDisplayTemperature(storedTemp));
            } else {
                temp = AmbiApplication.toDisplayTemperature(storedTemp);
            }
        } else {
            temp = storedTemp;
        }

        String prefix = space ? " " : "";

        return prefix + String.format(pattern, temp) + "\u00B0";
    }

    public static String formatPercentWithPattern(boolean space, double pct, String pattern) {
        String prefix = space ? " " : "";
        return prefix + String.format(pattern, pct) + "%";
    }

    public static String formatPercent(boolean space, double pct) {
        return formatPercentWithPattern(space, pct, "%.1f");
    }

    public static String formatOneDecimal(double value) {
        return String.format("%.1f", value);
    }

    /**
     * Milliseconds from UTC for the default zone at this moment, including any daylight saving now
     * in effect.
     */
    public static int getTimeZoneOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        Date date = new Date();
        return timeZone.getOffset(date.getTime());
    }


    /**
     * Starts from the zone's offset at this moment, not at date. It then adds the one-hour
     * correction from getDaylightSavingOffset when date and now differ in daylight saving. A null
     * or empty id uses the default zone; an unknown id yields GMT through TimeZone.getTimeZone.
     * Example: a zone at +2 h in summer, queried for a winter date, returns 7200000 - 3600000 =
     * 3600000.
     */
    public static int getTimeZoneOffsetFor(String timezone, Date date) {
        TimeZone timeZone = TimeZone.getDefault();
        if (timezone != null && timezone.length() > 0) {
            timeZone = TimeZone.getTimeZone(timezone);
        }
        Date currentDate = new Date();
        int offset = timeZone.getOffset(currentDate.getTime());
        int dstOffset = getDaylightSavingOffset(timeZone, date);
        return offset + dstOffset;
    }

    /**
     * Returns -3600000 when now is in daylight time but aDate is not, and +3600000 in the reverse
     * case. Returns 0 when both match or the zone has no daylight time. The shift is always a flat
     * hour.
     */
    public static int getDaylightSavingOffset(TimeZone timeZone, Date aDate) {
        int dstOffset = 0;
        if (timeZone.useDaylightTime()) {
            boolean inDaylightTime = timeZone.inDaylightTime(aDate);
            boolean currentDaylightTime = timeZone.inDaylightTime(new Date());
            if (!inDaylightTime && currentDaylightTime) {
                dstOffset = -3600000;
            } else if (inDaylightTime && !currentDaylightTime) {
                dstOffset = 3600000;
            }
        }
        return dstOffset;
    }

    /**
     * Takes the locale's short date pattern and strips the year field together with the separators
     * around it. For example, M/d/yy becomes M/d and dd.MM.yy becomes dd.MM. The cast relies on
     * getDateInstance returning a SimpleDateFormat.
     */
    public static DateFormat getShortDateFormat() {
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT);
        format.applyPattern(format.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*",""));
        return format;
    }

    public static String formatShortDate(Date date) {
        DateFormat dateFormat = getShortDateFormat();
        return dateFormat.format(date);
    }

    /**
     * Doubles, rounds and halves, giving the nearest multiple of 0.5. For example, 2.3 becomes
     * 4.6, then 5, then 2.5; 2.2 becomes 4.4, then 4, then 2.0; an exact quarter such as 2.25 goes
     * up to 2.5.
     */
    public static double roundToHalf(double d) {
        return (float) Math.round(d * 2) / 2;
    }

    /**
     * XORs character i into slot i % 4, then maps each slot onto a to z with % 26. Example: for
     * abcde, slot 0 is 'a' ^ 'e' = 4, giving e, and slots 1 to 3 give u, v and w, so the result is
     * euvw. A null id throws.
     */
    public static String hashToLetters(String thermostatId) {
        char[] result = new char[4];
        for (int i = 0; i < thermostatId.length(); i++) {
            result[i % result.length] ^= thermostatId.charAt(i); // xor
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = (char) (result[i] % 26 + (int) 'a');
        }
        return new String(result);
    }


    /**
     * Returns null when storage read permission is missing, when the query gives no cursor or no
     * rows, or when the newest image's path no longer exists. Rows are sorted by DATE_TAKEN
     * descending and only the first is examined. Index 1 is the DATA column of the projection, so
     * reordering the projection changes what is read. Once a cursor exists it is closed on every
     * path.
     */
    public static File getLatestPhotoFile(Context context) {
        if (!LocationUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return null;
        }

        String[] mediaStoreImagesMediaColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreImagesMediaColumns, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) {
            return null;
        }

        if (cursor.moveToFirst()) {
            String imageLocation = cursor.getString(1);
            File imageFile = new File(imageLocation);
            if (imageFile.exists()) {
                cursor.close();
                return imageFile;
            }
        }
        cursor.close();
        return null;
    }

    /**
     * Appends a full-size black layer with the given alpha (0 to 255) as the last child, so it
     * draws over the existing children. Each call adds another layer and darkens further.
     */
    public static void addDimOverlay(ViewGroup roomImage, int alpha) {
        FrameLayout overlay = new FrameLayout(roomImage.getContext());
        overlay.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        roomImage.addView(overlay);
    }

    public static void expandView(final View view) {
        expandViewWithScroll(view, null, false);
    }

    /**
     * Measures the wrap-content height, shrinks the view to 1 px, makes it visible and animates
     * the height back up. The duration is the height in dp, taken as milliseconds: 300 px at
     * density 2 takes 150 ms. When scroll is true and a list is given, the list scrolls by the
     * expanded height over 500 ms after the animation ends.
     */
    public static void expandViewWithScroll(final View view, final ListView scrollList, boolean scroll) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int v = view.getMeasuredHeight();
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height returns to WRAP_CONTENT instead of the fixed
                // measured value, so the view can still follow later changes in its content.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (v * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim.setDuration((int) (view.getMeasuredHeight() / AmbiUtils.getDensity(view.getContext())));

        if (scrollList != null && scroll) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting runs the scroll from the list's message queue, after the animation
                    // callback returns, not inside it.
                    scrollList.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ambiscroll", "expand onAnimationEnd: " + view.getMeasuredHeight());
                            scrollList.smoothScrollBy(view.getMeasuredHeight(), 500);
                        }
                    });

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        view.startAnimation(anim);
    }

    /**
     * Shrinks the view from its current measured height towards zero, then sets it GONE on the
     * final frame. The height parameter keeps its last interpolated value; expandViewWithScroll
     * resets it before the next expansion. The duration follows the same height-in-dp rule.
     */
    public static void collapseView(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        anim.setDuration((int) (initialHeight / AmbiUtils.getDensity(view.getContext())));
        view.startAnimation(anim);
    }

    /**
     * Runs the blur intrinsic into a new ARGB_8888 bitmap, then lays a black wash of alpha 0x20
     * (32 of 255) over it. On success the input bitmap is recycled, so callers must use only the
     * returned one. On any exception, such as a radius outside the intrinsic's accepted range, the
     * partial output is recycled and the input is returned intact. The RenderScript context is
     * destroyed in every case, and below API 17 the input comes back unchanged.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return bitmap;
        }
        RenderScript rs = null;
        Bitmap output = null;
        try {
            rs = RenderScript.create(context);
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Allocation input = Allocation.createFromBitmap(rs, bitmap);
            Allocation out = Allocation.createFromBitmap(rs, output);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blur.setInput(input);
            blur.setRadius(radius);
            blur.forEach(out);
            out.copyTo(output);

            // darken blurred background
            Paint darkPaint = new Paint();
            darkPaint.setColor(Color.argb(0x20, 0, 0, 0));
            Canvas canvas = new Canvas(output);
            canvas.drawRect(0, 0, output.getWidth(), output.getHeight(), darkPaint);

            bitmap.recycle();
            return output;
        } catch (Exception ex) {
            if (output != null) {
                output.recycle();
            }
            return bitmap;
        } finally {
            if (rs != null) {
                rs.destroy();
            }
        }

    }

    /**
     * True only when the array is non-empty and every label parses as a double whose truncated
     * value is below 10. For example, 9.9 truncates to 9, and negative labels also pass. Any
     * unparsable label or an empty array gives false.
     */
    public static boolean isAllBelowTen(String[] axisLabels) {
        int valueList[] = new int[axisLabels.length];
        if (valueList.length > 0) {
            for (int i = 0; i < axisLabels.length; i++) {
                double thisTemperature = 0;
                try {
                    thisTemperature = Double.parseDouble(axisLabels[i]);
                    valueList[i] = (int) thisTemperature;
                } catch (NumberFormatException e) {
                    return false;
                }

                if (valueList[i] >= 10) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks only the last label, which must parse as an integer. 72 gives true; 50, a decimal
     * such as 72.5, and an empty array give false.
     */
    public static boolean isLastAboveFifty(String[] axisLabels) {
        int valueList[] = new int[axisLabels.length];
        if (valueList.length > 0) {
            try {
                valueList[valueList.length - 1] = Integer.parseInt(axisLabels[valueList.length - 1]);
            } catch (NumberFormatException e) {
                return false;
            }

            if (valueList[valueList.length - 1] > 50) {
                return true;
            }

        }
        return false;

    }


    public static String formatValues(List<String> axisLabels, String val, Boolean isDouble, boolean withDegrees) {
        return formatValueList(axisLabels.toArray(new String[axisLabels.size()]), val, isDouble, withDegrees);
    }

    /**
     * When every axis label is below ten, val is returned untouched, with a trailing space instead
     * of a degree sign. Otherwise val goes through toStoredTemperature if the last label exceeds
     * 50, else through toDisplayTemperature. It is then printed with one decimal or truncated to
     * an int, depending on isDouble. A val that is not an integer string is returned as given,
     * with no degree sign. A null isDouble throws when unboxed.
     */
    public static String formatValueList(String[] axisLabels, String val, Boolean isDouble, boolean withDegrees) {
        if (isAllBelowTen(axisLabels)) {
            return val + (withDegrees ? " " : "");
        }

        String degree = withDegrees ? "\u00B0" : "";

        try {
            if (isDouble) {
                if (isLastAboveFifty(axisLabels)) {
                    val = String.format("%.1f", AmbiApplication.toStoredTemperature(Integer.parseInt(val))) + degree;
                } else {
                    val = String.format("%.1f", AmbiApplication.toDisplayTemperature(Integer.parseInt(val))) + degree;
                }
            } else {
                if (isLastAboveFifty(axisLabels)) {
                    val = String.valueOf((int) AmbiApplication.toStoredTemperature(Integer.parseInt(val))) + degree;
                } else {
                    val = String.valueOf((int) AmbiApplication.toDisplayTemperature(Integer.parseInt(val))) + degree;
                }
            }
        } catch (NumberFormatException ignore) {
        }
        return val;
    }

    /**
     * Decides from val itself, through isLowTemperature and isHighTemperature, instead of from a
     * list of axis labels.
     */
    public static String formatDecimalOrInt(double val, Boolean isDouble, boolean withDegrees) {
        String degree = withDegrees ? "\u00B0" : "";

        // Values below 10 skip conversion and show a space instead of a degree sign. With
        // isDouble, a fractional value keeps one decimal (5.5) while a whole one drops it (5.0
        // prints 5).
        if (isLowTemperature(val)) {
            degree = withDegrees ? " " : "";
            if (isDouble && val % 1 != 0) {
                return String.format("%.1f", val) + degree;
            } else {
                return String.valueOf((int) val) + degree;
            }
        }

        try {
            if (isDouble) {
                // Above 50 the value goes through toStoredTemperature, from 10 to 50 through
                // toDisplayTemperature. A whole result prints without decimals.
                val = isHighTemperature(val) ? AmbiApplication.toStoredTemperature(val) : AmbiApplication.toDisplayTemperature(val);
                if (val % 1 != 0) {
                    return String.format("%.1f", val) + degree;
                } else {
                    return String.valueOf((int) val) + degree;
                }

            } else {
                val = isHighTemperature(val) ? AmbiApplication.toStoredTemperature(val) : AmbiApplication.toDisplayTemperature(val);
                return String.valueOf((int) val) + degree;
            }
        } catch (NumberFormatException ignore) {
        }
        return String.valueOf(val);
    }

    /**
     * Percentages are truncated, not rounded: 45.9 prints 45%. For temperatures,
     * formatDegreesFull's metric parameter receives the negation of isMetricUnit(), so conversion
     * and rounding happen only when isMetricUnit() returns false.
     */
    public static String formatWithUnit(double val, boolean isPercentage, String format) {
        if (isPercentage) {
            return (int) val + "%";
        }
        boolean fahrenheit = !AmbiApplication.getInstance().isMetricUnit();
        return formatDegreesFull(false, val, fahrenheit, true, format);
    }

    /**
     * Returns true as soon as a mobile, Ethernet or Wi-Fi network reports CONNECTED. Types with no
     * info are skipped, and any exception raised while querying makes the method return false.
     */
    public static boolean isNetworkConnected(Context context) {
        int types[] = new int[]{
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_ETHERNET,
                ConnectivityManager.TYPE_WIFI
        };
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int type : types) {
                NetworkInfo netInfo = connectMgr.getNetworkInfo(type);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    /**
     * Parses in the default time zone and locale. The text must start with the pattern;
     * DateFormat.parse ignores anything after the seconds, such as fractions or an offset. On
     * failure it prints the stack trace and returns null.
     */
    public static java.util.Date parseIsoDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        java.util.Date result = null;
        try {
            result = format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same contract as parseIsoDate with a pattern from the caller. An invalid pattern throws from
     * the constructor, before the try block.
     */
    public static Date parseDate(String date, String dateFormat) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        Date result = null;
        try {
            result = format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Formats with the default locale. Any failure while formatting yields an empty string, but an
     * invalid pattern throws from the constructor.
     */
    public static String formatDate(Date date, String dateFormat) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        try {
            return format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the two-argument form on API 24 and up and the one-argument form below that.
     */
    @SuppressWarnings("deprecation")
    private static Spanned toSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Detects HTML only by a case-insensitive search for font color=, <b> or <br>. Text using only
     * other tags, such as <i>, is shown literally. A null string throws.
     */
    public static void setHtmlOrText(TextView view, String styledText) {
        String temp = styledText.toLowerCase();
        if (temp.contains("font color=") || temp.contains("<b>") || temp.contains("<br>")) {
            view.setText(toSpanned(styledText));
        } else {
            view.setText(styledText);
        }
    }

    /**
     * Tries the locale-independent Double.parseDouble first; a null string returns 0. On a format
     * error it retries with the default locale's number format and accepts the result only if the
     * whole string was consumed. Under a comma-decimal locale, 3,5 gives 3.5, while 3,5x stops at
     * index 3 of 4 and throws NumberFormatException.
     */
    public static double parseDoubleSafe(String string) throws NumberFormatException {
        try {
            return Double.parseDouble(string);
        } catch (NullPointerException ignore) {
            return 0;
        } catch (NumberFormatException e) {
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);
            Number number = format.parse(string, pos);
            if (number == null || pos.getIndex() != string.length()) {
                Log.e("ambiutils", "Invalid double input: " + string + " , " + pos.getIndex());
                throw new NumberFormatException("Invalid double input");
            }
            return number.doubleValue();
        }
    }

    /**
     * Same two-step parse as parseDoubleSafe, but input the locale format cannot fully read is
     * logged and returns 0 instead of throwing. A result of 0 can therefore also mean a failed
     * parse.
     */
    public static float parseFloatSafe(String string) {
        try {
            return Float.parseFloat(string);
        } catch (NullPointerException ignore) {
            return 0;
        } catch (NumberFormatException e) {
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            ParsePosition pos = new ParsePosition(0);
            Number number = format.parse(string, pos);
            if (number == null || pos.getIndex() != string.length()) {
                Log.e("ambiutils", "Invalid float input: " + string + " , " + pos.getIndex());
                return 0;
            }
            return number.floatValue();
        }
    }

    /**
     * Longer than three characters: keeps the first three and appends three dots, so abcd becomes
     * abc.... Shorter strings and null are returned unchanged.
     */
    public static String truncateWithEllipsis(String s) {
        if (s != null && s.length() > 3) {
            return s.substring(0, 3) + "...";
        }
        return s;
    }

    /**
     * Inverse of celsiusToFahrenheit; 212 gives approximately 100.
     */
    public static double fahrenheitToCelsius(double f) {
        return (f - 32) / 1.8f;
    }

    public static double celsiusToFahrenheit(double c) {
        return c * 1.8f + 32;
    }

    /**
     * Both thresholds are exclusive: 10 is not low and 50 is not high, so values from 10 to 50
     * take the display conversion in formatDecimalOrInt.
     */
    public static boolean isLowTemperature(double val) {
        return val < 10;
    }

    public static boolean isHighTemperature(double val) {
        return val > 50;
    }
}

package com.braterix.remote.airconditioner.mainapp.util;

import android.content.Context;
import android.support.v4.text.TextUtilsCompat;
import android.view.View;

import java.util.Locale;

/**
 * Tells whether text is laid out right to left, from a context's configuration or from the
 * default locale.
 */
public class RtlUtil {

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}

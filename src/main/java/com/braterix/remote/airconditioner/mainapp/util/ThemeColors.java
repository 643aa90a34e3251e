package com.braterix.remote.airconditioner.mainapp.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.R;

/**
 * Palette of the dashboard screens. LIGHT draws dark text and icons on a light background; DARK
 * draws white text and icons on a dark background. Without a theme the dashboard's own DARK
 * palette is used, since its bars sit over the room picture.
 */
public class ThemeColors {

    public enum Theme {
        LIGHT, DARK
    }

    private final Context context;
    private final Theme theme;

    public ThemeColors(Context context) {
        this(context, Theme.DARK);
    }

    public ThemeColors(Context context, Theme theme) {
        this.context = context;
        this.theme = theme;
    }

    public int getTextColor() {
        return theme == Theme.LIGHT ? color(R.color.ambi_grey_text_enabled) : color(R.color.white);
    }

    public int getBackgroundColor() {
        return theme == Theme.LIGHT ? color(R.color.white) : Color.parseColor("#CC212121");
    }

    /**
     * Action bar colour. Over the room picture (overImage) it is a light shade that lets the
     * picture through; otherwise the solid main colour.
     */
    public int getPrimaryColor(boolean overImage) {
        return overImage ? Color.parseColor("#33000000") : color(R.color.ambi_main_color_enabled);
    }

    /** Background of the room dropdown under the action bar. */
    public int getSecondaryColor() {
        return Color.parseColor("#E6212121");
    }

    /** Text views get the text colour, image views the icon tint, other views the background. */
    public void applyTheme(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(getTextColor());
        } else if (view instanceof ImageView) {
            tintIcon((ImageView) view);
        } else if (view != null) {
            view.setBackgroundColor(getBackgroundColor());
        }
    }

    public void tintIcon(ImageView icon) {
        if (icon != null) {
            icon.setColorFilter(getTextColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    /** The colour with its alpha replaced by alpha (0..1). */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour with red, green and blue scaled by factor (1 keeps it), alpha kept. */
    public static int adjustColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    private int color(int resId) {
        return ContextCompat.getColor(context, resId);
    }
}

/*
 * Lists the control modes with their localized title, theme color, icon, legend and description
 * resources; toString returns the title, which StateLoader compares against reading keys and uses
 * to build them. A resource id of 0 means none: getColor turns it into white and getDescription
 * into an empty string, while getIconRes and getLegendRes return the 0 unchanged, so only MANUAL
 * and TEMPERATURE carry drawables.
 */
package com.braterix.remote.airconditioner.mainapp.control;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;

public enum ControlMode {
    UNKNOWN(R.string.control_mode_unknown, 0, 0, 0, R.string.control_mode_unknown),
    HUMIDEX(R.string.control_mode_humidex, R.color.ambi_mode_comfort, 0, 0, R.string.CommonString_Comfort),
    MANUAL(R.string.control_mode_manual, R.color.ambi_mode_manual, R.drawable.icn_cooling, R.drawable.icn_heating_legend, R.string.CommonString_Manual),
    OFF(R.string.control_mode_off, R.color.ambi_mode_off, 0, 0, R.string.CommonString_Off),
    TEMPERATURE(R.string.control_mode_temperature, R.color.ambi_mode_temperature, R.drawable.icn_cooling, R.drawable.icn_heating_legend, R.string.CommonString_Temperature),
    COMFORT(R.string.control_mode_comfort, R.color.ambi_mode_comfort, 0, 0, R.string.CommonString_Comfort),
    AWAY(R.string.control_mode_away, R.color.ambi_mode_away, 0, 0, R.string.CommonString_Away);

    private int colorRes;

    private int titleRes;

    private int iconRes;

    private int legendRes;

    private int descriptionRes;

    /**
     * Arguments arrive in title, color, icon, legend, description order, unlike the field
     * declarations; HUMIDEX and COMFORT share both color and description.
     */
    ControlMode(int title, int color, int icon, int legend, int description) {
        this.colorRes = color;
        this.titleRes = title;
        this.iconRes = icon;
        this.legendRes = legend;
        this.descriptionRes = description;
    }

    @Override
    public String toString() {
        return AmbiApplication.getInstance().getString(titleRes);
    }

    @ColorInt
    public int getColor() {
        if (colorRes == 0) return Color.WHITE;
        return AmbiApplication.getInstance().getResources().getColor(colorRes);
    }

    public String getDescription() {
        if (descriptionRes == 0) return "";
        return AmbiApplication.getInstance().getString(descriptionRes);
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLegendRes() {
        return legendRes;
    }
}

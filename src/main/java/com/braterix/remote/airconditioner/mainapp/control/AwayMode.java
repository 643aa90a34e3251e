/*
 * Enumerates the three away-mode limits, each pairing a localized title with a default value, an
 * icon and a legend drawable, plus a fixed allowed range from getMinValue and getMaxValue.
 * ComfortController falls back to getDefaultValue when no usable value is stored, and toString
 * gives the localized title that StateLoader builds reading keys from.
 */
package com.braterix.remote.airconditioner.mainapp.control;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;

public enum AwayMode {
    TEMPERATURE_UPPER(R.string.away_mode_temperature_upper, 25, R.drawable.icn_cooling, R.drawable.icn_heating_legend),
    TEMPERATURE_LOWER(R.string.away_mode_temperature_lower, 13, R.drawable.icn_cooling, R.drawable.icn_heating_legend),
    HUMIDITY_UPPER(R.string.away_mode_humidity_upper, 50, R.drawable.icn_drying_small, R.drawable.icn_mode_dry_legend),;

    private int titleRes;

    private int defaultValue;

    private int iconRes;

    private int legendRes;

    AwayMode(
            int titleRes, int defaultValue, int iconRes, int legendRes) {
        this.defaultValue = defaultValue;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.legendRes = legendRes;
    }

    @Override
    public String toString() {
        return AmbiApplication.getInstance().getString(titleRes);
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * Ranges per type are TEMPERATURE_LOWER 0..25, TEMPERATURE_UPPER 18..43 and anything else
     * (HUMIDITY_UPPER) 50..100; each default lies inside its range.
     */
    public int getMinValue() {
        if (this == AwayMode.TEMPERATURE_LOWER) {
            return 0;
        } else if (this == AwayMode.TEMPERATURE_UPPER) {
            return 18;
        } else {
            return 50;
        }
    }

    public int getMaxValue() {
        if (this == AwayMode.TEMPERATURE_LOWER) {
            return 25;
        } else if (this == AwayMode.TEMPERATURE_UPPER) {
            return 43;
        } else {
            return 100;
        }
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getLegendRes() {
        return legendRes;
    }
}

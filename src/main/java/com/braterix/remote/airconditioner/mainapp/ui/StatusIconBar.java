/*
 * Builds a row of status icons for one air-conditioner device inside a caller-supplied ViewGroup.
 * showStatus clears the container and reads the device's live status and its climate settings from
 * the application's data manager. It then appends icons for the control mode, the power state, the
 * set or target value, fan, louver and swing, and the geolocation zone. Each icon is wrapped in a
 * RelativeLayout whose id comes from a running counter, and each wrapper after the first is laid
 * out right of the id one below it, so every helper takes the current id and returns or advances
 * it. The safeColor flag picks grey drawables and black label text instead of white ones, and it
 * also changes which icons appear.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class StatusIconBar {

    /**
     * Indexed by ClimateSettings.getComfortStep() in addGeolocationSetupIconOrEnabled; its seven
     * entries run from hot to freezing, so a step outside 0..6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] temperatureIcons = {
            R.drawable.icn_ai_hot,
            R.drawable.icn_ai_toowarm,
            R.drawable.icn_ai_abitwarm,
            R.drawable.icn_ai_comfy,
            R.drawable.icn_ai_abitcold,
            R.drawable.icn_ai_toocold,
            R.drawable.icn_ai_freezing
    };

    /**
     * Rebuilds the container from scratch on each call, so repeated calls never stack icons. The
     * mode icon comes first, then either the off icon or the value and fan icons, and the
     * geolocation icon comes last.
     */
    public static void showStatus(String device, String view, ViewGroup iconContainer, Context ctx, boolean safeColor) {

        if (iconContainer == null) return;

        iconContainer.removeAllViews();

        DeviceStatus2 status = AmbiApplication.getInstance().getAppDataManager().getSettings(device);
        ClimateSettings settings = AmbiApplication.getInstance().getAppDataManager().getModes(device);
        ControlMode mode = settings.getMode();
        // icon view ids start at 16; each icon is laid out right of the previous id
        int currentId = 15 + 1;

        if (safeColor) {
            // In grey mode, a comfort-step icon for a pending change is placed before the mode
            // icon.
            currentId = addGeolocationSetupIconOrEnabled(iconContainer, settings, ctx, currentId);
        }

        if (mode == ControlMode.AWAY) {
            int modeG = safeColor ? R.drawable.icn_mode_away_grey : R.drawable.icn_mode_away_white;

            String modeName = ctx.getString(R.string.CommonString_AwayMode);
            addIcon(iconContainer, modeG, modeName, ctx, currentId++);
            // Away mode with power "off" is switched to OFF here only, so the off icon follows the
            // away icon and the temperature and fan icons are skipped.
            if (status.getValue("power").equalsIgnoreCase("off")) {
                mode = ControlMode.OFF;
            }
        } else if (mode == ControlMode.MANUAL) {
            int modeG = safeColor ? R.drawable.icn_mode_manual_grey : R.drawable.icn_mode_manual_white;

            String modeName = ctx.getString(R.string.CommonString_ManualMode);
            addIcon(iconContainer, modeG, modeName, ctx, currentId++);
            currentId = addAcModeIcon(iconContainer, status, ctx, currentId, safeColor);
        } else if (mode == ControlMode.COMFORT || mode == ControlMode.HUMIDEX) {
            int modeG = safeColor ? R.drawable.icn_mode_comfort_grey : R.drawable.icn_mode_comfort_white;

            String modeName = ctx.getString(R.string.CommonString_ComfortMode);
            addIcon(iconContainer, modeG, modeName, ctx, currentId++);

        } else if (mode == ControlMode.TEMPERATURE) {
            int modeG = safeColor ? R.drawable.icn_mode_temperature_grey : R.drawable.icn_mode_temperature_white;

            String modeName = ctx.getString(R.string.CommonString_TemperatureMode);
            addIcon(iconContainer, modeG, modeName, ctx, currentId++);
        }

        if (mode == ControlMode.OFF) {
            int off = safeColor ? R.drawable.icn_mode_off_grey : R.drawable.icn_off_white;

            String stat = ctx.getString(R.string.CommonString_Off);
            addIcon(iconContainer, off, stat, ctx, currentId++);
        } else {
            String temperatureText = AmbiUtils.formatValues(status.getOptions("temperature"), status.getValue("temperature"), false, true);
            // A missing option list, or one with a single option, drops the set-point text. With
            // one option, temperatureText becomes null and no set-point icon is drawn.
            if (status.getOptions("temperature") == null || status.getOptions("temperature").size() <= 1) {
                temperatureText = null;
            }
            // Manual mode shows the set point in both colour schemes. Other modes show it only in
            // white mode, and text containing "blank" is never shown.
            if (mode == ControlMode.MANUAL && temperatureText != null && !temperatureText.isEmpty() && !temperatureText.toLowerCase().contains("blank")) {
                int temp = safeColor ? R.drawable.icn_temp_circle_grey : R.drawable.icn_ac_set_value_white;

                addIconWithLabel(iconContainer, temp, "", ctx, currentId++, " " + temperatureText, safeColor);
            } else if (!safeColor && temperatureText != null && !temperatureText.isEmpty() && !temperatureText.toLowerCase().contains("blank")) {
                int temp = safeColor ? R.drawable.icn_ac_set_value_black : R.drawable.icn_ac_set_value_white;

                addIconWithLabel(iconContainer, temp, "", ctx, currentId++, " " + temperatureText, safeColor);
            }

            if (mode == ControlMode.TEMPERATURE && safeColor) {
                int temp = R.drawable.icn_temp_circle_grey;

                // Grey temperature mode labels the comfort value converted by toDisplayTemperature
                // and truncated to an int. For example, a display value of 22.7 gives " 22°".
                addIconWithLabel(iconContainer, temp, "", ctx, currentId++, " " + (int) AmbiApplication.toDisplayTemperature(settings.getComfortValue()) + "\u00B0", safeColor);
            }

            if (mode == ControlMode.AWAY && safeColor) {
                int temp = R.drawable.icn_temp_circle_grey;

                // A type label containing "humidity" shows a rounded percentage, for example 45.6
                // becomes " 46%"; any other label shows truncated display degrees.
                String text = settings.getTypeLabel().toLowerCase().contains("humidity") ? " " + (int) Math.round(settings.getComfortValue()) + "%" : " " + (int) AmbiApplication.toDisplayTemperature(settings.getComfortValue()) + "\u00B0";

                addIconWithLabel(iconContainer, temp, "", ctx, currentId++, text, safeColor);
            }

            if (!safeColor) {
                // addFanLouverSwingIcons returns nothing, so the counter is advanced by the number
                // of children it added. If it adds fan and swing icons, currentId grows by 2.
                int before = iconContainer.getChildCount();
                addFanLouverSwingIcons(iconContainer, status, ctx, currentId);
                currentId += iconContainer.getChildCount() - before;
            }

        }

        // The zone check uses both the view and the device. This icon is the last one added, so
        // currentId is not advanced.
        if (AmbiApplication.getInstance().getGeolocationManager().isDeviceInActiveZone(view, device)) {
            addGeolocationEnabledIcon(iconContainer, ctx, currentId);
        }

        iconContainer.invalidate();
    }

    /**
     * Replaces the container's contents with a single arrow icon using the first id, 16, which
     * gets no RIGHT_OF rule.
     */
    public static void addGeolocationSetupIcon(ViewGroup iconContainer, Context c) {

        if (iconContainer == null) return;

        iconContainer.removeAllViews();

        addIcon(iconContainer, R.drawable.icn_arrow_next_grey, c.getString(R.string.Overview_Voice_GoToGeolocationSetup), c, 15 + 1);
        iconContainer.invalidate();
    }

    /**
     * Adds a comfort-step icon only while the settings hold a pending change. It returns the id
     * advanced by one if an icon was added, and unchanged otherwise.
     */
    static int addGeolocationSetupIconOrEnabled(ViewGroup iconContainer, ClimateSettings settings, Context c, int currentId) {
        // freezing, cold, comfy etc
        if (settings.hasPendingChange()) {
            int id = temperatureIcons[settings.getComfortStep()];
            addIcon(iconContainer, id, "", c, currentId++);
        }
        return currentId;
    }

    /**
     * Matches the device's current AC mode case-insensitively against five names and adds one icon
     * whose content description is that name. An unrecognised mode adds nothing and returns
     * currentId unchanged.
     */
    static int addAcModeIcon(ViewGroup iconContainer, DeviceStatus2 status, Context c, int currentId, boolean safeColor) {

        String m = status.getCurrentMode();

        if (m.equalsIgnoreCase("dry")) {
            int id = safeColor ? R.drawable.icn_acmode_dry_grey : R.drawable.icn_mode_dry_white;
            addIcon(iconContainer, id, "dry", c, currentId++);
        } else if (m.equalsIgnoreCase("cool")) {
            int id = safeColor ? R.drawable.icn_acmode_cool_grey : R.drawable.icn_mode_cooling_white;
            addIcon(iconContainer, id, "cool", c, currentId++);
        } else if (m.equalsIgnoreCase("heat")) {
            int id = safeColor ? R.drawable.icn_acmode_heat_grey : R.drawable.icn_mode_heating_white;
            addIcon(iconContainer, id, "heat", c, currentId++);
        } else if (m.equalsIgnoreCase("fan")) {
            int id = safeColor ? R.drawable.icn_acmode_fan_grey : R.drawable.icn_mode_fan_high_white;
            addIcon(iconContainer, id, "fan", c, currentId++);
        } else if (m.equalsIgnoreCase("auto")) {
            int id = safeColor ? R.drawable.icn_acmode_auto_grey : R.drawable.icn_auto_mode_white;
            addIcon(iconContainer, id, "auto", c, currentId++);
        }

        return currentId;

    }

    /**
     * Adds up to three white icons, for fan, louver and swing. The fanid variable is reused for
     * the drawable in all three sections.
     */
    static void addFanLouverSwingIcons(ViewGroup iconContainer, DeviceStatus2 status, Context c, int currentId) {

        int fanid = R.drawable.icn_mode_fan_high_white;

        String fanlevel = status.getValue("fan");
        boolean show = true;
        // An empty value or one containing "off" hides the fan icon. The checks run in order, so
        // "med" wins over any later match, and an unmatched value keeps the high-fan drawable.
        if (fanlevel.isEmpty() || fanlevel.contains("off")) {
            show = false;
        } else if (fanlevel.contains("med")) {
            fanid = R.drawable.icn_mode_fan_medium_white;
        } else if (fanlevel.contains("high")) {
            fanid = R.drawable.icn_mode_fan_high_white;
        } else if (fanlevel.contains("low")) {
            fanid = R.drawable.icn_mode_fan_low_white;
        } else if (fanlevel.contains("auto")) {
            fanid = R.drawable.icn_auto_fan_white;
        }

        if (show) {
            addIcon(iconContainer, fanid, "", c, currentId++);
        }

        String louver = status.getValue("louver");
        show = true;
        // Louver values are matched by where "high" or "low" appears: at the start gives the 30°
        // icons, later in the string gives the 15° icons. Because "mid" is checked only at index 0
        // after those tests, a value like "midhigh" gets 15° up rather than straight. Values that
        // match nothing also fall back to 15° up.
        if (louver.isEmpty() || louver.contains("off")) {
            show = false;
        } else if (louver.indexOf("high") == 0) {
            fanid = R.drawable.icn_mode_louver_30up_white;
        } else if (louver.indexOf("low") == 0) {
            fanid = R.drawable.icn_mode_louver_30down_white;
        } else if (louver.indexOf("high") > 0) {
            fanid = R.drawable.icn_mode_louver_15up_white;
        } else if (louver.indexOf("low") > 0) {
            fanid = R.drawable.icn_mode_louver_15down_white;
        } else if (louver.indexOf("mid") == 0) {
            fanid = R.drawable.icn_mode_louver_straight_white;
        } else if (louver.contains("auto")) {
            fanid = R.drawable.icn_auto_luvr_white;
        } else {
            fanid = R.drawable.icn_mode_louver_15up_white;
        }
        if (show) {
            addIcon(iconContainer, fanid, "", c, currentId++);
        }

        String swing = status.getValue("swing");
        show = true;
        if (swing.isEmpty() || swing.contains("off")) {
            show = false;
        } else if (swing.contains("auto")) {
            fanid = R.drawable.icn_auto_swng_white;
        } else {
            fanid = R.drawable.icn_mode_swing_white;
        }
        if (show) {
            // The swing icon is the last one this method adds, so currentId is not incremented;
            // showStatus counts children instead of relying on a return value.
            addIcon(iconContainer, fanid, "", c, currentId);
        }
    }

    static void addGeolocationEnabledIcon(ViewGroup iconContainer, Context c, int currentId) {
        addIcon(iconContainer, R.drawable.icn_geolocation_grey, c.getString(R.string.Overview_Voice_GeolocationEnabled), c, currentId);
    }

    /**
     * Wraps an ImageView, and an optional centred TextView label, in a RelativeLayout that
     * receives currentId as its view id. A null context adds nothing.
     */
    static void addIconWithLabel(ViewGroup iconContainer, int r, String name, Context c, int currentId, String label, boolean safeColor) {
        if (c == null)
            return;
        ImageView iv = new ImageView(c);
        RelativeLayout rl = new RelativeLayout(c);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Only ids above the first (16) are chained RIGHT_OF the previous wrapper's id. This
        // relies on callers assigning consecutive ids.
        if (currentId > 16) {
            params.addRule(RelativeLayout.RIGHT_OF, currentId - 1);
        }
        rl.setLayoutParams(params);
        rl.setPadding(0, 0, 0, 0);
        iv.setImageResource(r);

        if (null != name && !name.isEmpty()) {
            iv.setContentDescription(name);
        }

        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        rl.addView(iv);

        // Setting the id is what lets the next icon's RIGHT_OF rule find this wrapper.
        rl.setId(currentId);

        if (!label.isEmpty()) {
            TextView view = new TextView(c);
            // The TextView is added before its layout params are read, because the params only
            // exist once the RelativeLayout parent has generated them. That is why the cast to
            // RelativeLayout.LayoutParams is valid.
            rl.addView(view);
            RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            view.setLayoutParams(textParams);
            view.setTextAppearance(c, R.style.TinyText);
            // The text is black by default and is overridden to white when not in safeColor mode.
            view.setTextColor(Color.BLACK);
            if (!safeColor)
                view.setTextColor(Color.WHITE);
            view.setText(label);
        }

        iconContainer.addView(rl);

    }

    /**
     * Unlabelled icon. With an empty label the colour flag has no effect.
     */
    static void addIcon(ViewGroup iconContainer, int r, String name, Context c, int currentId) {
        addIconWithLabel(iconContainer, r, name, c, currentId, "", false);
    }

}

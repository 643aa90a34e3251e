/*
 * Holds one unit's control mode, its previous mode and its away sub-type, and passes comfort,
 * humidity, temperature and away values on to a ComfortController built over this object. Mode
 * strings from outside go through parseMode and applyModeString, which change mode and
 * previousMode together via setMode. Humidex values live apart from the JSON state, as a
 * comma-separated string under a preferences key per id. On construction the mode is reset to
 * UNKNOWN and any JSON stored for this id is replayed through applyJson, which stores it again and
 * hands it to StateLoader with the settings registered for the same id.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import android.content.SharedPreferences;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ComfortController;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control.StateLoader;
import com.braterix.remote.airconditioner.mainapp.readings.ReadingStore;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.StringTokenizer;

import org.json.JSONObject;

public class ClimateSettings extends PersistentModel {
    /**
     * Built with a reference to this object; most comfort getters and setters below delegate to
     * it.
     */
    private ComfortController comfortController = new ComfortController(this);
    private AwayMode temperatureType = AwayMode.TEMPERATURE_UPPER;
    private ControlMode mode = ControlMode.MANUAL, previousMode = ControlMode.UNKNOWN;
    /**
     * Set by markChanged and cleared by consumeChange; setMode does not touch it.
     */
    private boolean modeChanged = false;

    public ClimateSettings(String id) {
        super(id);
        // Replaces the MANUAL field default, so a unit with no stored state reports UNKNOWN.
        mode = ControlMode.UNKNOWN;
        previousMode = ControlMode.UNKNOWN;
        temperatureType = AwayMode.TEMPERATURE_UPPER;
        // Runs after every field initialiser, including config below, so applyJson already has
        // comfortController and config when load calls it.
        load();
    }

    /**
     * Passed to StateLoader on every applyJson.
     */
    private ReadingStore config = new ReadingStore();

    public void setMode(ControlMode mode) {
        // The current mode moves into previousMode on every call, even when the new mode is the
        // same one.
        previousMode = this.mode;
        this.mode = mode;
    }

    private void applyCurrentMode() {
        // Sets the current mode again, which leaves previousMode equal to mode.
        setMode(getMode());
    }

    /**
     * Compares lower-cased text with each ControlMode's toString; only AWAY is a substring match,
     * so any string that contains the away text maps to AWAY. Null gives null, and any other
     * unmatched text gives UNKNOWN.
     */
    public static ControlMode parseMode(String string) {
        if (string == null) return null;

        String lower = string.toLowerCase();

        if (lower.equals(ControlMode.MANUAL.toString().toLowerCase())) {
            return ControlMode.MANUAL;
        } else if (lower.equals(ControlMode.COMFORT.toString().toLowerCase())) {
            return ControlMode.COMFORT;
        } else if (lower.equals(ControlMode.HUMIDEX.toString().toLowerCase())) {
            return ControlMode.HUMIDEX;
        } else if (lower.contains(ControlMode.AWAY.toString().toLowerCase())) {
            return ControlMode.AWAY;
        } else if (lower.equals(ControlMode.OFF.toString().toLowerCase())) {
            return ControlMode.OFF;
        } else if (lower.equals(ControlMode.TEMPERATURE.toString().toLowerCase())) {
            return ControlMode.TEMPERATURE;
        } else {
            return ControlMode.UNKNOWN;
        }
    }

    private String humidexKey() {
        // One key per settings id, so units do not share humidex values.
        return "humidex_values_" + getId();
    }

    public double[] getHumidexValues() {
        SharedPreferences prefs = AmbiApplication.getInstance().getPrefs();

        // Null, not an empty array, means nothing was ever stored.
        if (!prefs.contains(humidexKey()))
            return null;

        double[] values;
        String humidexValues = prefs.getString(humidexKey(), "");
        StringTokenizer tokenizer = new StringTokenizer(humidexValues, ",");
        // Seven slots on every read; tokens after the seventh are ignored.
        values = new double[7];

        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = AmbiUtils.parseDoubleSafe(tokenizer.nextToken());
            } catch (NumberFormatException e) {
                values[i] = 0.0;
            }
        }
        return values;
    }

    public void setHumidexValues(double[] values) {
        SharedPreferences.Editor editor = AmbiApplication.getInstance().getPrefsEditor();
        String humidexValues = "";
        // Builds a list with a trailing comma, e.g. {1.0, 2.5} becomes "1.0,2.5,"; StringTokenizer
        // skips the empty piece after the last comma when getHumidexValues reads it back.
        for (double value : values) {
            humidexValues = humidexValues + value + ",";
        }
        editor.putString(humidexKey(), humidexValues);
        AmbiApplication.getInstance().getPrefsHelper().commitEditor(editor, false);
    }

    // returns 1 when the mode string is null, 0 otherwise
    public int applyModeString(String mode) {
        // parseMode returns null only for a null string, so every non-null string, even an unknown
        // one, reaches setMode, possibly as UNKNOWN.
        ControlMode controlMode = parseMode(mode);
        if (controlMode == null) {
            applyCurrentMode();
            return 1;
        }
        setMode(controlMode);
        // The same string is scanned again for the away sub-type, and only in the AWAY case.
        if (controlMode == ControlMode.AWAY) {
            setTemperatureType(parseTemperatureType(mode));
        }
        return 0;
    }

    public boolean hasPendingChange() {
        return comfortController.isFactorSet();
    }

    public String getTypeLabel() {
        return formatAwayMode(temperatureType);
    }

    public static String formatAwayMode(AwayMode awayMode) {
        return AmbiUtils.capitalize(ControlMode.AWAY.toString()) + "_" + awayMode.toString();
    }

    public AwayMode getTemperatureType() {
        return temperatureType;
    }

    public static AwayMode parseTemperatureType(String type) {
        // A null type throws NullPointerException here; applyModeString calls this only with a
        // non-null string. The first AwayMode in declaration order whose text occurs in the string
        // wins, and TEMPERATURE_UPPER is the fallback.
        String lower = type.toLowerCase();
        for (AwayMode awayMode : AwayMode.values()) {
            if (lower.contains(awayMode.toString().toLowerCase())) {
                return awayMode;
            }
        }
        return AwayMode.TEMPERATURE_UPPER;
    }

    public void setTemperatureType(AwayMode awayMode) {
        temperatureType = awayMode;
    }

    public boolean consumeChange() {
        // Reads and clears the flag, so each markChanged is reported by at most one consumeChange.
        boolean changed = modeChanged;
        modeChanged = false;
        return changed;
    }

    public void markChanged() {
        modeChanged = true;
    }

    public ControlMode getMode() {
        return mode;
    }

    public ControlMode getPreviousMode() {
        return previousMode;
    }

    public int getComfortStep() {
        return comfortController.getFactorLevel();
    }

    public double getComfortValue() {
        return comfortController.getTargetValue();
    }

    public void setHumidity(double comfortLevel) {
        comfortController.setHumidity(comfortLevel);
    }

    public void setTemperature(double temperature) {
        comfortController.setTemperature(temperature);
    }

    public void setAwayValue(AwayMode type, float progress) {
        comfortController.setAwayValue(type, progress);
    }

    public void setFactor(double value) {
        comfortController.setFactor(value);
    }

    public float getAwayValue(AwayMode awayMode) {
        float f = comfortController.getAwayValue(awayMode);
        // Clamps the controller's value into this sub-type's min..max range before callers see it.
        if (f > awayMode.getMaxValue()) {
            return awayMode.getMaxValue();
        } else if (f < awayMode.getMinValue()) {
            return awayMode.getMinValue();
        } else {
            return f;
        }
    }

    public double getHumidexRatio() {
        return comfortController.getTemperature();
    }

    @Override
    public void applyJson(JSONObject jsonObject) {
        super.applyJson(jsonObject);
        // super.applyJson has already written this JSON back to preferences, so a reload through
        // load() stores the same text again.
        StateLoader.loadState(config, jsonObject, this,
                AmbiApplication.getInstance().getAppDataManager().getSettings(getId()),
                true, false);
        setLoaded(true);
    }
}

/*
 * Keeps per-device flags for which operating modes (auto, cool, dry, fan, heat) are enabled, keyed
 * by lower-cased device id. isModeAllowed answers from a stored entry when one exists. Otherwise
 * it derives defaults with applyModeRules, which turns on cool and/or heat through setModeEnabled
 * based on the control mode, the away mode and the modes the unit supports. It then answers from
 * the entry that this creates. loadPreferences bulk-fills the map from server objects, and the
 * lookup, rule and setter methods share the object's lock.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceModePreference;

import java.util.HashMap;
import java.util.List;

public class ModePreferences extends PersistentModel {
    private HashMap<String, DeviceModePreference> preferences = new HashMap<>();

    public ModePreferences(String deviceid) {
        super(deviceid);
    }

    /**
     * Because && binds tighter than ||, the AWAY clause is one term. AWAY with TEMPERATURE_LOWER
     * and modes [cool, heat] enables heat only, while COMFORT with [cool] enables cool. Rules only
     * set flags to true and never touch auto, dry or fan. The method returns true if either flag
     * was written, even if it was already set.
     */
    public synchronized boolean applyModeRules(String deviceid, ControlMode controlMode, AwayMode awayMode, List<String> modes) {
        boolean modified = false;
        if (modes.contains("cool") &&
                (controlMode == ControlMode.COMFORT ||
                        controlMode == ControlMode.TEMPERATURE ||
                        controlMode == ControlMode.AWAY && awayMode != AwayMode.TEMPERATURE_LOWER)) {
            setModeEnabled(deviceid, "cool", true);
            modified = true;
        }
        if (modes.contains("heat") &&
                (controlMode == ControlMode.COMFORT ||
                        controlMode == ControlMode.TEMPERATURE ||
                        controlMode == ControlMode.AWAY && awayMode == AwayMode.TEMPERATURE_LOWER)) {
            setModeEnabled(deviceid, "heat", true);
            modified = true;
        }
        return modified;
    }

    /**
     * A stored entry decides the answer for the five known modes, while an unknown mode falls
     * through to the rule path and can still enable cool or heat before returning false. With no
     * entry, a null controlMode, awayMode or modes gives false. Otherwise the rules may create an
     * entry: COMFORT with [cool, dry] stores cool=true, so "cool" returns true and "dry" returns
     * the new entry's dry flag. If no rule fires, no entry exists and the result is false.
     * deviceid and mode must be non-null.
     */
    public synchronized boolean isModeAllowed(String deviceid, String mode, ControlMode controlMode, AwayMode awayMode, List<String> modes) {
        if (preferences.containsKey(deviceid.toLowerCase())) {

            switch (mode) {
                case "cool":
                    return preferences.get(deviceid.toLowerCase()).isCool();
                case "dry":
                    return preferences.get(deviceid.toLowerCase()).isDry();
                case "heat":
                    return preferences.get(deviceid.toLowerCase()).isHeat();
                case "fan":
                    return preferences.get(deviceid.toLowerCase()).isFan();
                case "auto":
                    return preferences.get(deviceid.toLowerCase()).isAuto();
            }
        }

        if (controlMode == null || awayMode == null || modes == null) {
            return false;
        }

        if (applyModeRules(deviceid.toLowerCase(), controlMode, awayMode, modes) &&
                preferences.containsKey(deviceid.toLowerCase())) {
            switch (mode) {
                case "auto":
                    return preferences.get(deviceid.toLowerCase()).isAuto();
                case "cool":
                    return preferences.get(deviceid.toLowerCase()).isCool();
                case "dry":
                    return preferences.get(deviceid.toLowerCase()).isDry();
                case "fan":
                    return preferences.get(deviceid.toLowerCase()).isFan();
                case "heat":
                    return preferences.get(deviceid.toLowerCase()).isHeat();
            }
        }

        return false;
    }

    /**
     * Creates an empty DeviceModePreference for a new id before setting the flag, so even an
     * unknown mode string leaves an entry behind; an unknown mode changes no flag.
     */
    public synchronized void setModeEnabled(String deviceid, String mode, boolean enabled) {
        if (!preferences.containsKey(deviceid.toLowerCase())) {
            preferences.put(deviceid.toLowerCase(), new DeviceModePreference());
        }

        switch (mode) {
            case "auto":
                preferences.get(deviceid.toLowerCase()).setAuto(enabled);
                break;
            case "cool":
                preferences.get(deviceid.toLowerCase()).setCool(enabled);
                break;
            case "dry":
                preferences.get(deviceid.toLowerCase()).setDry(enabled);
                break;
            case "fan":
                preferences.get(deviceid.toLowerCase()).setFan(enabled);
                break;
            case "heat":
                preferences.get(deviceid.toLowerCase()).setHeat(enabled);
                break;
        }
    }

    /**
     * Keys each entry by its quantity value in lower case, replacing any entry with the same key.
     * A null list or null quantity throws NullPointerException.
     */
    public void loadPreferences(List<DeviceModePreference> preferences) {
        for(DeviceModePreference pref: preferences) {
            this.preferences.put(pref.getQuantity().toLowerCase(), pref);
        }
    }

    /**
     * Two instances are equal when their preference maps hold equal entries.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModePreferences that = (ModePreferences) o;

        return preferences != null ? preferences.equals(that.preferences) : that.preferences == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (preferences != null ? preferences.hashCode() : 0);
        return result;
    }
}

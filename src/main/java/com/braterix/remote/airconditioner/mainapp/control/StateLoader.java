/*
 * Copies a device's reported control state into ClimateSettings after ReadingStore parses the JSON
 * response. Both methods stop without touching climate if load reports a nonzero result, and
 * otherwise finish by marking climate loaded. Modes are matched by comparing reading keys with the
 * localized ControlMode titles, and power "off" combined with the manual mode is rewritten to the
 * off mode before it is applied.
 */
package com.braterix.remote.airconditioner.mainapp.control;

import com.braterix.remote.airconditioner.mainapp.readings.ReadingStore;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;

import org.json.JSONObject;

public class StateLoader {

    public static void loadState(ReadingStore readingStore, JSONObject response, ClimateSettings climate, DeviceStatus2 status, boolean status_mode, boolean fullapi) {
        if (readingStore.load(response) != 0) return;

        if (status_mode) {
            String s = readingStore.getFirstKey();

            if (status.getValue("power").equalsIgnoreCase("off") && s.equalsIgnoreCase(ControlMode.MANUAL.toString())) {
                s = ControlMode.OFF.toString(); // State power=off and mode=manual means "off"
            }
            climate.applyModeString(s);
            climate.setTemperatureType(ClimateSettings.parseTemperatureType(readingStore.getAwayKey()));
        }

        // With fullapi, the value of the mode now active is left as it is, using the mode just
        // applied when status_mode is true; without fullapi every value is overwritten.
        if (fullapi) {
            if (climate.getMode() != ControlMode.HUMIDEX) {
                // Casting to int truncates, so a reading of 45.7 is stored as 45.
                climate.setHumidity((int) readingStore.getValueFor(ControlMode.HUMIDEX.toString()));
            }
            if (climate.getMode() != ControlMode.TEMPERATURE) {
                climate.setTemperature(readingStore.getValueFor(ControlMode.TEMPERATURE.toString()));
            }
            if (climate.getMode() != ControlMode.AWAY) {
                for (AwayMode type : AwayMode.values()) {
                    // Away keys join the lowercased away title and the lowercased AwayMode title
                    // with an underscore, so they follow the localized strings.
                    climate.setAwayValue(type, (int) readingStore.getValueFor(ControlMode.AWAY.toString().toLowerCase() + "_" + type.toString().toLowerCase()));
                }
            }
        }
        else {
            climate.setHumidity((int) readingStore.getValueFor(ControlMode.HUMIDEX.toString()));
            climate.setTemperature(readingStore.getValueFor(ControlMode.TEMPERATURE.toString()));

            for (AwayMode type : AwayMode.values()) {
                climate.setAwayValue(type, (int) readingStore.getValueFor(ControlMode.AWAY.toString().toLowerCase() + "_" + type.toString().toLowerCase()));
            }
        }
        climate.setLoaded(true);
    }

    public static void loadModeState(ReadingStore readingStore, JSONObject response, ClimateSettings climate, DeviceStatus2 status) {
        if (readingStore.load(response) != 0) return;
        String modename = readingStore.getFirstKey();
        // type is taken before the off rewrite, so the branch below still follows the original
        // key.
        String type = modename.toLowerCase();

        if (status.getValue("power").equalsIgnoreCase("off") && modename.equalsIgnoreCase(ControlMode.MANUAL.toString())) {
            modename = ControlMode.OFF.toString(); // State power=off and mode=manual means "off"
        }
        climate.applyModeString(modename);

        // Only one kind of value is refreshed, chosen by the key: humidity on an exact match with
        // the humidex title, all three away values plus the temperature type when the key contains
        // the away title, or temperature when it contains the temperature title.
        if (type.equals(ControlMode.HUMIDEX.toString())) {
            climate.setHumidity((int) readingStore.getValueFor(ControlMode.HUMIDEX.toString()));
        } else if (type.contains(ControlMode.AWAY.toString())) {
            climate.setTemperatureType(ClimateSettings.parseTemperatureType(readingStore.getAwayKey()));
            for (AwayMode awayType : AwayMode.values()) {
                climate.setAwayValue(awayType, (int) readingStore.getValueFor(ControlMode.AWAY.toString().toLowerCase() + "_" + awayType.toString().toLowerCase()));
            }
        } else if (type.contains(ControlMode.TEMPERATURE.toString())) {
            climate.setTemperature(readingStore.getValueFor(ControlMode.TEMPERATURE.toString()));
        }
        climate.setLoaded(true);
    }
}

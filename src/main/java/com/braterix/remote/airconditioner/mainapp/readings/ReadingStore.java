/*
 * Loads readings from a JSON object through one ReadingParser and indexes them by quantity, so
 * values can be looked up by key. getFirstKey and getAwayKey need a successful load, since a
 * failed one leaves readings null. The key map is never cleared, so keys from earlier loads stay.
 */
package com.braterix.remote.airconditioner.mainapp.readings;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReadingStore {

    private ReadingParser parser;
    private ArrayList<Reading> readings;
    private Map<String, Reading> readingsByKey;

    public ReadingStore() {
        readingsByKey = new HashMap<>();
        readings = new ArrayList<>();
        parser = new ReadingParser();
    }

    /**
     * Returns 0 on success and 1 when the parser returns null.
     */
    public int load(JSONObject jsonDml) {
        readings = parser.parse(jsonDml);

        if (readings != null) {
            indexReadings(readings);
        } else {
            return 1;
        }

        return 0;
    }

    public String getFirstKey() {
        return readings.size() > 0 ? readings.get(0).getQuantity() : "";
    }

    /**
     * Returns the first quantity containing the lowercase AWAY name, or "" when none does.
     */
    public String getAwayKey() {
        for (int i = 0; i < readings.size(); i++) {
            Reading r = readings.get(i);
            if (r.getQuantity() != null
                    && r.getQuantity().contains(ControlMode.AWAY.toString().toLowerCase())) {
                return r.getQuantity();
            }
        }
        return "";
    }

    public double getValueFor(String key) {
        Reading reading = readingsByKey.get(key);
        if (reading != null) {
            return reading.getValue();
        }
        // -1 means the key is absent; lookups are case-sensitive and stored quantities are
        // lowercase.
        return -1;
    }

    synchronized private void indexReadings(ArrayList<Reading> readings) {
        for (int i = 0; i < readings.size(); i++) {
            String key = readings.get(i).getQuantity();
            // Skips null or empty quantities; a later reading with the same key overwrites an
            // earlier one.
            if (key == null || key.isEmpty()) {
                continue;
            }

            readingsByKey.put(key, readings.get(i));
        }
    }
}

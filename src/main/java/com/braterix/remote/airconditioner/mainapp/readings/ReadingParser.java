/*
 * Converts the "data" array of a JSON object into Reading objects, keeping one Reading per
 * quantity, so a later element with the same quantity replaces the earlier one. The readings list
 * is created once and kept between calls, so each parse merges into earlier results and returns
 * that same list. Missing or null fields fall back to null, 0 or 0.0. A JSON error inside the
 * array stops parsing but keeps the readings already added.
 */
package com.braterix.remote.airconditioner.mainapp.readings;

import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingParser {

    /**
     * Shared by every parse call and changed in place; parse returns this same list.
     */
    public ArrayList<Reading> readings;

    public ReadingParser() {
        readings = new ArrayList<>();
    }

    public ArrayList<Reading> parse(JSONObject object) {
        try {
            parseArray(object.getJSONArray("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Null signals a missing or non-array "data" key; ReadingStore.load reports it as 1.
            return null;
        }
        return readings;
    }

    private void parseArray(JSONArray readingsJson) {

        try {
            synchronized (this) {
                for (int i = 0; i < readingsJson.length(); i++) {
                    String signalInterval = null;
                    String createdOn = null;
                    String deviceId = null;
                    String quantity = null;
                    int rowId = 0;
                    double value = 0.0;
                    // True only for element 0 of the array, even if that reading is later
                    // replaced.
                    Boolean first = false;
                    if (i == 0) {
                        first = true;
                    }
                    if (!readingsJson.getJSONObject(i).isNull("signal_interval")) {
                        signalInterval = readingsJson.getJSONObject(i).getString("signal_interval");
                    }
                    if (!readingsJson.getJSONObject(i).isNull("created_on")) {
                        createdOn = readingsJson.getJSONObject(i).getString("created_on");
                    }
                    if (!readingsJson.getJSONObject(i).isNull("device_id")) {
                        deviceId = readingsJson.getJSONObject(i).getString("device_id");
                    }
                    if (!readingsJson.getJSONObject(i).isNull("quantity")) {
                        // Lowercased so "Temp" and "temp" match in addReading and in ReadingStore
                        // lookups.
                        quantity = readingsJson.getJSONObject(i).getString("quantity").toLowerCase();
                    }
                    if (!readingsJson.getJSONObject(i).isNull("row_id")) {
                        rowId = readingsJson.getJSONObject(i).getInt("row_id");
                    }
                    if (!readingsJson.getJSONObject(i).isNull("value")) {
                        value = readingsJson.getJSONObject(i).getDouble("value");
                    }

                    if (checkDuplicate(signalInterval, value, createdOn, rowId, deviceId,
                            quantity) == 0) {
                        addReading(
                                new Reading(signalInterval, value, createdOn, rowId, deviceId,
                                        quantity, first), i);

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the entry with the same quantity, where null matches null, or adds a new one,
     * placing it at the array index. Example: list [temp, humidity] and a new "humidity" at index
     * 0 gives [humidity, temp].
     */
    private void addReading(Reading reading, int position) {
        boolean newReading = true;

        for (int j = 0; j < readings.size(); j++) {
            Reading r = readings.get(j);
            if (r.getQuantity() == null ? reading.getQuantity() == null
                    : r.getQuantity().equals(reading.getQuantity())) {
                Date newDate = AmbiUtils.parseIsoDate(reading.getCreatedOn());
                Date oldDate = AmbiUtils.parseIsoDate(r.getCreatedOn());
                if (newDate != null && oldDate != null && newDate.compareTo(oldDate) > 0) {
                    readings.remove(j);
                    insertReading(reading, position);
                } else {
                    readings.remove(j);
                    insertReading(reading, position);
                }
                newReading = false;
                break;
            }
        }
        if (newReading) {
            insertReading(reading, position);
        }
    }

    private void insertReading(Reading reading, int position) {
        // Removals can leave the list shorter than the index; with size 2 and position 5 the
        // reading is appended.
        if (position <= readings.size()) {
            readings.add(position, reading);
        } else {
            readings.add(reading);
        }
    }

    private int checkDuplicate(String signalInterval, double value, String createdOn, int rowId,
            String deviceId, String quantity) {
        // Not implemented: every reading is accepted
        return 0;
    }
}

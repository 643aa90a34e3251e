/*
 * Holds four lists of raw JSON entries for a month of device history; toString prints only
 * appliance_state, which must be non-null when it is called.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

import com.google.gson.JsonObject;

import java.util.List;

public class DeviceMonthHistory {

    public List<JsonObject> appliance_state;
    public List<JsonObject> control_target;
    public List<JsonObject> indoor_min_max;
    public List<JsonObject> outdoor_min_max;

    @Override
    public String toString() {
        return "appliance_state: " + appliance_state.toString() + "\n";
    }
}

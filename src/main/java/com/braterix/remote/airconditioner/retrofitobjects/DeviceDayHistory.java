/*
 * Holds five lists of raw JSON entries for one day of device history and renders them as labelled
 * text lines.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

import com.google.gson.JsonObject;

import java.util.List;

public class DeviceDayHistory {

    public List<JsonObject> control_target; // setpoint
    public List<JsonObject> appliance_state;
    public List<JsonObject> outdoor;
    public List<JsonObject> indoor;
    public List<JsonObject> ac_power_state;

    @Override
    public String toString() {
        // The first four lists are used without a null check, so each must be non-null when
        // toString runs.
        String result = "control_target: " + control_target.toString() + "\n" +
                "appliance_state: " + appliance_state.toString() + "\n" +
                "outdoor: " + outdoor.toString() + "\n" +
                "indoor: " + indoor.toString() + "\n";

        // ac_power_state may be missing; its line is then left out rather than printing null.
        if (ac_power_state != null) {
            result +=
                    "ac_power_state: " + ac_power_state.toString() + "\n";
        }
        return result;
    }
}

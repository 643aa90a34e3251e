/*
 * Holds one device id, an empty string by default, readable only through its getter.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

public class DeviceVerification {
    private String device_id = "";

    public String getDeviceID() {
        return device_id;
    }
}

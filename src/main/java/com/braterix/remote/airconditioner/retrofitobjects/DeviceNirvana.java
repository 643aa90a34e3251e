/*
 * Holds a result code and a device id, both starting as empty strings and exposed only through
 * getters.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

public class DeviceNirvana {
    private String result_code = "";
    private String device_id = "";

    public String getResultCode() {
        return result_code;
    }

    public String getDeviceID() {
        return device_id;
    }
}

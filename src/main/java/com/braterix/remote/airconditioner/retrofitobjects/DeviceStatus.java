/*
 * Holds the reported state of one device as simple fields with a getter and setter for each.
 * toString joins them with spaces in the order online, id, firmware, wifi, MAC.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

/**
 * Container class for the application specific requests.
 */

@SuppressWarnings({"CanBeFinal", "ConstantConditions"})
public class DeviceStatus {

    private String device_id;
    private int firmware;
    private int wifi;
    private boolean online;
    private String mac;

    // The defaults describe an offline device with zero firmware and wifi and empty strings
    // instead of null. A new instance therefore prints as false, an empty id, 0, 0 and an empty
    // MAC.
    public DeviceStatus() {
        this.firmware = 0;
        this.wifi = 0;
        this.online = false;
        this.device_id = "";
        this.mac = "";
    }

    public String toString() {
        return online + " " + device_id + " " + firmware + " " + wifi + " " + mac;
    }

    public int getFirmware() {
        return firmware;
    }

    public int getWifi() {
        return wifi;
    }

    public boolean isOnline() {
        return online;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getMacAddress() {
        return mac;
    }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setMacAddress(String mac) {
        this.mac = mac;
    }
}

/*
 * Holds the state of one device setup: the values the device has reported or the user has entered,
 * and pairs of flags that WifiSetupController sets as replies arrive. isCredentialsReady,
 * isSignalReady and isIdentityReady each combine two flags, and the controller forwards a reply
 * only when the pair is complete. The controller clears a pair before re-requesting it, so old
 * acknowledgements do not count for a new attempt.
 */
package com.braterix.remote.airconditioner.mainapp.setup.wifi;

public class WifiSetupState {
    /**
     * The six flags form three pairs: SSID and password, AP info and quality, unique id and
     * discovery.
     */
    private boolean ssidSet = false;
    private boolean passwordSet = false;
    private boolean apInfoSet = false;
    private boolean qualityOk = false;
    private boolean uniqueIdSet = false;
    private boolean discoverSet = false;

    /**
     * Already clamped to 0..100 by the controller before it is stored.
     */
    private int signalQuality = 0;

    private String deviceName;
    private String apSsid;
    private String userSsid;
    private String userPassword;
    private String macAddress;

    private boolean configSaved = false;
    private boolean autoJoin = true;
    private boolean debugMode = false;

    /**
     * Set from the numeric PROTOCOL_VERSION reply; stays 0 when that reply is not a number.
     */
    private int channel = 0;
    /**
     * Replaced only by a non-empty WIFI_ADV_SETTING reply.
     */
    private String bandwidth = "HT20";

    public void setPasswordSet(boolean state) {
        passwordSet = state;
    }

    public void setSsidSet(boolean state) {
        ssidSet = state;
    }

    public void setApInfoSet(boolean state) {
        apInfoSet = state;
    }

    public void setQualityOk(boolean state) {
        qualityOk = state;
    }

    public void setUniqueIdSet(boolean state) {
        uniqueIdSet = state;
    }

    public void setDiscoverSet(boolean state) {
        discoverSet = state;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * True only after both credential acknowledgements succeed; a failed reply of either kind sets
     * it back to false.
     */
    public boolean isCredentialsReady() {
        return passwordSet && ssidSet;
    }

    public boolean isSignalReady() {
        return apInfoSet && qualityOk;
    }

    public boolean isIdentityReady() {
        return uniqueIdSet && discoverSet;
    }

    public void setApSsid(String ssid) {
        apSsid = ssid;
    }

    public void setSignalQuality(int quality) {
        signalQuality = quality;
    }

    public String getApSsid() {
        return apSsid;
    }

    public void setUserSsid(String ssid) {
        userSsid = ssid;
    }

    public void setUserPassword(String password) {
        userPassword = password;
    }

    public boolean isAutoJoin() {
        return autoJoin;
    }

    public void setMacAddress(String macAddr) {
        macAddress = macAddr;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int ch) {
        channel = ch;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(String bW) {
        bandwidth = bW;
    }
}

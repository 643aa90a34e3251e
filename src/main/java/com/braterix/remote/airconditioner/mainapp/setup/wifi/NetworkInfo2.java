/*
 * Holds one surveyed wireless network as strings, together with a signal level bucketed from the
 * raw value, an uptime stamp, a priority and a miss counter. SurveyResults fills these from each
 * survey and uses the miss counter to drop networks that stop appearing.
 */
package com.braterix.remote.airconditioner.mainapp.setup.wifi;

/*
Attributes of one network found by a site survey
 */
public class NetworkInfo2 {
    private String  channel = "",
            ssid = "",
            bssid = "",
            security = "",
            signalLevel = "";
    private int lastSeen;
    private int priority = 0;
    private int missCount = 0;

    public NetworkInfo2() {  //blank Object

    }

    /**
     * Only the SSID is set and priority is -10000; the signal level stays empty, which orders
     * below "0", so SurveyComparator places this entry after all measured ones.
     */
    public NetworkInfo2(String creds) {
        ssid = creds;
        priority = -10000;
    }

    public void setChannel(String value) {
        channel = value;
    }

    public void setSsid(String value) {
        ssid = value;
    }

    public void setBssid(String value) {
        bssid = value;
    }

    public void setSecurity(String value) {
        security = value;
    }

    // maps the raw signal value to a level from "0" to "4"
    public void setSignalLevel(String signalDbm) {
        try {
            int strength = Integer.parseInt(signalDbm);
            if (strength == 0) {
                signalLevel = "0";
            } else if (strength < 12) {
                signalLevel = "1";
            } else if (strength < 48) {
                signalLevel = "2";
            } else if (strength < 86) {
                signalLevel = "3";
            } else {
                signalLevel = "4";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            signalLevel = "0";
        }
    }

    public void setLastSeen(int value) {
        lastSeen = value;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSecurity() {
        return security;
    }

    public int getPriority() {
        return priority;
    }

    public String getSignalLevel() {
        return signalLevel;
    }

    public boolean isSecurityNone() {
        // Case-insensitive, so "none" and "None" also count as open.
        return security.equalsIgnoreCase("NONE");
    }

    public void resetMissCount() { this.missCount = 0; }

    /**
     * Incremented once per mergeNetworks call and reset when the network shows up in the survey.
     */
    public void incrementMissCount() { this.missCount++; }

    public int getMissCount() { return missCount; }
}

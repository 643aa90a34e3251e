/*
 * Builds device commands and hands them to the shared CommandQueue. Methods that take a callback
 * string pass it as the frame's sequence. The queue uses that value only when it has exactly two
 * characters; otherwise it uses its own counter. The connection thread also uses echoHost to send
 * keep-alives.
 */
package com.braterix.remote.airconditioner.comm;

import android.util.Log;

/**
 * Each command is "N" plus a two-letter CommandCode plus an optional argument. The queue
 * turns the whole string into bytes before framing it.
 */
public class CommandSender {
    private CommandQueue queue = null;

    public CommandSender(CommandQueue queue) {
        this.queue = queue;
    }

    /**
     * The SSID is appended as given. The callback becomes the sequence field if it has two
     * characters.
     */
    public void setWifiSsid(String ssid, String callback) {
        this.queue.enqueue("N" + CommandCode.WIFI_SSID.getCode() + ssid, callback);
    }

    public void setWifiPassword(String password, String callback) {
        this.queue.enqueue("N" + CommandCode.WIFI_PASSWORD.getCode() + password, callback);
    }

    public void requestApInfo() {
        this.queue.enqueue("N" + CommandCode.WIFI_AP_INFO.getCode());
    }

    public void requestAdvSetting() {
        this.queue.enqueue("N" + CommandCode.WIFI_ADV_SETTING.getCode());
    }

    /**
     * Uses the same code as requestAdvSetting; the only difference is the appended setting.
     */
    public void setAdvSetting(String setting) {
        this.queue.enqueue("N" + CommandCode.WIFI_ADV_SETTING.getCode() + setting);
    }

    public void discoverDevices() {
        this.queue.enqueue("N" + CommandCode.DISCOVER_CMD.getCode());
    }

    public void setStartCondition(String startCond) {
        this.queue.enqueue("N" + CommandCode.SET_START_COND.getCode() + startCond);
    }

    public void requestInfraredRx() {
        this.queue.enqueue("N" + CommandCode.INFRARED_RX.getCode());
    }

    public void echoHost(String text) {
        String msg = "N" + CommandCode.ECHO_HOST.getCode() + text;
        // Every echo, keep-alives included, is logged at error level before it is queued.
        Log.e("ambiwifi", msg);
        this.queue.enqueue(msg);
    }

    public void requestUniqueId() {
        this.queue.enqueue("N" + CommandCode.UNIQUE_ID.getCode());
    }

    public void requestProtocolVersion() {
        this.queue.enqueue("N" + CommandCode.PROTOCOL_VERSION.getCode());
    }

    public void requestSiteSurvey() {
        this.queue.enqueue("N" + CommandCode.SITE_SURVEY.getCode());
    }

    public void requestSiteSurveyJson() {
        this.queue.enqueue("N" + CommandCode.SITE_SURVEY_JSON.getCode());
    }
}

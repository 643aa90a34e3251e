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
     * The callback, when it is exactly two characters, replaces the automatic sequence number in
     * the frame.
     */
    public void setWifiSsid(String ssid, String callback) {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.WIFI_SSID.getCode();
        this.queue.enqueue(msg3 + ssid, callback);
    }

    public void setWifiPassword(String password, String callback) {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.WIFI_PASSWORD.getCode();
        this.queue.enqueue(msg3 + password, callback);
    }

    /**
     * Requests without a callback always get the queue's next automatic sequence number.
     */
    public void requestApInfo() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.WIFI_AP_INFO.getCode();
        this.queue.enqueue(msg3);
    }

    public void requestAdvSetting() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.WIFI_ADV_SETTING.getCode();
        this.queue.enqueue(msg3);
    }

    /**
     * Uses the same code WN as requestAdvSetting. Only the appended argument distinguishes setting
     * from requesting.
     */
    public void setAdvSetting(String setting) {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.WIFI_ADV_SETTING.getCode();
        this.queue.enqueue(msg3 + setting);
    }

    public void discoverDevices() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.DISCOVER_CMD.getCode();
        this.queue.enqueue(msg3);
    }

    public void setStartCondition(String startCond) {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.SET_START_COND.getCode();
        this.queue.enqueue(msg3 + startCond);
    }

    public void requestInfraredRx() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.INFRARED_RX.getCode();
        this.queue.enqueue(msg3);
    }

    /**
     * The connection thread calls this with "KEEP ALIVE" as its keep-alive. Every echo is also
     * logged at error level.
     */
    public void echoHost(String text) {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.ECHO_HOST.getCode();
        String msg4 = msg3 + text;
        Log.e("ambiwifi", msg4);
        this.queue.enqueue(msg4);
    }

    public void requestUniqueId() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.UNIQUE_ID.getCode();
        this.queue.enqueue(msg3);
    }

    public void requestProtocolVersion() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.PROTOCOL_VERSION.getCode();
        this.queue.enqueue(msg3);
    }

    public void requestSiteSurvey() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.SITE_SURVEY.getCode();
        this.queue.enqueue(msg3);
    }

    public void requestSiteSurveyJson() {
        String msg = "";
        String msg2 = msg + "N";
        String msg3 = msg2 + CommandCode.SITE_SURVEY_JSON.getCode();
        this.queue.enqueue(msg3);
    }
}

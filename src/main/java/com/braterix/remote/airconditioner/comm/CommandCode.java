/*
 * Maps each device command to its two-letter wire code, and maps a code back to its command with
 * fromCode. ResponseDispatcher sends a command's ordinal as the Message.what, so reordering or
 * inserting constants changes the numbers that handlers receive. Codes are compared
 * case-insensitively.
 */
package com.braterix.remote.airconditioner.comm;

public enum CommandCode {
    /**
     * The empty code matches here, so fromCode("") returns UNKNOWN_CMD rather than null.
     */
    UNKNOWN_CMD(""),
    ECHO_HOST("EH"),
    RESET_HOST("RH"),
    RESET_SLAVE("RS"),
    DISCOVER_CMD("DC"),
    RECEIVED_IR_GET("RG"),
    SLAVEFW_UPDATE("SU"),
    WIFI_PASSWORD("WP"),
    WIFI_SSID("WS"),
    SETUP_DONE("SD"),
    SITE_SURVEY("SS"),
    SITE_SURVEY_JSON("SJ"),
    SYSTEM_COMMAND("SC"),
    SYSTEM_LOG("SL"),
    FIRMWARE_HOST_WGET("UH"),
    FIRMWARE_SLAVE_WGET("US"),
    USB_SLAVE_UPDATE("UU"),
    FIRMWARE_BOOTLOADER("UB"),
    FIRMWARE_VERSION("FV"),
    PROTOCOL_VERSION("PV"),
    DEVS_LIST("DL"),
    FACTORY_RESET("FR"),
    VISUAL_RESPONSE("VR"),
    IP_ADDRESS("IP"),
    WIFI_AP_INFO("WA"),
    WIFI_QUALITY_PERCENT("WQ"),
    WIFI_SIGNAL_DBM("WD"),
    WIFI_ADV_SETTING("WN"),
    CLOUD_ADDRESS("CA"),
    CLOUD_DISCONNECT("CD"),
    USB_LOGGING_STATUS("UL"),
    BOOTLOADER_VERSION("BV"),
    BEACON_CMD("IB"),
    HARDWARE_REVISION_CMD("HR"),
    SLAVE_PROTOCOL("SP"),
    ANALOG_SENSOR("AS"),
    UNIQUE_ID("ID"),
    TEMPERATURE("TP"),
    HUMIDITY("HM"),
    LUMINOSITY("LU"),
    BUZZER_ONOFF("BZ"),
    INFRARED_RX("RX"),
    INFRARED_RB("RB"),
    INFRARED_RZ("RZ"),
    INFRARED_RN("RN"),
    INFRARED_TX("TX"),
    INFRARED_TZ("TZ"),
    INFRARED_TN("TN"),
    SET_START_COND("FC"),
    SET_FREQ("FQ"),
    SET_MIN_LEN("FM"),
    SET_MIN_PULSE_LEN("FP"),
    SET_TIMEOUT("FT"),
    FIRMWARE("FW"),
    CLOSE("CL"),
    LED_HANDLER("LD"),
    LED_LEVEL("LL"),
    PIR_LOAD("PL"),
    PIR_COUNT("PC"),
    /**
     * Shares "RS" with RESET_SLAVE, which is declared first, so fromCode("RS") always returns
     * RESET_SLAVE and never this constant.
     */
    RESET_MCU("RS"),
    UP_TIME("UT"),
    SLAVE_VERSION("SV"),
    BUILD_VER("BN"),
    BUILD_TIME("BT"),
    PCB_VERSION("HV"),
    SLAVE_MODE("MO"),
    RESET_DEFAULT("RD"),
    TX_POWER("TL"),
    BUZZERLEVEL("BL"),
    BUZZERBEEP("BB"),
    GET_ENERGY_CT("CT");
    
    private String code;

    CommandCode(String c) {
        this.code = c;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Scans the constants in declaration order and returns the first match; for example, "tp"
     * gives TEMPERATURE. Returns null for null input or for a code that no constant has.
     */
    public static CommandCode fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (CommandCode r : values()) {
            if (code.equalsIgnoreCase(r.code)) {
                return r;
            }
        }
        return null;
    }
}

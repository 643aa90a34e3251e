/*
 * Carries a device's settings as plain fields, one per setting, with a getter and setter for each.
 * The wifi field is bound to a JSON key that is not a legal Java name. LED brightness is stored as
 * a raw integer. getLED and convertLED_brightness map it to and from a fraction over the range 25
 * to 10000.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

import com.google.gson.annotations.SerializedName;

/**
 * Container class for Device Settings
 */
public class DeviceSettings {

    /**
     * Named values for the wifi field; 0 means none.
     */
    public static final int wifi_adv_setting_none = 0;
    public static final int wifi_adv_setting_20M = 20;
    public static final int wifi_adv_setting_40M = 40;

    private String device_id;

    /**
     * Gson binds this field to the JSON key wifi_802.11n, which cannot be written as a Java
     * identifier.
     */
    @SerializedName("wifi_802.11n")
    private int wifi;

    private String start_condition;
    private int timeout;
    private int reverse_lookup;
    private int auto_led_brightness;
    private int buzzer_volume;
    private int led_brightness;
    private int tx_power;

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public int getWifi() {
        return wifi;
    }

    public String getStart_condition() {
        return start_condition;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getReverse_lookup() {
        return reverse_lookup;
    }

    public int getAuto_led_brightness() {
        return auto_led_brightness;
    }

    public int getBuzzer_volume() {
        return buzzer_volume;
    }

    public int getLed_brightness() {
        return led_brightness;
    }

    public void setStart_condition(String start_condition) {
        this.start_condition = start_condition;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setReverse_lookup(int reverse_lookup) {
        this.reverse_lookup = reverse_lookup;
    }

    public void setAuto_led_brightness(int auto_led_brightness) {
        this.auto_led_brightness = auto_led_brightness;
    }

    public void setBuzzer_volume(int buzzer_volume) {
        this.buzzer_volume = buzzer_volume;
    }

    public void setLed_brightness(int led_brightness) {
        this.led_brightness = led_brightness;
    }

    public void setTx_power(int tx_power) {
        this.tx_power = tx_power;
    }

    public int getTx_power() {
        return tx_power;
    }

    /**
     * Maps the raw brightness linearly onto a fraction: 25 gives 0, 10000 gives 1 and 5012 gives
     * about 0.5. Raw values outside 25 to 10000 give results below 0 or above 1.
     */
    public float getLED() {
        return (led_brightness - 25F)/(10000F-25);
    }

    /**
     * Inverse of getLED, with the cast truncating toward zero: 0.5 becomes 0.5 * 9975 + 25 =
     * 5012.5 and is stored as 5012, so a round trip can lose one step.
     */
    public int convertLED_brightness(float led) {
        return (int) ( led * (10000F - 25) + 25);
    }
}

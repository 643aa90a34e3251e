/*
 * Wraps one string; setValue stores "temperature" as "temp", while the constructor stores its
 * argument unchanged.
 */
package com.braterix.remote.airconditioner.mainapp.settings2;

public class SettingValue {

    private String value = new String();

    public SettingValue() {}

    public SettingValue(String value) {
        super();
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = normalizeKey(value);
    }

    /*
     * Maps "temperature" to its short key "temp"
     */
    private String normalizeKey(String key) {
        // A null key throws NullPointerException here.
        if (key.equals("temperature")) {
            return "temp";
        }
        return key;
    }
}

/*
 * Holds one device's mode preference: a device id, a quantity string, a JSON map, and five mode
 * flags stored as integers in an inner Modes object. The boolean getters treat a flag as on only
 * when it equals 1. The setters store 1 for true and 0 for false, so any other value that arrives
 * from outside reads as off. equals and hashCode cover all four fields, and Modes is compared flag
 * by flag.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

import com.google.gson.JsonObject;

/**
 * Container class for entry in list of device specific mode preference.
 */
public class DeviceModePreference {
    /**
     * Created up front so the flag accessors work on a new instance; if this were replaced by
     * null, every mode getter and setter would throw.
     */
    private Modes modes = new Modes();
    private String device_id;
    private String quantity;
    /**
     * Starts as an empty JSON object rather than null and is compared by content in equals.
     */
    private JsonObject map = new JsonObject();

    public DeviceModePreference() {
    }

    /**
     * Compares modes, device, quantity and map. Modes compares its flags by value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceModePreference that = (DeviceModePreference) o;

        if (modes != null ? !modes.equals(that.modes) : that.modes != null) return false;
        if (device_id != null ? !device_id.equals(that.device_id) : that.device_id != null)
            return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null)
            return false;
        return map != null ? map.equals(that.map) : that.map == null;

    }

    /**
     * Combines the same four fields as equals with the usual 31 multiplier, so equal preferences
     * get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = modes != null ? modes.hashCode() : 0;
        result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (map != null ? map.hashCode() : 0);
        return result;
    }

    /**
     * Only the value 1 counts as on, so a stored 2 or -1 reads as false.
     */
    public boolean isAuto() {
        return modes.auto == 1;
    }

    public boolean isFan() {
        return modes.fan == 1;
    }

    public boolean isDry() {
        return modes.dry == 1;
    }

    public boolean isHeat() {
        return modes.heat == 1;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getQuantity() {
        return quantity;
    }

    public boolean isCool() {
        return modes.cool == 1;
    }

    /**
     * Each setter stores 1 or 0, the form the getters test for.
     */
    public void setAuto(boolean mode) {
        modes.auto = mode ? 1 : 0;
    }

    public void setFan(boolean mode) {
        modes.fan = mode ? 1 : 0;
    }

    public void setDry(boolean mode) {
        modes.dry = mode ? 1 : 0;
    }

    public void setHeat(boolean mode) {
        modes.heat = mode ? 1 : 0;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setCool(boolean mode) {
        modes.cool = mode ? 1 : 0;
    }

    /**
     * Non-static inner class holding the five mode flags, each expected to be 0 or 1.
     */
    public class Modes {
        public int cool;
        public int heat;
        public int auto;
        public int dry;
        public int fan;

        /**
         * The explicit zeroing matches Java's default, so a new preference has every mode off.
         */
        public Modes() {
            cool = 0;
            heat = 0;
            auto = 0;
            dry = 0;
            fan = 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Modes that = (Modes) o;

            return cool == that.cool && heat == that.heat && auto == that.auto
                    && dry == that.dry && fan == that.fan;
        }

        /**
         * Folds the flags in the fixed order cool, heat, auto, dry, fan. For example, only cool at
         * 1 gives 1, 31, 961, 29791 and then 923521.
         */
        @Override
        public int hashCode() {
            int result = cool;
            result = 31 * result + heat;
            result = 31 * result + auto;
            result = 31 * result + dry;
            result = 31 * result + fan;
            return result;
        }
    }
}

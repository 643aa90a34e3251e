/*
 * Holds the user's target values for each control mode and returns the one that fits the mode
 * reported by the shared ClimateSettings. The temperature and humidity setters keep their values
 * inside fixed bands by replacing out-of-range input with a fallback. Away values are stored per
 * AwayMode, and a missing or negative one gives way to the enum default.
 */
package com.braterix.remote.airconditioner.mainapp.control;

import java.util.HashMap;

public class ComfortController {
    com.braterix.remote.airconditioner.mainapp.core.ClimateSettings state;

    /**
     * Temperature value if controlling in Temp mode
     */
    private double temperature = 20.0;

    /** Value of the Away mode values set by user. */
    HashMap<AwayMode, Float> awayValues;

    /**
     * Humidity value if controlling in Humidex mode
     */
    private double humidity = 31.0;

    private double fallbackTemperature;

    private double offset;

    /**
     * Factor, mapped to a level by getFactorLevel()
     */
    private double factor = 1.0;

    private boolean factorSet = false;

    /**
     * Set once the humidity has been updated
     */
    boolean humidityUpdated;


    boolean enabled;

    public ComfortController(com.braterix.remote.airconditioner.mainapp.core.ClimateSettings state) {
        awayValues = new HashMap<>();
        this.state = state;
        fallbackTemperature = 30.0;
        offset = 0.0;
        humidity = 30.0;
        humidityUpdated = false;
        enabled = false;
    }

    /**
     * The mode is read from state on each call, so the result follows mode changes made elsewhere
     * without any notification.
     */
    public double getTargetValue() {
        if (state.getMode() == ControlMode.AWAY) {
            return getAwayValue(state.getTemperatureType());
        } else if (state.getMode() == ControlMode.COMFORT) {
            return 1.0;
        } else if (state.getMode() == ControlMode.HUMIDEX) {
            return humidity;
        } else {
            return temperature;
        }
    }

    /**
     * Values outside 18..32 are not clamped but replaced by 20, so 35 yields 20, not 32.
     */
    public void setTemperature(double temperature) {
        this.temperature = 20.0;
        if (temperature <= 32.0 && temperature >= 18.0)
            this.temperature = temperature;
    }

    public void setAwayValue(AwayMode awayType, float level) {
        awayValues.put(awayType, level);
    }

    public float getAwayValue(AwayMode awayMode) {
        if (awayValues.containsKey(awayMode) && awayValues.get(awayMode) >= 0f) {
            return awayValues.get(awayMode);
        }
        return awayMode.getDefaultValue();
    }


    public double getFactor() {
        return factor;
    }

    public int getFactorLevel() {
        // Negates and rounds the factor, adds 3 and clamps to 0..6: factor 1.0 gives 2, -2.4 gives
        // 5, 5.0 gives 0, and 0.5 gives 3 because Math.round(-0.5) is 0.
        return Math.min(Math.max(0, (int) Math.round(-getFactor()) + 3), 6);
    }

    public double getTemperature() {
        return temperature;
    }

    public void setFactor(double factor) {
        this.factorSet = true;
        this.factor = factor;
    }

    public boolean isFactorSet() {
        return factorSet;
    }

    /**
     * Input outside 10..60 becomes 30, and humidityUpdated is set even then.
     */
    public void setHumidity(double humidity) {
        if (humidity >= 10.0 && humidity <= 60.0) {
            this.humidity = humidity;
        } else {
            this.humidity = 30.0;
        }
        this.humidityUpdated = true;
    }
}

/*
 * Keeps a device's current and target temperature and humidity, each with its unit string, set in
 * groups by setTemperature and setHumidity. The constructor starts targets at 0, readings at -273
 * and units empty until a setter runs. hashCode mixes the inherited hash with every field, so
 * states with different values normally hash differently.
 */
package com.braterix.remote.airconditioner.mainapp.core;

public class ClimateStatus extends PersistentModel {
    private double targetTemperature;
    private double targetHumidity;
    private double temperature;
    private double humidity;
    private String temperatureUnit;
    private String humidityUnit;

    public ClimateStatus(String deviceid) {
        super(deviceid);
        targetTemperature = 0;
        targetHumidity = 0;
        temperature = -273;
        humidity = -273;
        temperatureUnit = "";
        humidityUnit = "";
    }

    public double getTemperature() {
        return temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getHumidityUnit() {
        return humidityUnit;
    }

    /**
     * Target, reading and unit are replaced together, and no range or unit check is applied.
     */
    public void setTemperature(double targetTemp, double temp, String unit) {
        targetTemperature = targetTemp;
        temperature = temp;
        temperatureUnit = unit;
    }

    public void setHumidity(double targetHum, double hum, String unit) {
        targetHumidity = targetHum;
        humidity = hum;
        humidityUnit = unit;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long targetTempLong = Double.doubleToLongBits(targetTemperature);
        long targetHumLong = Double.doubleToLongBits(targetHumidity);
        long tempLong = Double.doubleToLongBits(temperature);
        long humLong = Double.doubleToLongBits(humidity);

        // Each double is folded to an int by XORing the high and low 32 bits of its bit pattern,
        // the same mix Double.hashCode uses. Each result then joins the running multiply-by-31
        // chain; a null unit adds 0.
        result = 31 * result + (int)(targetTempLong ^ (targetTempLong >>> 32));
        result = 31 * result + (int)(targetHumLong ^ (targetHumLong >>> 32));
        result = 31 * result + (int)(tempLong ^ (tempLong >>> 32));
        result = 31 * result + (int)(humLong ^ (humLong >>> 32));
        result = 31 * result + (temperatureUnit != null ? temperatureUnit.hashCode() : 0);
        result = 31 * result + (humidityUnit != null ? humidityUnit.hashCode() : 0);
        return result;
    }
}

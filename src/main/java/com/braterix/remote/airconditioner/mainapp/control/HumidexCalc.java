package com.braterix.remote.airconditioner.mainapp.control;

public class HumidexCalc {

    /**
     * Calculate humidex from relative humidity and temperature
     * @param tempCelcius temperature in Celcius
     * @param relHum [0..100]
     * @return humidex in Celcius
     */
    public static double calculateHumidex(double tempCelcius, double relHum) {
        // 6.112·10^(7.5T/(237.7+T))·RH/100 is vapour pressure in hPa. For 30 °C at 50 % this gives
        // about 36.2.
        double humidexCelcius = tempCelcius + (
                Math.pow(10.0, 7.5 * tempCelcius / (237.7 + tempCelcius)) * 6.112 * relHum / 100.0 - 10.0
        ) * (5.0/9.0);

        return humidexCelcius;
    }
}

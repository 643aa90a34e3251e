/*
 * Holds one chart sample: a timestamp plus temperature and humidity readings. -273.0 marks a
 * missing reading, which ChartRenderer checks on temperature and humidity to break lines; toString
 * prints the time and temperature.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.chart;

import java.util.Date;

public class SamplePoint {

    public double temperature = -273.0;

    public double highTemperature = -273.0;

    public double lowTemperature = -273.0;

    public double humidity = -273.0;

    public double lowHumidity = -273.0;

    public String note = "";

    public Date time;

    public SampleInfo details = new SampleInfo();

    public class SampleInfo {
        public String title = "";
        public String unit = "";
        public String prefix = "";
        public String suffix = "";
        public String source = "";

        public int level = -273;
    }

    @Override
    public String toString() {
        return (time == null ? "null" : time.toString()) + " " + String.valueOf(temperature);
    }
}

/*
 * Holds the chart samples for one device, plus the date range and value bounds the chart shows.
 * applyJson rebuilds the samples from a server JSON payload. The constructor sets defaults and
 * then calls the inherited load(), so persisted state may replace them before the object is used.
 * applyJson clears and refills points while holding the list's monitor, raises the new-data flag
 * and marks the model loaded. The new-data flag stays raised until setNewData(false) is called.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.dashboard.chart.SamplePoint;
import com.braterix.remote.airconditioner.mainapp.util.DateParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartHistory extends PersistentModel {
    private ArrayList<SamplePoint> points = new ArrayList<>();
    private ArrayList<SamplePoint> archivedPoints = new ArrayList<>();
    private Date startDate;
    private Date endDate;
    double minTemperature;
    double maxTemperature;

    double minHumidity;
    double maxHumidity;
    private boolean newData;

    public ChartHistory(String deviceid) {
        super(deviceid);
        startDate = new Date(0);
        endDate = new Date(0);
        minTemperature = -100;
        maxTemperature = 100;
        minHumidity = -100;
        maxHumidity = 100;
        newData = false;
        load();
    }

    /**
     * Keeps the given Date references rather than copies, so later changes to those objects show
     * through the getters.
     */
    public void setRange(Date startDate, Date endDate) {

        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Absolute gap between the range end and the application's current time, truncated to whole
     * minutes. For example, an end 150,000 ms before now gives 150000/1000/60 = 2. With the
     * constructor's end date of time 0, the result is the minutes since the epoch.
     */
    public int getAgeMinutes() {
        return (int)(Math.abs(getEndDate().getTime() - AmbiApplication.getInstance().getNow().getTime()) / 1000 / 60);
    }

    public ArrayList<SamplePoint> getPoints() {
        return points;
    }

    @Override
    public void applyJson(JSONObject response) {
        try {

            // Locks the list so a reader synchronizing on the same list never sees it half
            // rebuilt. The bounds go back to the constructor's starting values for each payload.
            synchronized (points) {
                points.clear();
                minTemperature = -100;
                maxTemperature = 100;
                minHumidity = -100;
                maxHumidity = 100;
                setNewData(true);
                // A missing or non-array "data" entry throws here and the outer catch ends
                // parsing, leaving points empty; setLoaded still runs.
                final JSONArray historyData = response.getJSONArray("data");
                for (int i = 0; i < historyData.length(); i++) {
                    SamplePoint point = new SamplePoint();
                    JSONObject data = historyData.getJSONObject(i);
                    // A null or absent temperature leaves the point's field at its default. A
                    // present but non-numeric value is logged and skipped without dropping the
                    // point.
                    if(!data.isNull("temperature")) {
                        try {
                            point.temperature = data.getDouble("temperature");
                            maxTemperature = Math.min(point.temperature, maxTemperature);
                            minTemperature = Math.max(point.temperature, minTemperature);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(!data.isNull("humidity")) {
                        try {
                            point.humidity = data.getDouble("humidity");
                            maxHumidity = Math.min(point.humidity, maxHumidity);
                            minHumidity = Math.max(point.humidity, minHumidity);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // If the time string does not parse, the stack trace is printed and the point
                    // is still added with its time unset. A missing "time" key instead throws to
                    // the outer catch, which ends the loop with the points added so far.
                    try {
                        point.time = DateParser.parse(data.getString("time")).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    points.add(point);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, so the model counts as loaded after any call.
        setLoaded(true);
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public double getMinHumidity() {
        return minHumidity;
    }

    public double getMaxHumidity() {
        return maxHumidity;
    }

    public boolean hasNewData() {
        return newData;
    }

    public void setNewData(boolean b) {
        newData = b;
    }
}

/*
 * Holds statistics for one id, parsed from a JSON document: indoor and outdoor readings, set-point
 * and running-time periods, mode usage, comfort factors and a comfort map. applyJson stores the
 * JSON and then, for each section under "data", either refills the matching list or clears it when
 * the key is absent, so each call replaces the earlier contents. Loaders that read dates drop
 * entries whose dates fail to parse. The getters return the live lists, and addFeedback adds a
 * point to the comfort map in memory only.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.util.DateParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsData extends PersistentModel {
    String title = "";

    List<HistoryEntry> outdoorTemps = new ArrayList<>();

    List<HistoryEntry> indoorTemps = new ArrayList<>();
    List<HistoryEntry> setPoints = new ArrayList<>();
    List<ModeUsage> modeUsage = new ArrayList<>();
    List<HistoryEntry> runningTimes = new ArrayList<>();
    List<HistoryEntry> comfortFactors = new ArrayList<>();

    public StatsData(String id) {
        super(id);
        load();
    }

    /**
     * One map per instance; loadComfortMap clears and refills its entries, and reset empties it
     * when the section is missing.
     */
    StatsData.ComfortMap comfortMap = new StatsData.ComfortMap();

    public List<HistoryEntry> getComfortFactors() {
        return comfortFactors;
    }

    /**
     * Returns null on a ParseException; every loader that reads dates drops an entry whose date is
     * null.
     */
    Date parseDate(String string) {
        Date date = null;
        try {
            date = DateParser.parse(string).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Expects objects with timestamp, temperature and humidity; the list is cleared first, and a
     * malformed entry is skipped without affecting the others.
     */
    void loadHistory(List<HistoryEntry> store, JSONArray jsonArray) {
        List<HistoryEntry> list = Collections.synchronizedList(store);
        synchronized (list) {
            list.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    Date date = parseDate(entry.getString("timestamp"));
                    if (date != null) {
                        StatsData.HistoryEntry item = new StatsData.HistoryEntry();
                        item.timestamp = date;
                        item.temperature = entry.getDouble("temperature");
                        item.humidity = entry.getDouble("humidity");
                        list.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expects a two-element array: index 0 holds the data and type header, index 1 the points with
     * timestamp, temperature and feedback. One try covers everything, so a failure in the header
     * keeps the previous points, and a failure in a point stops the loop, keeping the points read
     * so far.
     */
    void loadComfortMap(JSONArray jsonArray) {
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            JSONArray comfortMapEntries = jsonArray.getJSONArray(1);
            comfortMap.data = jsonObject.getInt("data");
            comfortMap.type = jsonObject.getString("type");
            List<HistoryEntry> store = Collections.synchronizedList(comfortMap.entries);
            synchronized (store) {
                store.clear();
                for (int i = 0; i < comfortMapEntries.length(); i++) {
                    JSONObject entry = comfortMapEntries.getJSONObject(i);
                    Date date = parseDate(entry.getString("timestamp"));
                    if (date != null) {
                        StatsData.HistoryEntry mapEntry = new StatsData.HistoryEntry();
                        mapEntry.temperature = entry.getDouble("temperature");
                        mapEntry.value = entry.getDouble("feedback");
                        mapEntry.timestamp = date;
                        store.add(mapEntry);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry needs from, to and a values object with six numeric keys; a missing key skips
     * that entry only.
     */
    void loadModeUsage(JSONArray jsonArray) {
        List<ModeUsage> usageList = Collections.synchronizedList(modeUsage);
        synchronized (usageList) {
            usageList.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    JSONObject values = entry.getJSONObject("values");
                    Date from = parseDate(entry.getString("from"));
                    Date to = parseDate(entry.getString("to"));
                    if (from != null && to != null) {
                        StatsData.ModeUsage usageEntry = new StatsData.ModeUsage();
                        usageEntry.awayOff = values.getDouble("away_off");
                        usageEntry.awayOn = values.getDouble("away_on");
                        usageEntry.temperature = values.getDouble("temperature");
                        usageEntry.manual = values.getDouble("manual");
                        usageEntry.off = values.getDouble("off");
                        usageEntry.comfort = values.getDouble("comfort");
                        usageEntry.start = from;
                        usageEntry.end = to;
                        usageList.add(usageEntry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used for both running times and set points: each entry fills from, to and value, and
     * timestamp, temperature and humidity keep their defaults.
     */
    void loadPeriods(List<HistoryEntry> store, JSONArray jsonArray) {
        List<HistoryEntry> list = Collections.synchronizedList(store);
        synchronized (list) {
            list.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject entry = jsonArray.getJSONObject(i);
                    Date from = parseDate(entry.getString("from"));
                    Date to = parseDate(entry.getString("to"));
                    if (from != null && to != null) {
                        StatsData.HistoryEntry item = new StatsData.HistoryEntry();
                        item.from = from;
                        item.to = to;
                        item.value = entry.getDouble("value");
                        list.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * No dates are read here, only type and value, so an entry is dropped only when one of those
     * two keys fails.
     */
    void loadComfortFactors(JSONArray jsonArray) {
        List<HistoryEntry> store = Collections.synchronizedList(comfortFactors);

        synchronized (store) {
            store.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject object = jsonArray.getJSONObject(i);
                    HistoryEntry factor = new StatsData.HistoryEntry();
                    factor.type = object.getString("type");
                    factor.value = object.getDouble("value");
                    store.add(factor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void applyJson(JSONObject jsonObject) {
        super.applyJson(jsonObject);
        try {
            // A missing data object throws here; every list then keeps its previous contents, and
            // loaded is still set below.
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject environment;
            // Outdoor and indoor are handled on their own, so one can be refreshed while the other
            // is cleared.
            if (data.has("temperature_and_humidity")) {
                environment = data.getJSONObject("temperature_and_humidity");
                if (environment.has("outdoor")) {
                    loadHistory(outdoorTemps, environment.getJSONArray("outdoor"));
                } else {
                    outdoorTemps.clear();
                }

                if (environment.has("indoor")) {
                    loadHistory(indoorTemps, environment.getJSONArray("indoor"));
                } else {
                    indoorTemps.clear();
                }
            } else {
                indoorTemps.clear();
                outdoorTemps.clear();
            }

            if (data.has("comfort_map")) {
                loadComfortMap(data.getJSONArray("comfort_map"));
            } else {
                comfortMap.reset();
            }

            if (data.has("mode_usage")) {
                loadModeUsage(data.getJSONArray("mode_usage"));
            } else {
                modeUsage.clear();
            }

            if (data.has("comfort_factors")) {
                loadComfortFactors(data.getJSONArray("comfort_factors"));
            } else {
                comfortFactors.clear();
            }

            if (data.has("ac_running_time")) {
                loadPeriods(runningTimes, data.getJSONArray("ac_running_time"));
            } else {
                runningTimes.clear();
            }

            if (data.has("ac_set_points")) {
                loadPeriods(setPoints, data.getJSONArray("ac_set_points"));
            } else {
                setPoints.clear();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        setLoaded(true);
    }

    public List<HistoryEntry> getOutdoorTemps() {
        return outdoorTemps;
    }

    public List<HistoryEntry> getIndoorTemps() {
        return indoorTemps;
    }

    public List<HistoryEntry> getRunningTimes() {
        return runningTimes;
    }

    public List<HistoryEntry> getSetPoints() {
        return setPoints;
    }

    public StatsData.ComfortMap getComfortMap() {
        return comfortMap;
    }

    /**
     * Adds one comfort feedback (3 too hot .. -3 freezing, as the map's points hold it) to the
     * comfort map, at this time and the unit's current temperature.
     */
    public void addFeedback(int feedback) {
        StatsData.HistoryEntry entry = new StatsData.HistoryEntry();
        // The temperature comes from the controller registered for the same id; the timestamp
        // stays at the entry's creation time.
        entry.temperature = AmbiApplication.getInstance().getAppDataManager().getController(getId()).getTemperature();
        entry.value = feedback;
        // Not stored: the next applyJson, which refills or resets the comfort map, discards it.
        comfortMap.entries.add(entry);
    }

    public List<ModeUsage> getModeUsage() {
        return modeUsage;
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its StatsData; both dates
     * default to the creation time.
     */
    public class ModeUsage {
        public double temperature;
        public double awayOff;
        public double awayOn;
        public double manual;
        public double off;
        public double comfort;
        public Date end = new Date();
        public Date start = new Date();
    }

    public class ComfortMap {
        public List<StatsData.HistoryEntry> entries = new ArrayList<>();
        public String type = "";
        public int data = 0;

        public ComfortMap() {

        }

        /**
         * Returns the map to the state a new ComfortMap starts in.
         */
        public void reset() {
            entries.clear();
            type = "";
            data = 0;
        }
    }

    /**
     * One shape for every series; each loader fills only the fields its section has, e.g. periods
     * set from, to and value while timestamp stays at the creation time.
     */
    public class HistoryEntry {
        public String type = "";
        public Date timestamp = new Date();
        public Date from = new Date();
        public Date to = new Date();
        public double temperature = 0;
        public double humidity = 0;
        public double value = 0;
        public HistoryEntry() {
        }
    }
}

/*
 * Fetches one air conditioner's recorded history for a day, week or month, from the remote API or
 * from demo data, and turns its JSON rows into chart points, bars and segments placed along that
 * period. Each load call first sets period, periodEnd and isCurrentPeriod. It then stores the
 * answer in dayHistory (day and week) or monthHistory (month) from a Retrofit callback and calls
 * the listener's refresh, after which the chart reads series through the getters. Timestamps of
 * day and week rows are placed by dayFraction, which dispatches on the current period to
 * weekFraction or monthFraction, so period must match the data a builder reads. The build methods
 * also accept another history for comparison, and for that one they take the reference time from
 * the shared HistoryDataCache instead of periodEnd.
 */
package com.braterix.remote.airconditioner.mainapp.newhistory;

import android.text.format.DateUtils;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.api.ApiClient;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;
import com.braterix.remote.airconditioner.mainapp.core.Device;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.DaySummary;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.GraphPoint;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryBar;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.HistoryEntry;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.ModeSegment;
import com.braterix.remote.airconditioner.mainapp.newhistory.model.ModeSegment2;
import com.braterix.remote.airconditioner.mainapp.newhistory.chart.ChartUtils;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.retrofitobjects.APIData;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceDayHistory;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceMonthHistory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one device's history for the selected period and builds chart series from it. Every
 * position it hands out is a fraction of the period, from 0 at the start to 1 at the end. Each
 * series is built on its first request and then kept on this object until a day or week answer
 * arrives.
 */
@SuppressWarnings("ALL")
public class HistoryChartData {
    /**
     * Data for history chart
     */

    public enum Period {
        /**
         * DAY and WEEK answers are both stored in dayHistory and read by the same builders; only
         * MONTH uses monthHistory.
         */
        DAY,
        WEEK,
        MONTH
    }

    /**
     * Shared cache: builders read its timestamp for histories other than dayHistory, and its index
     * and loaded flag gate dayFraction, canEdit and the boundary checks.
     */
    private HistoryDataCache provider;
    /**
     * Refreshed once after each successful load, so the view can ask for series again.
     */
    private Refreshable listener;

    private String deviceId;
    /**
     * Set at the start of each load call, before any answer arrives, and read by dayFraction, so
     * placement follows the most recently requested period even while older data is still held.
     */
    private Period period = Period.DAY;
    /**
     * Ends up equal to the date ChartUtils returns for the chosen period, because the load code
     * subtracts and then adds back the same offset; formatTime adds elapsed fractions to it, so it
     * acts as the time the period starts.
     */
    private Date periodEnd = null;
    private DeviceDayHistory dayHistory = null;
    private DeviceMonthHistory monthHistory = null;
    /**
     * True when zero days, weeks or months back were requested; it decides whether the end of a
     * DAY series is 1.0 or the current time of day.
     */
    private boolean isCurrentPeriod = false;
    /**
     * Set true by the first successful answer and not reset anywhere in this class.
     */
    private boolean loaded = false;

    /**
     * Reads the shared cache's loaded flag rather than this object's own loaded field.
     */
    public boolean isFromRemote() {
        return provider.isLoaded();
    }

    private Device device;

    public HistoryChartData(String deviceId, Refreshable hw, HistoryDataCache provider) {
        this.deviceId = deviceId;
        listener = hw;
        this.provider = provider;
        dayHistory = null;
        // The device is looked up once by id through the application's data manager.
        device = AmbiApplication.getInstance().getAppDataManager().getController(this.deviceId);
    }

    public Period getPeriod() {
        return period;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public DeviceDayHistory getDayHistory() {
        return dayHistory;
    }

    /**
     * Starts an asynchronous fetch of the day daysBack days before today; retries counts extra
     * attempts after network failures, and because the retry check accepts zero, retries 2 allows
     * up to four attempts in all (2, 1, 0, -1).
     */
    public void loadDay(final int daysBack, final int retries) {
        period = Period.DAY;
        Date dayStart = ChartUtils.getDateDaysAgo(daysBack);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The request date is the day start moved back by the time zone offset, while periodEnd on
        // the next line restores the unshifted value used for local placement.
        dayStart.setTime(dayStart.getTime() - AmbiUtils.getTimeZoneOffset());
        periodEnd = new Date(dayStart.getTime() + AmbiUtils.getTimeZoneOffset());
        isCurrentPeriod = (daysBack == 0);
        String dateStr = dateFormat.format(dayStart);

        // Demo ids skip the network and finish synchronously, before this method returns.
        if (DemoUtils.isDemoId(deviceId)) {
            dayHistory = DemoUtils.getDayCompareHistory(dayStart);
            loaded = true;
            provider.putTimestamp(daysBack, new Date(dayStart.getTime() + AmbiUtils.getTimeZoneOffset()));
            listener.refresh();
        } else {
            // The answer arrives later on a Retrofit callback; period and periodEnd are already
            // set by then, so getters called in between build from the previous dayHistory under
            // the new period.
            ApiClient.getService().getDeviceDayHistory(deviceId, "day", dateStr).enqueue(new Callback<APIData<DeviceDayHistory>>() {
                @Override
                public void onResponse(
                        Call<APIData<DeviceDayHistory>> call,
                        Response<APIData<DeviceDayHistory>> response
                ) {
                    // A null body, as Retrofit gives for a non-success HTTP status, is dropped
                    // with no retry and no refresh.
                    if (response.body() != null) {
                        Log.e("ambitest", "DeviceHistory: " + response.body().data.toString());
                        dayHistory = response.body().data;
                        // Must follow the dayHistory assignment so that the rebuild on the next
                        // getter call reads the new answer.
                        clearSeries();
                        loaded = true;

                        // The day start is recomputed the same way as at the top of loadDay and
                        // stored in the shared cache under daysBack.
                        Date dayStart = ChartUtils.getDateDaysAgo(daysBack);
                        dayStart.setTime(dayStart.getTime() - AmbiUtils.getTimeZoneOffset());
                        provider.putTimestamp(daysBack, new Date(dayStart.getTime() + AmbiUtils.getTimeZoneOffset()));
                        listener.refresh();
                    }
                }

                @Override
                public void onFailure(Call<APIData<DeviceDayHistory>> call, Throwable t) {
                    Log.e("ambitest", "fetchDay: " + t.toString());
                    // Retries only while attempts remain and the period is still DAY; each retry
                    // recomputes the dates from the current time.
                    if (retries >= 0 && getPeriod() == Period.DAY) {
                        loadDay(daysBack, retries - 1);
                    }
                }
            });
        }
    }

    /**
     * Same flow as loadDay for the week weeksBack weeks ago, but the answer also lands in
     * dayHistory and no timestamp is stored in the cache.
     */
    public void loadWeek(final int weeksBack, final int retries) {
        period = Period.WEEK;
        Date dayStart = ChartUtils.getDateWeeksAgo(weeksBack);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dayStart.setTime(dayStart.getTime() - AmbiUtils.getTimeZoneOffset());
        periodEnd = new Date(dayStart.getTime() + AmbiUtils.getTimeZoneOffset());
        isCurrentPeriod = (weeksBack == 0);
        String dateStr = dateFormat.format(dayStart);

        if (DemoUtils.isDemoId(deviceId)) {
            dayHistory = DemoUtils.getWeekHistory(dayStart);
            loaded = true;
            listener.refresh();
        } else {
            ApiClient.getService().getDeviceDayHistory(deviceId, "week", dateStr).enqueue(new Callback<APIData<DeviceDayHistory>>() {
                @Override
                public void onResponse(
                        Call<APIData<DeviceDayHistory>> call,
                        Response<APIData<DeviceDayHistory>> response
                ) {
                    if (response.body() != null) {
                        Log.e("ambitest", "DeviceHistory: " + response.body().data.toString());
                        dayHistory = response.body().data;
                        clearSeries();
                        loaded = true;
                        listener.refresh();
                    }
                }

                @Override
                public void onFailure(
                        Call<APIData<DeviceDayHistory>> call, Throwable t
                ) {
                    Log.e("ambitest", "fetchWeek: " + t.toString());
                    if (retries >= 0 && getPeriod() == Period.WEEK) {
                        loadWeek(weeksBack, retries - 1);
                    }
                }
            });
        }
    }

    /**
     * Drops both histories before fetching, so until the answer arrives the month getters and
     * getMonthAppliances return empty arrays.
     */
    public void loadMonth(final int monthsBack, final int retries) {
        dayHistory = null;
        monthHistory = null;
        period = Period.MONTH;
        Date monthStart = ChartUtils.getDateMonthsAgo(monthsBack);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        monthStart.setTime(monthStart.getTime() - AmbiUtils.getTimeZoneOffset());
        periodEnd = new Date(monthStart.getTime() + AmbiUtils.getTimeZoneOffset());
        isCurrentPeriod = (monthsBack == 0);
        String dateStr = dateFormat.format(monthStart);

        if (DemoUtils.isDemoId(deviceId)) {
            // Demo month data is built from periodEnd, the unshifted month start.
            monthHistory = DemoUtils.getMonthHistory(periodEnd);
            loaded = true;
            listener.refresh();
        } else {
            ApiClient.getService(15, 30).getDeviceMonthHistory(deviceId, "month", dateStr).enqueue(new Callback<APIData<DeviceMonthHistory>>() {
                @Override
                public void onResponse(
                        Call<APIData<DeviceMonthHistory>> call,
                        Response<APIData<DeviceMonthHistory>> response
                ) {
                    if (response.body() != null) {
                        Log.e("ambitest", "DeviceHistory: " + response.body().data.toString());
                        // This callback does not clear the month caches; each is rebuilt only
                        // while its field is still null.
                        monthHistory = response.body().data;
                        loaded = true;
                        listener.refresh();
                    }
                }

                @Override
                public void onFailure(
                        Call<APIData<DeviceMonthHistory>> call, Throwable t
                ) {
                    Log.e("ambitest", "fetchMonth: " + t.toString());
                    if (retries >= 0 && getPeriod() == Period.MONTH) {
                        loadMonth(monthsBack, retries - 1);
                    }
                }
            });
        }
    }

    /* Loaded data */
    private GraphPoint[] indoorTemps = null;
    private GraphPoint[] outdoorTemps = null;
    private GraphPoint[] indoorHumidity = null;
    private GraphPoint[] outdoorHumidity = null;
    /**
     * Built from monthHistory by buildMinMax; clearSeries leaves these and the other month caches
     * below untouched.
     */
    private HistoryBar[] indoorMinMax = null;
    private HistoryBar[] outdoorMinMax = null;
    private HistoryEntry[] applianceStates = null;
    /**
     * Built from dayHistory when it is present, otherwise from monthHistory.
     */
    private ModeSegment[] monthAppliances = null;
    private ModeSegment2[] controlTargets = null;
    /**
     * One per-day total of each control mode, taken from monthHistory.control_target.
     */
    private DaySummary[] monthTargets = null;

    /**
     * Drops the series built from dayHistory, which a chart may have asked for before the answer.
     */
    private void clearSeries() {
        indoorTemps = null;
        outdoorTemps = null;
        indoorHumidity = null;
        outdoorHumidity = null;
        controlTargets = null;
        applianceStates = null;
    }

    // Get indoor temps
    public GraphPoint[] getIndoorTemps() {
        // Built from dayHistory on the first call and returned unchanged until clearSeries.
        if (indoorTemps == null) {
            indoorTemps = buildIndoorTemps(dayHistory, false);
        }

        return indoorTemps;
    }

    // Provider
    public GraphPoint[] getIndoorTempsFromProvider() {
        // Delegates to the cache's getDayData with this object; each FromProvider getter maps to a
        // differently named cache method.
        return provider.getDayData(this);
    }

    /**
     * Turns each indoor row that has a temperature into a point; besides its own value, the first
     * point carries the minimum and maximum of the whole series, e.g. readings 21, 23 and 19 leave
     * point 0 with minValue 19 and maxValue 23 while the others keep min and max equal to their
     * own value.
     */
    public GraphPoint[] buildIndoorTemps(DeviceDayHistory devDayHist, boolean isCompare) {
        // A missing history yields an empty array rather than null, so chart code can iterate
        // without checks.
        if (devDayHist == null) {
            return new GraphPoint[0];
        }

        List<GraphPoint> temps = new ArrayList<>();
        for (JsonObject ss : devDayHist.indoor) {
            if (ss.has("temperature")) {
                String ts = ss.get("timestamp").getAsString();
                float it = ss.get("temperature").getAsFloat();
                GraphPoint tss = new GraphPoint();
                tss.value = it;
                // Reference equality picks the time base: the loaded history uses periodEnd, and
                // any other history passed in uses the cache's timestamp.
                tss.position = dayFraction(ts, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
                tss.maxValue = tss.value;
                tss.minValue = tss.value;
                temps.add(tss);
                // Running extremes are folded into element 0; for the first row this compares the
                // point with itself.
                temps.get(0).maxValue = Math.max(tss.maxValue, temps.get(0).maxValue);
                temps.get(0).minValue = Math.min(tss.minValue, temps.get(0).minValue);
            }
        }

        GraphPoint[] ret = new GraphPoint[temps.size()];
        // For an empty list ret is already a zero-length array, so toArray is skipped.
        if (temps.size() > 0) {
            temps.toArray(ret);
            temps.clear();
        }

        return ret;
    }

    // Get outdoor temps
    public GraphPoint[] getOutdoorTemps() {
        if (outdoorTemps == null) {
            outdoorTemps = buildOutdoorTemps(dayHistory, false);
        }

        return outdoorTemps;
    }

    // Provider
    public GraphPoint[] getOutdoorTempsFromProvider() {
        return provider.getWeekData(this);
    }

    /**
     * Like the indoor builder but over outdoor rows; a JSON null temperature becomes 0 and then
     * also counts toward the first point's minimum, e.g. readings 12, null and 15 give minValue 0
     * and maxValue 15.
     */
    public GraphPoint[] buildOutdoorTemps(DeviceDayHistory devDayHist, boolean isCompare) {
        if (devDayHist == null) {
            return new GraphPoint[0];
        }

        List<GraphPoint> temps = new ArrayList<>();
        for (JsonObject ss : devDayHist.outdoor) {
            if (ss.has("temperature")) {
                String ts = ss.get("timestamp").getAsString();
                float it = ss.get("temperature").isJsonNull() ? 0 : ss.get("temperature").getAsFloat();
                GraphPoint tss = new GraphPoint();
                tss.value = it;
                tss.position = dayFraction(ts, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
                tss.maxValue = tss.value;
                tss.minValue = tss.value;
                temps.add(tss);
                temps.get(0).maxValue = Math.max(tss.maxValue, temps.get(0).maxValue);
                temps.get(0).minValue = Math.min(tss.minValue, temps.get(0).minValue);
            }
        }

        GraphPoint[] ret = new GraphPoint[temps.size()];
        if (temps.size() > 0) {
            temps.toArray(ret);
            temps.clear();
        }

        return ret;
    }

    // Get indoor humidity
    public GraphPoint[] getIndoorHumidity() {
        if (indoorHumidity == null) {
            indoorHumidity = buildIndoorHumidity(dayHistory, false);
        }

        return indoorHumidity;
    }

    // Provider
    public GraphPoint[] getIndoorHumidityFromProvider() {
        return provider.getMonthData(this);
    }

    /**
     * Reads humidity as a double and narrows it to float; rows without a humidity key are skipped,
     * so the point count can differ from the temperature series built from the same rows.
     */
    public GraphPoint[] buildIndoorHumidity(DeviceDayHistory devDayHist, boolean isCompare) {
        if (devDayHist == null) {
            return new GraphPoint[0];
        }

        List<GraphPoint> humis = new ArrayList<>();
        for (JsonObject ss : devDayHist.indoor) {
            if (ss.has("humidity")) {
                String ts = ss.get("timestamp").getAsString();
                double ih = ss.get("humidity").getAsDouble();
                GraphPoint hss = new GraphPoint();
                hss.value = (float) ih;
                hss.position = dayFraction(ts, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
                hss.maxValue = hss.value;
                hss.minValue = hss.value;
                humis.add(hss);
                humis.get(0).maxValue = Math.max(hss.maxValue, humis.get(0).maxValue);
                humis.get(0).minValue = Math.min(hss.minValue, humis.get(0).minValue);
            }
        }

        GraphPoint[] ret = new GraphPoint[humis.size()];
        if (humis.size() > 0) {
            humis.toArray(ret);
            humis.clear();
        }

        return ret;
    }

    // Get outdoor humidity
    public GraphPoint[] getOutdoorHumidity() {
        if (outdoorHumidity == null) {
            outdoorHumidity = buildOutdoorHumidity(dayHistory, false);
        }

        return outdoorHumidity;
    }


    public GraphPoint[] getOutdoorHumidityFromProvider() {
        return provider.getCompareData(this);
    }

    /**
     * Same as the indoor humidity builder but over outdoor rows, with a JSON null humidity read as
     * 0.
     */
    public GraphPoint[] buildOutdoorHumidity(DeviceDayHistory devDayHist, boolean isCompare) {
        if (devDayHist == null) {
            return new GraphPoint[0];
        }

        List<GraphPoint> humis = new ArrayList<>();
        for (JsonObject ss : devDayHist.outdoor) {
            if (ss.has("humidity")) {
                String ts = ss.get("timestamp").getAsString();
                float ih = ss.get("humidity").isJsonNull() ? 0 : ss.get("humidity").getAsFloat();
                GraphPoint hss = new GraphPoint();
                hss.value = ih;
                hss.position = dayFraction(ts, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
                hss.maxValue = hss.value;
                hss.minValue = hss.value;
                humis.add(hss);
                humis.get(0).maxValue = Math.max(hss.maxValue, humis.get(0).maxValue);
                humis.get(0).minValue = Math.min(hss.minValue, humis.get(0).minValue);
            }
        }

        GraphPoint[] ret = new GraphPoint[humis.size()];
        if (humis.size() > 0) {
            humis.toArray(ret);
            humis.clear();
        }

        return ret;
    }

    public ModeSegment2[] getControlTargets() {
        if (controlTargets == null) {
            controlTargets = buildControlTargets(dayHistory, false);
        }

        return controlTargets;
    }


    public ModeSegment2[] getControlTargetsFromProvider() {
        return provider.getSectionData(this);
    }

    /**
     * Makes one segment per control target, each ending where the next starts; manual targets may
     * become OFF by matching power records, e.g. targets at 08:00 MANUAL, 12:00 COMFORT and 18:00
     * MANUAL with states at 07:00 on, 09:00 off and 19:00 off give MANUAL, COMFORT, OFF, since the
     * first target takes the first state and the third skips 09:00 and takes 19:00.
     */
    public ModeSegment2[] buildControlTargets(DeviceDayHistory devDayHist, boolean isCompare) {
        if (devDayHist == null) {
            return new ModeSegment2[0];
        }

        // idx and index advance together, one per target; index only serves to tell the first
        // target apart.
        ModeSegment2[] ret = new ModeSegment2[devDayHist.control_target.size()];
        int idx = 0;
        int index = 0;
        // The position in the appliance states carries over from one target to the next
        int acStatus = 0;
        for (JsonObject targetObj : devDayHist.control_target) {
            ModeSegment2 modeSegment = new ModeSegment2();
            String dateStr = targetObj.get("created_on").getAsString();
            String modeStr = targetObj.get("quantity").getAsString();
            // A manual target becomes OFF when its matching appliance state is powered off;
            // a target whose origin is "FailedReverse" stays MANUAL
            if (modeStr.equalsIgnoreCase(ControlMode.MANUAL.toString())) {
                String modeReason = "";
                if (targetObj.has("origin")) {
                    modeReason = targetObj.get("origin").getAsString();
                }
                Date OnTarget = AmbiUtils.parseIsoDate(dateStr);
                if (!modeReason.equalsIgnoreCase("FailedReverse")) {
                    if (OnTarget != null) {
                        if (period == Period.DAY) {
                            // For the first target the next unread state matches whatever its
                            // time; later targets skip states whose date cannot be parsed or lies
                            // before the target, and each skipped state is consumed for good.
                            for (; acStatus < devDayHist.appliance_state.size(); acStatus++) {
                                JsonObject acStateObj = devDayHist.appliance_state.get(acStatus);
                                String statusStr = acStateObj.get("created_on").getAsString();
                                Date statusDate = AmbiUtils.parseIsoDate(statusStr);
                                // compareTo above zero means the target comes after the state, so
                                // a state at exactly the target time matches.
                                if (index != 0 && (statusDate == null || OnTarget.compareTo(statusDate) > 0)) {
                                    continue;
                                }
                                String powerStr = acStateObj.get("power").getAsString().toLowerCase();
                                // Any power string that does not contain "on", such as "off",
                                // turns the target OFF; a powered-on match leaves it MANUAL.
                                if (!powerStr.contains("on")) {
                                    modeStr = ControlMode.OFF.toString();
                                }
                                // The matched state is consumed here because break skips the
                                // loop's own increment, so the next manual target searches from
                                // the state after it.
                                acStatus++;
                                break;
                            }
                        } else if (period == Period.WEEK) {
                            for (; acStatus < devDayHist.ac_power_state.size(); acStatus++) {
                                JsonObject acStateObj = devDayHist.ac_power_state.get(acStatus);

                                String statusStr = acStateObj.get("timestamp").getAsString();
                                Date statusDate = AmbiUtils.parseIsoDate(statusStr);
                                if (index != 0 && (statusDate == null || OnTarget.compareTo(statusDate) > 0)) {
                                    continue;
                                }
                                String powerStr = acStateObj.get("power").getAsString().toLowerCase();
                                if (!powerStr.contains("on")) {
                                    modeStr = ControlMode.OFF.toString();
                                }
                                acStatus++;
                                break;
                            }
                        }
                    }
                    modeSegment.mode = ClimateSettings.parseMode(modeStr);
                } else {
                    modeSegment.mode = ControlMode.MANUAL;
                }
            } else {
                modeSegment.mode = ClimateSettings.parseMode(modeStr);
            }

            // The previous segment is closed at this start, so consecutive segments leave no gap
            // between them.
            modeSegment.start = dayFraction(dateStr, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
            if (idx > 0) {
                ret[idx - 1].end = modeSegment.start;
            }
            ret[idx++] = modeSegment;

            index++;
        }


        if (ret.length > 0) {
            // The last segment ends at dayFraction with no time: 1.0 for a past day, or the
            // current time of day for today, per the rules in dayFraction.
            ret[ret.length - 1].end = dayFraction(null, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
        }

        return ret;
    }

    /**
     * Turns each day row into a bar from its data.humidity and data.temperature max and min,
     * placed at the day's month fraction; bar 0 also collects the overall extremes, e.g. daily
     * maxima 28, 31 and 26 leave ret[0].highestTemperature at 31.
     */
    public HistoryBar[] buildMinMax(List<JsonObject> data) {
        int idx = 0;
        HistoryBar[] ret = new HistoryBar[data.size()];
        for (JsonObject dayStats : data) {
            JsonObject ss = dayStats.getAsJsonObject("data");
            HistoryBar bar = new HistoryBar();
            bar.maxHumidity = ss.getAsJsonObject("humidity").get("max").getAsFloat();
            bar.minHumidity = ss.getAsJsonObject("humidity").get("min").getAsFloat();
            bar.maxTemperature = ss.getAsJsonObject("temperature").get("max").getAsFloat();
            bar.minTemperature = ss.getAsJsonObject("temperature").get("min").getAsFloat();
            String dt = dayStats.get("date").getAsString();
            bar.start = monthFraction(dt);
            if (idx > 0) {
                ret[idx - 1].end = bar.start;
            }
            ret[idx++] = bar;
            bar.highestTemperature = bar.maxTemperature;
            bar.lowestTemperature = bar.minTemperature;
            ret[0].highestTemperature = Math.max(bar.highestTemperature, ret[0].highestTemperature);
            ret[0].lowestTemperature = Math.min(bar.lowestTemperature, ret[0].lowestTemperature);
            bar.highestHumidity = bar.maxHumidity;
            bar.lowestHumidity = bar.minHumidity;
            ret[0].highestHumidity = Math.max(bar.highestHumidity, ret[0].highestHumidity);
            ret[0].lowestHumidity = Math.min(bar.lowestHumidity, ret[0].lowestHumidity);
        }

        if (ret.length > 0) {
            // With period MONTH, dayFraction with no time goes to monthFraction and returns 1.0,
            // closing the last bar at the month's end.
            ret[ret.length - 1].end = dayFraction(null, null, false);
        }

        return ret;
    }

    public HistoryBar[] getOutdoorMinMax() {
        if (monthHistory == null) {
            return new HistoryBar[0];
        }

        if (outdoorMinMax == null) {
            outdoorMinMax = buildMinMax(monthHistory.outdoor_min_max);
        }

        return outdoorMinMax;
    }

    public HistoryBar[] getIndoorMinMax() {
        if (monthHistory == null) {
            return new HistoryBar[0];
        }

        if (indoorMinMax == null) {
            indoorMinMax = buildMinMax(monthHistory.indoor_min_max);
        }

        return indoorMinMax;
    }

    /**
     * Builds one summary per day row, adding each key other than date to the total of the mode it
     * parses to.
     */
    public DaySummary[] getMonthTargets() {
        if (monthHistory == null) {
            return new DaySummary[0];
        }

        if (monthTargets == null) {
            DaySummary[] ret = new DaySummary[monthHistory.control_target.size()];
            int idx = 0;
            for (JsonObject dayStats : monthHistory.control_target) {
                DaySummary summary = new DaySummary();
                // Seeding these seven modes with 0 gives the sum below a starting value; several
                // keys that parse to the same mode add up into one total.
                summary.durations.put(ControlMode.AWAY, 0);
                summary.durations.put(ControlMode.OFF, 0);
                summary.durations.put(ControlMode.HUMIDEX, 0);
                summary.durations.put(ControlMode.MANUAL, 0);
                summary.durations.put(ControlMode.COMFORT, 0);
                summary.durations.put(ControlMode.TEMPERATURE, 0);
                summary.durations.put(ControlMode.UNKNOWN, 0);
                for (Map.Entry<String, JsonElement> entry : dayStats.entrySet()) {
                    String mode = entry.getKey();
                    if (!mode.equalsIgnoreCase("date")) {
                        ControlMode targetMode = ClimateSettings.parseMode(mode);
                        summary.durations.put(targetMode, summary.durations.get(targetMode) + entry.getValue().getAsInt());
                    }
                }

                String dt = dayStats.get("date").getAsString();
                summary.start = monthFraction(dt);
                if (idx > 0) {
                    ret[idx - 1].end = summary.start;
                }
                ret[idx++] = summary;
            }

            if (ret.length > 0) {
                ret[ret.length - 1].end = dayFraction(null, null, false);
            }
            monthTargets = ret;
        }

        return monthTargets;
    }


    /**
     * Places a time within its week, counting minutes from Sunday midnight over the 10080 minutes
     * of a week, e.g. Tuesday 12:00 gives (2*1440+720)/10080 ≈ 0.357.
     */
    private float weekFraction(String dateStr, boolean setTimeZone, Date date) {

        // A null or unparseable string leaves calendar1 at the current time, which is how the end
        // marker for the current week is found.
        Date dt = (dateStr == null ? null : AmbiUtils.parseIsoDate(dateStr));

        // create Calendar instance
        Calendar calendar1 = Calendar.getInstance();

        //create calendar for selected week
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date);

        if (dt != null) {
            if (setTimeZone) {
                dt.setTime(dt.getTime() + AmbiUtils.getTimeZoneOffset());
            }
            calendar1.setTime(dt);
        }

        // DAY_OF_WEEK starts at SUNDAY = 1, so Sunday counts as day 0.
        int daysInTime = calendar1.get(Calendar.DAY_OF_WEEK) - 1;
        int hoursInTime = calendar1.get(Calendar.HOUR_OF_DAY);
        int minInTime = calendar1.get(Calendar.MINUTE);

        // A time in an earlier week than the selected one clamps to 0 and a later week to 1; only
        // the same week number yields a fraction.
        float minPassed = (calendar2.get(Calendar.WEEK_OF_YEAR) > calendar1.get(Calendar.WEEK_OF_YEAR))
                ? 0
                : (
                (calendar2.get(Calendar.WEEK_OF_YEAR) < calendar1.get(Calendar.WEEK_OF_YEAR))
                        ? 1
                        : ((daysInTime * 60 * 24 + hoursInTime * 60 + minInTime) / (7.0f * 24.0f * 60.0f))
        );

        return minPassed;
    }

    /**
     * Places a yyyy-MM-dd date at the start of its day within its own month, e.g. day 16 of a
     * 30-day month gives 15/30 = 0.5; the last day never reaches 1.0, which only a null string
     * returns.
     */
    private float monthFraction(String dateStr) {

        if (dateStr == null) {
            return 1.0f;
        }

        Date dt = AmbiUtils.parseDate(dateStr, "yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        int day = c.get(Calendar.DAY_OF_MONTH) - 1;

        // getActualMaximum gives the length of that particular month, from 28 to 31.
        int dayInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        return (float) day / (float) dayInMonth;
    }

    /**
     * Dispatches on period; for DAY it returns the minute of the day over 1440, clamped to 0 or 1
     * when the stamp falls on another day of the year, e.g. 06:30 on the selected day gives
     * 390/1440 ≈ 0.271.
     */
    private float dayFraction(String dateStr, Date date, boolean isCompare) {

        // A null reference date means periodEnd of the loaded period.
        if (date == null) {
            date = periodEnd;
        }

        if (period == Period.WEEK) {
            return weekFraction(dateStr, true, date);
        }

        // In MONTH the reference date is ignored and only the string is used.
        if (period == Period.MONTH) {
            return monthFraction(dateStr);
        }

        // With no time given, a past day outside a compare build ends at 1.0; today falls through
        // and ends at the current time of day.
        if (dateStr == null && !isCurrentPeriod && !isCompare) {
            return 1.0f;
        }

        // For a compare build with no time, only cache index 0 falls through to the current time;
        // other indexes end at 1.0.
        if (dateStr == null && provider.getIndex() != 0 && isCompare) {
            return 1.0f;
        }

        Date dt = (dateStr == null ? null : AmbiUtils.parseIsoDate(dateStr));

        // create Calendar instance
        Calendar calendar1 = Calendar.getInstance();

        //create calendar for selected day
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date);

        // Parsed stamps are moved forward by the same offset the request date was moved back by; a
        // null or unparseable string keeps calendar1 at the current time.
        if (dt != null) {
            dt.setTime(dt.getTime() + AmbiUtils.getTimeZoneOffset());
            calendar1.setTime(dt);
        }

        int hoursInTime = calendar1.get(Calendar.HOUR_OF_DAY);
        int minInTime = calendar1.get(Calendar.MINUTE);

        int minInDay = hoursInTime * 60 + minInTime;
        float minPassed = (calendar2.get(Calendar.DAY_OF_YEAR) > calendar1.get(Calendar.DAY_OF_YEAR))
                ? 0
                : (
                (calendar2.get(Calendar.DAY_OF_YEAR) < calendar1.get(Calendar.DAY_OF_YEAR))
                        ? 1
                        : (minInDay / (24.0f * 60.0f))
        );

        return minPassed;
    }

    /**
     * Converts a fraction back to a label by adding that share of the period to periodEnd, e.g. in
     * DAY 0.75 adds 18 hours and shows a short time, and in MONTH 0.5 of a 30-day month adds 15
     * days and shows month and day.
     */
    public String formatTime(float fraction) {
        // Before any load periodEnd is null, so the label is empty.
        if (periodEnd == null) {
            return "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(periodEnd);

        if (period == Period.MONTH) {
            float dayInMonth = fraction * cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            long durationInMillis = (long)(dayInMonth * 24.0f * 3600.0f * 1000.0f);
            Date dt1 = new Date(periodEnd.getTime() + durationInMillis);
            return DateUtils.formatDateTime(AmbiApplication.getInstance(), dt1.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR);

        } else if (period == Period.WEEK) {

            long durationInMillis = (long)(fraction * 7 * 24.0f * 3600.0f * 1000.0f);
            Date dt1 = new Date(periodEnd.getTime() + durationInMillis);
            return DateUtils.formatDateTime(AmbiApplication.getInstance(), dt1.getTime(), DateUtils.FORMAT_ABBREV_MONTH|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_NO_YEAR);
        } else {
            long durationInMillis = (long)(fraction * 24.0f * 3600.0f * 1000.0f);
            Date dt1 = new Date(periodEnd.getTime() + durationInMillis);
            return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(dt1);
        }
    }

    /**
     * Returns the length of periodEnd's month whatever the period, and 31 before any load.
     */
    public float getDaysInPeriod() {
        if (periodEnd == null) {
            return 31;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(periodEnd);

        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    // Get Appliance States

    public HistoryEntry[] getApplianceStates() {
        if (applianceStates == null) {
            applianceStates = buildApplianceStates(dayHistory, false);
        }

        return applianceStates;
    }

    public HistoryEntry[] getApplianceStatesFromProvider() {
        return provider.getSummaryData(this);
    }

    /**
     * Makes one entry per appliance state, spanning from its own time to the next state's,
     * labelled with the lowercased mode and visible only when power contains "on"; entry 0's
     * offset and scale also hold the largest and smallest temperature, e.g. 22, 25 and 18 give
     * offset 25 and scale 18.
     */
    public HistoryEntry[] buildApplianceStates(DeviceDayHistory devDayHist, boolean isCompare) {
        if (devDayHist == null) {
            return new HistoryEntry[0];
        }

        HistoryEntry[] hist = new HistoryEntry[devDayHist.appliance_state.size()];
        int idx = 0;
        ArrayList<JsonObject> states = new ArrayList<JsonObject>(devDayHist.appliance_state);
        for (JsonObject acState : states) {
            HistoryEntry entry = new HistoryEntry();

            // A JSON null temperature becomes 0; the value is formatted by
            // AmbiUtils.formatDecimalOrInt and parsed back, so it carries that method's rounding.
            float temp = AmbiUtils.parseFloatSafe(AmbiUtils.formatDecimalOrInt(1 * (acState.get("temperature").isJsonNull() ? 0.0 : acState.get("temperature").getAsFloat()),true,false));
            String mode = acState.get("mode").getAsString().toLowerCase();
            String dateStr = acState.get("created_on").getAsString();
            entry.minY = dayFraction(dateStr, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
            String powerStr = acState.get("power").getAsString().toLowerCase();
            entry.visible = powerStr.contains("on");
            entry.value = temp;
            entry.label = mode;
            if (idx > 0) {
                hist[idx - 1].maxY = entry.minY;
            }

            entry.offset = entry.value;
            entry.scale = entry.value;
            hist[idx] = entry;
            idx++;

            hist[0].offset = Math.max(entry.offset, hist[0].offset);
            hist[0].scale = Math.min(entry.scale, hist[0].scale);
        }

        if (hist.length > 0) {
            // The last entry is closed at the period end or current time, by the same rule as the
            // control targets.
            hist[hist.length - 1].maxY = dayFraction(null, devDayHist == dayHistory ? periodEnd : provider.getTimestamp(), isCompare);
        }

        return hist;
    }

    /*////////////////////////////////
     *   Get Current Status Info
     *///////////////////////////////

    public boolean isToday() {
        // Also true for the current week or month, since it returns isCurrentPeriod for every
        // period.
        return isCurrentPeriod;
    }

    /**
     * Only the current period can have a boundary, so past periods return false; the period picks
     * which ChartUtils check runs.
     */
    public boolean isDayBoundary(float fraction) {
        if (isCurrentPeriod) {
            if (period == Period.DAY) {
                return ChartUtils.isPastDayFraction(fraction);
            } else if (period == Period.WEEK) {
                return ChartUtils.isPastWeekFraction(fraction);
            } else {
                return ChartUtils.isPastMonthFraction(fraction);
            }
        }

        return false;
    }

    /**
     * Requires the shared cache to be loaded and at index 0, and applies the day check from
     * ChartUtils whatever the period.
     */
    public boolean canEdit(float fraction) {
        return (provider.isLoaded() && ChartUtils.isPastDayFraction(fraction) && provider.getIndex() == 0);
    }

    /**
     * Returns false whenever the cache is loaded, and always false for DAY.
     */
    public boolean isWeekOrMonthBoundary(float fraction) {
        if (provider.isLoaded()) {
            return false;
        }

        if (isCurrentPeriod) {
            if (period == Period.DAY) {
                return false;
            } else if (period == Period.WEEK) {
                return ChartUtils.isPastWeekFraction(fraction);
            } else {
                return ChartUtils.isPastMonthFraction(fraction);
            }
        }

        return false;
    }

    /**
     * A missing key reads as 0, so a row lacking a mode counts zero for it.
     */
    int getIntOrZero(JsonObject data, String id) {
        return (data.has(id) ? data.get(id).getAsInt() : 0);
    }

    /**
     * Prefers dayHistory's appliance_state, so after a week load it reads the week rows, and after
     * a month load, which clears dayHistory, the month rows.
     */
    public ModeSegment[] getMonthAppliances() {
        if (dayHistory == null && monthHistory == null) {
            return new ModeSegment[0];
        }

        if (monthAppliances == null) {
            ModeSegment[] ret = new ModeSegment[(dayHistory == null ? monthHistory.appliance_state : dayHistory.appliance_state).size()];
            int idx = 0;
            ArrayList<JsonObject> data = new ArrayList<JsonObject>((dayHistory == null ? monthHistory.appliance_state : dayHistory.appliance_state));
            for (JsonObject dayStats : data) {
                ModeSegment segment = new ModeSegment();
                // Rows are dated by date when present, otherwise by timestamp.
                String dt = dayStats.get(dayStats.has("date") ? "date" : "timestamp").getAsString();
                // In WEEK each row takes one seventh of the chart in list order whatever its date,
                // e.g. the third row spans 2/7 ≈ 0.286 to 3/7 ≈ 0.429; otherwise the date's month
                // fraction is used.
                segment.start = (period == Period.WEEK ? (float) idx / 7.0f  : monthFraction(dt));
                if (idx > 0) {
                    ret[idx - 1].end = segment.start;
                }

                segment.coolSeconds = getIntOrZero(dayStats, "Cool");
                segment.heatSeconds = getIntOrZero(dayStats, "Heat");
                segment.drySeconds = getIntOrZero(dayStats, "Dry");
                segment.autoSeconds = getIntOrZero(dayStats, "Auto");
                segment.fanSeconds = getIntOrZero(dayStats, "Fan");
                segment.offSeconds = getIntOrZero(dayStats, "Off");

                ret[idx++] = segment;
            }

            if (ret.length > 0) {
                // The last segment always runs to the end of the chart.
                ret[ret.length - 1].end = 1.0f;
            }
            monthAppliances = ret;
        }

        return monthAppliances;
    }
}

/*
 * Builds a demo device in the application's shared data stores and opens the demo screens.
 * initDemoData acts only on an empty device list: it adds two list entries under the demo ids,
 * then fills status, IR features, device data, control targets, logs, timers, analytics and sensor
 * history for that id, mostly from JSON assets. The history getters parse further assets and move
 * their timestamps onto the day or week the caller asks for, through shiftDate and
 * shiftDateToWeekday. isDemoId lets other code recognise the demo device.
 */
package com.braterix.remote.airconditioner.mainapp.demo;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.StateLoader;
import com.braterix.remote.airconditioner.mainapp.core.Device;
import com.braterix.remote.airconditioner.mainapp.core.DeviceRegistry;
import com.braterix.remote.airconditioner.mainapp.core.DeviceSyncer;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.readings.ReadingStore;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AssetReader;
import com.braterix.remote.airconditioner.mainapp.util.DateParser;
import com.braterix.remote.airconditioner.retrofitobjects.APIData;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceDayHistory;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceMonthHistory;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceStatus;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoUtils {

    /**
     * All three ids share one value. isDemoId compares case-insensitively, so "demo" also counts
     * as the demo device.
     */
    public static String demoDeviceId = "DEMO";
    public static String demoOwnerId = "DEMO";
    public static String demoGroupId = "DEMO";

    /**
     * A null id is never the demo device.
     */
    public static boolean isDemoId(@Nullable String deviceId) {
        if (deviceId == null)
            return false;
        return deviceId.equalsIgnoreCase(demoDeviceId);
    }

    /**
     * Runs only while the device list is empty, so a repeat call adds nothing, and nothing is
     * added when other devices are listed. Most steps print a JSON error and return, so later
     * steps still run; addLogs and addDemoStatus catch nothing.
     */
    public static void initDemoData() {
        //check if demo data has been inserted
        if (AmbiApplication.getInstance().getDeviceManager().getDevices().size() == 0) {
            Log.e("ambidemo", "init");
            // Two entries share the same owner, group and device ids. Only the first gets position
            // 1, and they differ in the fourth constructor argument.
            DeviceItem demoItem = new DeviceItem(demoOwnerId, "Demo_Location", "on", "", demoGroupId, demoDeviceId, demoDeviceId, "");
            demoItem.setPosition(1);
            AmbiApplication.getInstance().getDeviceManager().getDevices().add(demoItem);

            demoItem = new DeviceItem(demoOwnerId, "Demo_Location", "on", "Demo", demoGroupId, demoDeviceId, demoDeviceId, "");
            AmbiApplication.getInstance().getDeviceManager().getDevices().add(demoItem);
            getDeviceStore().setHost("Demo");
            getDeviceStore().setNotes("Africa/Abidjan");
            // The same zone id is written both to the device's notes and to the remote's time
            // zone.
            getDataManager().getRemote(demoDeviceId).setTimeZoneId("Africa/Abidjan");

            addDemoStatus();
            addIrFeatures();
            addDemoDevice();
            addControlTargets();
            addLogs();
            addTimers();
            addAnalytics();
            addSensorHistory();
        }
    }

    public static DeviceRegistry getDataManager() {
        return AmbiApplication.getInstance().getAppDataManager();
    }

    /**
     * Every demo write goes through the controller looked up for demoDeviceId, so each call
     * returns that id's entry.
     */
    public static Device getDeviceStore() {
        return AmbiApplication.getInstance().getAppDataManager().getController(demoDeviceId);
    }

    /**
     * Fixed values stand for the demo device's status: firmware 1, online, Wi-Fi 100.
     */
    private static void addDemoStatus() {
        DeviceStatus status = new DeviceStatus();
        status.setFirmware(1);
        status.setDevice_id(demoDeviceId);
        status.setOnline(true);
        status.setWifi(100);
        getDeviceStore().setStatus(status);
    }

    /**
     * Takes only the first element of the asset's "devices" array. It syncs the device from it,
     * then parses the state data of that device's first appliance into the settings. A JSON error
     * stops both steps and is printed.
     */
    private static void addDemoDevice() {
        try {
            String json = AssetReader.readAsset("demo/user_expand.txt");
            JSONObject allGood = new JSONObject(json);
            JSONArray test = allGood.getJSONArray("devices");
            JSONObject firstTest = test.getJSONObject(0);
            DeviceSyncer.sync(AmbiApplication.getInstance().getAppDataManager().getDevice(demoDeviceId), firstTest);
            AmbiApplication.getInstance().getAppDataManager().getSettings(demoDeviceId).parseStates(firstTest.getJSONArray("appliances").getJSONObject(0).getJSONObject("appliance_state").getJSONArray("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void addControlTargets() {
        String ct = AssetReader.readAsset("demo/control_targets.txt");
        try {
            JSONObject honestTest = new JSONObject(ct);
            // The asset's targets are loaded into this device's modes and settings, with a fresh
            // ReadingStore.
            StateLoader.loadState(new ReadingStore(), honestTest, getDataManager().getModes(demoDeviceId),
                    getDataManager().getSettings(demoDeviceId), true, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void addTimers() {
        String timers = AssetReader.readAsset("demo/timers.txt");
        try {
            JSONObject allGood = new JSONObject(timers);

            // The timers asset is applied to the demo remote as a whole.
            AmbiApplication.getInstance().getAppDataManager().getRemote(demoDeviceId).applyJson(allGood);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void addIrFeatures() {
        String irf = AssetReader.readAsset("demo/ir_feature.txt");
        try {
            JSONObject allGood = new JSONObject(irf);
            // The IR feature asset is saved into the demo device's settings.
            getDataManager().getSettings(demoDeviceId).save(allGood);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void addLogs() {
        java.lang.reflect.Type type;
        String json = AssetReader.readAsset("demo/logs.txt");

        Gson gson = new Gson();

        // The anonymous TypeToken subclass keeps the full generic type, so Gson knows the list
        // holds DeviceLog; a plain class literal would lose it. Gson errors are not caught here.
        type = new TypeToken<APIData<List<DeviceLog>>>() {
        }.getType();

        APIData<List<DeviceLog>> parsedData = gson.fromJson(json, type);
        getDeviceStore().getSchedule().addLogs(parsedData.data);
    }

    private static void addAnalytics() {
        String analytics = AssetReader.readAsset("demo/analytics.txt");
        try {
            JSONObject allGood = new JSONObject(analytics);
            // The analytics asset goes into the demo device's power store.
            AmbiApplication.getInstance().getAppDataManager().getPower(demoDeviceId).applyJson(allGood);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void addSensorHistory() {
        String history = AssetReader.readAsset("demo/sensor_history.txt");
        try {
            Date dateStart = DateParser.parse("2016-11-18T03:40:10+00:00").getTime();
            Date dateEnd = DateParser.parse("2016-11-18T07:40:10+00:00").getTime();
            // The range, two fixed instants four hours apart, is set before the JSON is applied; a
            // date parse error skips both steps.
            AmbiApplication.getInstance().getAppDataManager().getHistory(demoDeviceId).setRange(dateStart, dateEnd);
            JSONObject allGood = new JSONObject(history);
            AmbiApplication.getInstance().getAppDataManager().getHistory(demoDeviceId).applyJson(allGood);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public static DeviceMonthHistory getMonthHistory(Date monthStartDate) {
        java.lang.reflect.Type type;
        String month_history = AssetReader.readAsset("demo/month_history.txt");

        Gson gson = new Gson();

        type = new TypeToken<APIData<DeviceMonthHistory>>() {
        }.getType();

        APIData<DeviceMonthHistory> parsedData = gson.fromJson(month_history, type);

        return parsedData.data;
    }

    @SuppressWarnings("unused")
    public static DeviceDayHistory getDayCompareHistory(Date dayStartDate) {
        java.lang.reflect.Type type;
        String day_history = AssetReader.readAsset("demo/day_compare_history.txt");

        Gson gson = new Gson();

        type = new TypeToken<APIData<DeviceDayHistory>>() {
        }.getType();

        APIData<DeviceDayHistory> parsedData = gson.fromJson(day_history, type);
        DeviceDayHistory day = parsedData.data;
        // Each list is moved onto the requested day. The lists must be non-null, and an entry
        // without the key makes obj.get return null and throws.
        shiftTimestamps(day.appliance_state, "created_on", dayStartDate);
        shiftTimestamps(day.control_target, "created_on", dayStartDate);
        shiftTimestamps(day.indoor, "timestamp", dayStartDate);
        shiftTimestamps(day.outdoor, "timestamp", dayStartDate);
        return day;
    }

    @SuppressWarnings("unused")
    public static DeviceDayHistory getWeekHistory(Date mondayDate) {
        java.lang.reflect.Type type;
        String week_history = AssetReader.readAsset("demo/week_history.txt");

        Gson gson = new Gson();

        type = new TypeToken<APIData<DeviceDayHistory>>() {
        }.getType();

        APIData<DeviceDayHistory> parsedData = gson.fromJson(week_history, type);
        // Only these three lists are moved, each entry onto the same weekday within the requested
        // week; appliance_state keeps its asset times.
        shiftTimestampsByWeekday(parsedData.data.control_target, "created_on", mondayDate);
        shiftTimestampsByWeekday(parsedData.data.indoor, "timestamp", mondayDate);
        shiftTimestampsByWeekday(parsedData.data.outdoor, "timestamp", mondayDate);
        return parsedData.data;
    }

    /**
     * The objects are edited in place; the set call writes back the same instance it read.
     */
    private static void shiftTimestamps(List<JsonObject> entries, String key, Date newStartDate) {
        for (int i = 0; i < entries.size(); i++) {
            JsonObject obj = entries.get(i);
            String shiftedTimestamp = shiftDate(obj.get(key).getAsString(), newStartDate);
            obj.addProperty(key, shiftedTimestamp);
            entries.set(i, obj);
        }
    }

    private static void shiftTimestampsByWeekday(List<JsonObject> entries, String key, Date monday) {
        for (int i = 0; i < entries.size(); i++) {
            JsonObject obj = entries.get(i);
            String shiftedTimestamp = shiftDateToWeekday(obj.get(key).getAsString(), monday);
            obj.addProperty(key, shiftedTimestamp);
            entries.set(i, obj);
        }
    }

    /**
     * newDay is the page's local midnight shifted back by getTimeZoneOffset(), as loadDay sends it;
     * shifting it forward again gives the page's own day, year included. The asset time plus 8
     * hours keeps its clock time on that day and is written, with no zone suffix, as UTC, which is
     * how the history reads timestamps back. Example in UTC-5: an asset time of 16:00 plus 8 hours
     * is 00:00, moved onto the page's day it is 00:00 local, written as 05:00 that day.
     */
    private static String shiftDate(String time, Date newDay) {

        Date date = (time == null) ? null : AmbiUtils.parseIsoDate(time);
        Calendar yesterdayDate = Calendar.getInstance();
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(newDay.getTime() + AmbiUtils.getTimeZoneOffset());
        yesterdayDate.setTime(date);

        //move 8 hours forward
        yesterdayDate.setTimeInMillis(yesterdayDate.getTime().getTime() + (3600000 * 8));
        // YEAR is set before DAY_OF_YEAR so the day number counts within the target year: day 60
        // is 29 February in a leap year and 1 March otherwise.
        yesterdayDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
        yesterdayDate.set(Calendar.DAY_OF_YEAR, newDate.get(Calendar.DAY_OF_YEAR));
        yesterdayDate.setTimeInMillis(yesterdayDate.getTime().getTime() - AmbiUtils.getTimeZoneOffset());

        date = yesterdayDate.getTime();
        return AmbiUtils.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * DAY_OF_WEEK counts Sunday as 1, so yesterdayDOW runs from 0 (Sunday) to 6 (Saturday).
     * Example: a time that falls on a Wednesday after the 8-hour move gets 3 and lands three days
     * after the page's first day, the Sunday that monday holds shifted back as in shiftDate.
     */
    private static String shiftDateToWeekday(String time, Date monday) {

        Date date = (time == null) ? null : AmbiUtils.parseIsoDate(time);
        Calendar yesterdayDate = Calendar.getInstance();
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(monday.getTime() + AmbiUtils.getTimeZoneOffset());
        yesterdayDate.setTime(date);

        //move 8 hours forward
        yesterdayDate.setTimeInMillis(yesterdayDate.getTime().getTime() + (3600000 * 8));

        //move yesterday to the day of the week
        int yesterdayDOW = yesterdayDate.get(Calendar.DAY_OF_WEEK)-1; //  get day of yesterday...
        // The sum can pass the year's last day. Calendar is lenient by default, so it rolls over:
        // day 364 plus 3 in a 365-day year lands on 2 January of the next year.
        int targetDate = newDate.get(Calendar.DAY_OF_YEAR)+ yesterdayDOW;

        yesterdayDate.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
        yesterdayDate.set(Calendar.DAY_OF_YEAR, targetDate);
        yesterdayDate.setTimeInMillis(yesterdayDate.getTime().getTime() - AmbiUtils.getTimeZoneOffset());

        date = yesterdayDate.getTime();
        return AmbiUtils.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Opens the demo: loads the demo device, then its dashboard, which shows the intro on top.
     */
    public static void openDemo(Activity fromActivity) {
        // The demo data is loaded first so the dashboard finds the demo device under the
        // "device_id" extra.
        initDemoData();
        Intent intent = new Intent(fromActivity, DeviceActivity.class);
        intent.putExtra("device_id", demoDeviceId);
        fromActivity.startActivity(intent);
    }

    /**
     * Opens the intro screen; the starting activity gets its result under request code 100.
     */
    public static void startDemo(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, DemoIntroActivity.class);
        fromActivity.startActivityForResult(intent, 100);
        return;
    }

    /**
     * The fields of this holder and the next are filled by their matching _ViewBinding classes.
     */
    static class TutoDialogViewHolder {
        @BindView(R.id.img)
        public ImageView img;
        @BindView(R.id.text)
        public TextView text;
    }

    static class IntroDialogViewHolder {
        @BindView(R.id.button1)
        public View button1;
        @BindView(R.id.button2)
        public View button2;
        @BindView(R.id.button3)
        public View button3;
        @BindView(R.id.button4)
        public View button4;
    }

}

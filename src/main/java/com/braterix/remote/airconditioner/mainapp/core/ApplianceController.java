/*
 * Keeps one air-conditioner session in step with the server and turns user changes into requests.
 * onUpdate and onBackgroundUpdate are the polling entry points. While the session's settings are
 * not loaded, they fetch IR features, settings, state and the control target. Once loaded,
 * foreground ticks throttle control-target, mode-preference, analytics and history fetches with
 * countdown counters and elapsed-time checks, and skip them while requestTimer reports an open
 * window. User changes pass through startTransmitTimer, which ends in an IR deployment or a
 * control-target fetch plus an absolute-target PUT, reporting progress to an EventCallback by
 * event id and UI refreshes to an UpdateListener.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.UiEvent;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control.StateLoader;
import com.braterix.remote.airconditioner.mainapp.control.TickTimer;
import com.braterix.remote.airconditioner.mainapp.control.WindowTimer;
import com.braterix.remote.airconditioner.mainapp.dashboard.main.FeedbackController;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.settings2.SettingValue;
import com.braterix.remote.airconditioner.mainapp.readings.ReadingStore;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.net.HttpClientFactory;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.AbsoluteTargetRequest;
import com.braterix.remote.airconditioner.request.AnalyticsRequest;
import com.braterix.remote.airconditioner.request.ApplianceControlTargetRequest;
import com.braterix.remote.airconditioner.request.ApplianceStateRequest;
import com.braterix.remote.airconditioner.request.IrDeploymentRequest;
import com.braterix.remote.airconditioner.request.IrFeatureRequest;
import com.braterix.remote.airconditioner.request.ModeFeedbackRequest;
import com.braterix.remote.airconditioner.request.UserFeedbackRequest;
import com.braterix.remote.airconditioner.history.SensorHistoryRequest;
import com.braterix.remote.airconditioner.retrofitobjects.APIData;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceModePreference;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceSettings;
import com.braterix.remote.airconditioner.trigger.DeviceEventTriggerRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Per-session polling state lives in the private counters and timestamps below, and only this
 * class reads or writes them.
 */
public class ApplianceController {
    /**
     * Session whose settings, modes, preferences, history, remote and controller this class reads
     * and writes; it is set once in the constructor.
     */
    private DeviceSession deviceState;
    private AmbiApplication app = AmbiApplication.getInstance();
    /**
     * Passed to StateLoader.loadState on every control-target response and exposed through
     * getStateHolder.
     */
    private ReadingStore stateHolder = new ReadingStore();
    /**
     * When isWithinWindow is true and settings are loaded, onForegroundTick does no fetching and
     * only logs; mark, ping and extendWindow are reached through the three request-timer methods
     * below.
     */
    private WindowTimer requestTimer = new WindowTimer(8L);
    /**
     * Set by changeModeWithDialog and cleared when putModePreferences gets any response or
     * failure, when the dialog is cancelled, or by clearModeSaving; while it is set, throttled
     * mode-preference fetches discard their result.
     */
    private boolean modeSaving = false;
    /**
     * Consumed on the next foreground tick outside the request window, and cleared there even when
     * the 10-second guard stops the request.
     */
    private boolean needControlTarget = false;
    /**
     * Time of the last tick-driven user control-target fetch; starting at 0 lets the first check
     * pass.
     */
    private long lastTargetRequestTime = 0;
    /**
     * Counts down once per tick outside the window and reloads to 3 when it fires; resetTicks sets
     * it to 0 so the next tick fires.
     */
    private int lowerFreqTicks = 0; //Ticks so we know when to send low frequency requests
    /**
     * Same scheme as lowerFreqTicks with a reload value of 30.
     */
    private int lowestFreqTicks = 0; //Ticks so we know when to send lowest freq requests
    /**
     * Stamped only by fetchModePreferences after a throttled response arrives; it gates the
     * lower-frequency branch to once per 15000 ms.
     */
    private long lastIrFeatureTime = 0;
    /**
     * Stamped only when an analytics request succeeds; it gates the lowest-frequency branch to
     * once per 285000 ms.
     */
    private long lastAnalyticsTime = 0;
    /**
     * May stay null, in which case notifyUpdate drops events.
     */
    private UpdateListener updateListener = null;

    /**
     * Paths that report progress ask onEventStart for an id and later report that id as a success
     * or an error; when no callback is set they use -1 as the id.
     */
    public interface EventCallback {
        /**
         * @param text - Describes the event
         * @return - An ID that you can use to identify the event
         */
        public int onEventStart(String text);

        public void onEventSuccess(int id);

        public void onEventError(int id);
    }

    /**
     * Exposes the same WindowTimer the polling code checks, so outside callers can open or extend
     * its window directly.
     */
    public WindowTimer getRequestTimer() {
        return requestTimer;
    }

    public ApplianceController(DeviceSession deviceState) {
        this.deviceState = deviceState;
    }

    private void logError(String tag, String text) {
        Log.e(tag, text);
    }

    public ReadingStore getStateHolder() {
        return stateHolder;
    }

    // Listeners and update methods
    private EventCallback eventCallback;
    /**
     * At most one pending transmission exists, because startTransmitTimer cancels the previous
     * timer before creating a new one.
     */
    private TickTimer transmitTimer;

    /**
     * There is a single listener slot; setUpdateListener replaces it and null switches
     * notifications off.
     */
    public interface UpdateListener {
        /**
         * A representation of the current state of the appliance has changed
         */
        public void onControlChanged(UiEvent what);
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Sets the callback notified about request events and requests a fresh control target.
     */
    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
        // The next foreground tick that is outside the request window then fetches a control
        // target, subject to the 10-second throttle.
        setNeedControlTarget(true);
    }

    /**
     * The main method to update the state of this appliance
     *
     * @param foreground true to clear mode saving and reset the tick counters first
     */
    public void onUpdate(boolean foreground) {
        Log.e("ambinewcontrols","OnUpdate for: "+deviceState.getDeviceId()+" "+ deviceState.controller.getHost() +" , OK:"+deviceState.settings.isLoaded());
        if (foreground) {
            // Always clear modeSaving and reset ticks
            clearModeSaving();
            resetTicks();
            // The unit's timers are read each time its dashboard comes to the front.
            fetchTimers();
        }
        // Runs in both cases; after resetTicks both counters are 0, so on a loaded, out-of-window
        // tick both throttled branches fire if their time guards pass.
        onForegroundTick();
    }

    /**
     * Never touches the tick counters or the request window. When unloaded it fetches IR features
     * without the tick flag and loads mode preferences unthrottled (the 0 passed as now is then
     * unused); when loaded it only refreshes the control target with updateState set.
     */
    public void onBackgroundUpdate(boolean isTrueBackground) {
        Log.e("ambinewcontrols","OnBackgroundUpdate for: "+deviceState.getDeviceId()+" "+ deviceState.controller.getHost() +" , OK:"+deviceState.settings.isLoaded());

        if (!deviceState.settings.isLoaded()) {
            Log.e("ambinewcontrols","GET IRFEATURE - Background");
            fetchIrFeature(false);
            fetchDeviceSettings();
            app.getAppDataManager().getDeviceSyncer().refresh(deviceState.getDeviceId(), false);
            fetchModePreferences(false, 0);
        } else {
            sendControlTarget(true, false, false);
        }
    }


    /**
     * Called on foreground updates and on failed mode-preference, analytics and history fetches,
     * so the next tick retries both throttled branches (still subject to their time guards).
     */
    public void resetTicks() {
        lowerFreqTicks = 0;
        lowestFreqTicks = 0;
    }

    public void clearModeSaving() {
        modeSaving = false;
    }

    private boolean isNeedControlTarget() {
        return needControlTarget;
    }

    public void setNeedControlTarget(boolean needControlTarget) {
        this.needControlTarget = needControlTarget;
    }

    /**
     * Runs one polling step: a full reload while settings are unloaded, otherwise throttled
     * fetches, unless the request window is open.
     */
    private void onForegroundTick() {
        Log.e("ambinewcontrols", "Foreground getData");

        if (deviceState.settings.isLoaded()) {
            // A true result from removePendingItem marks settings unloaded, so the full-load
            // branch below runs in this same tick.
            boolean pendingControl = app.removePendingItem(deviceState.getDeviceId());
            deviceState.settings.setLoaded(!pendingControl);
        }

        if (!deviceState.settings.isLoaded()) {
            // IrFeature not loaded yet: fetch it together with settings and state
            Log.e("ambinewcontrols", "GET IRFEATURE - Foreground");
            fetchIrFeature(true);
            fetchDeviceSettings();
            fetchApplianceState();
            // Not user-requested and with no absolute-target PUT afterwards; updateState is true
            // so the loaded state is applied.
            sendControlTarget(true, false, false);
        } else if (!requestTimer.isWithinWindow()) {
            // One timestamp serves all three time guards in this tick.
            long now = Calendar.getInstance().getTimeInMillis();
            // Control target requested: fetch it at most every 10 seconds
            if (isNeedControlTarget()) {
                Log.e("ambinewcontrols", "IsNeedGetApplianceControltarget()");
                // Cleared before the time check, so a request inside 10 s of the last one is
                // dropped, not deferred: with the last request at 0 and the flag set at 4000, no
                // fetch happens until the flag is set again.
                setNeedControlTarget(false);
                if (now - lastTargetRequestTime >= 10000L) {
                    lastTargetRequestTime = now;
                    sendControlTarget(false, true, false);
                }
            }

            // Trace after a reset: tick 1 takes 0 to -1 and fires (reload 3), ticks 2 and 3 give 2
            // and 1, tick 4 reaches 0 and fires, so it fires every third tick.
            lowerFreqTicks--;
            if (lowerFreqTicks <= 0) {
                lowerFreqTicks = 3;
                // lastIrFeatureTime moves only when a throttled mode-preference response arrives,
                // so until then this branch repeats each time the counter fires.
                if (now - lastIrFeatureTime >= 15000L) {
                    Log.e("ambinewcontrols", "Foreground getData A: Lower Freq Tick");
                    app.getAppDataManager().getDeviceSyncer().refreshSession(deviceState, true);
                    fetchModePreferences(true, now);
                }
            }

            // Only refresh below items every 30 ticks
            lowestFreqTicks--;
            if (lowestFreqTicks <= 0) {
                lowestFreqTicks = 30;
                // Because lastAnalyticsTime advances only on analytics success, sensor history and
                // the syncer refresh also repeat on each firing until analytics succeeds; the
                // analytics error path also resets the counters.
                if (now - lastAnalyticsTime >= 285000L) {
                    Log.e("ambinewcontrols", "Foreground getData B: Lowest Freq Tick");
                    sendAnalytics(now);
                    fetchSensorHistory();
                    app.getAppDataManager().getDeviceSyncer().refresh(deviceState.getDeviceId(), true);
                }
            }
        } else {
            Log.e("ambinewcontrols", "get hold");
        }
    }

    /**
     * Calls the listener directly on the calling thread.
     */
    public void notifyUpdate(final UiEvent what) {
        if (updateListener != null)
            updateListener.onControlChanged(what);
    }


    /**
     * startRequestTimer, resumeRequestTimer and holdRequestTimer only forward to requestTimer;
     * their effect on polling is through isWithinWindow in onForegroundTick.
     */
    public void startRequestTimer() {
        this.requestTimer.mark();
    }

    public void resumeRequestTimer() {
        this.requestTimer.ping();
    }

    public void holdRequestTimer() {
        this.requestTimer.extendWindow();
    }

    /**
     * Needs the session name for the request and returns with only a log when it is null;
     * tickUpdate is passed to the request unchanged.
     */
    private void fetchIrFeature(final boolean tickUpdate) {

        if (deviceState.getName() == null) {
            Log.e("ambinewcontrols", "no appliance id " + deviceState.controller.getHost());
            return;
        }

        Log.e("ambinewcontrols", "getIrFeature: " + deviceState.controller.getHost());
        final long startTime = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(
                new IrFeatureRequest(deviceState.getName(), tickUpdate),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        logError("ambireq", "IrFeature: " + response);
                        // Runs in parseResponse, before onResult reads the loaded flag that save
                        // sets.
                        deviceState.settings.save(response);
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {
                        Log.e("ambinewcontrols", "IrFeatureOk: " + deviceState.settings.isLoaded() + " " + deviceState.controller.getHost());
                        // save decides the flag. UPDATE_IR_FEATURE is sent only when
                        // loading left it set, while the drawer is refreshed in either case.
                        if (deviceState.settings.isLoaded()) {
                            app.getAppDataManager().getDeviceSyncer().onIrFeatureLoaded(deviceState.getDeviceId());
                            notifyUpdate(UiEvent.UPDATE_IR_FEATURE);
                        }
                        notifyUpdate(UiEvent.UPDATE_CONTROLS_DRAWER);
                    }

                    @Override
                    public void onError(VolleyError err) {
                        Log.e("ambinewcontrols", "IrFeatureKo" + deviceState.controller.getHost());
                        // Marking settings unloaded on failure makes the next foreground tick take
                        // the full-load branch again.
                        deviceState.settings.setLoaded(false);
                        // networkResponse is null when no HTTP response came back, so the status
                        // part of the log is then empty.
                        logError("ambinewcontrols", "IrFeature Error: " + err + ":" + (err.networkResponse == null ? "" : err.networkResponse.statusCode));
                        HttpClientFactory.logApiError(err, startTime, "GET", "IrFeature", deviceState.getDeviceId());
                    }
                },
                "DeviceDetail");
    }

    /**
     * Reads the unit's timers into its rule list, in the time zone of the unit's location. Demo
     * units never reach the server.
     */
    private void fetchTimers() {
        if (DemoUtils.isDemoId(deviceState.getDeviceId())) {
            return;
        }
        ApiClient.getInstance().getRequestManager().addRequest(
                new DeviceEventTriggerRequest(deviceState.getDeviceId(), true),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        // Order matters: the zone is set before the JSON is applied to the remote.
                        deviceState.remote.setTimeZoneId(deviceState.controller.getTimezone());
                        deviceState.remote.applyJson(response);
                        return null;
                    }
                },
                "DeviceDetail");
    }

    /**
     * Uses the Retrofit service, not the request manager. With throttledUpdate false the result is
     * always loaded on a 2xx response and now is ignored; with it true, a pending mode save blocks
     * loading and now is stamped as lastIrFeatureTime.
     */
    private void fetchModePreferences(final boolean throttledUpdate, final long now) {
        // Fetch current deviceMode preferences
        com.braterix.remote.airconditioner.api.ApiClient.getService().getDeviceModePreferences(deviceState.getDeviceId())
                .enqueue(new Callback<APIData<List<DeviceModePreference>>>() {
                    @Override
                    public void onResponse(Call<APIData<List<DeviceModePreference>>> call, Response<APIData<List<DeviceModePreference>>> response) {
                        if (response.raw().code() >= 200 && response.raw().code() < 300) {
                            // Don't override unsaved changes
                            if (!throttledUpdate || (throttledUpdate && !modeSaving)) {
                                deviceState.preferences.loadPreferences(response.body().data);
                            }
                        }
                        // Stamped for any HTTP response, including non-2xx, so a server error
                        // still defers the next throttled fetch by 15 s; only onFailure resets the
                        // counters.
                        if (throttledUpdate) {
                            lastIrFeatureTime = now;
                        }
                    }

                    @Override
                    public void onFailure(Call<APIData<List<DeviceModePreference>>> call, Throwable t) {
                        resetTicks();
                    }
                });
    }

    /**
     * Stores a 2xx body on the controller; failures are ignored and not retried.
     */
    public void fetchDeviceSettings() {
        // The controller reference is taken when the call is made, so the response is applied to
        // that object even if the session's controller changes later.
        final Device device = deviceState.controller;

        com.braterix.remote.airconditioner.api.ApiClient.getService().getDeviceSettings(deviceState.getDeviceId())
                .enqueue(new Callback<DeviceSettings>() {
                    @Override
                    public void onResponse(Call<DeviceSettings> call, Response<DeviceSettings> response) {
                        if (response.raw().code() >= 200 && response.raw().code() < 300) {
                            device.setSettings(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<DeviceSettings> call, Throwable t) {

                    }
                });
    }

    /**
     * Returns without a request when the session has no name.
     */
    private void fetchApplianceState() {
        if (deviceState.getName() == null) return;

        ApiClient.getInstance().getRequestManager().addRequest(
                new ApplianceStateRequest(deviceState.getName()),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        try {
                            Log.e("ambireq", "ApplianceState: " + response.toString());
                            // Reads the "data" array; if that throws, the exception is printed and
                            // syncPowerState is skipped.
                            deviceState.settings.parseStates(response.getJSONArray("data"));
                            syncPowerState();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {
                        notifyUpdate(UiEvent.UPDATE_CONTROLS_DRAWER);
                    }

                    @Override
                    public void onError(VolleyError err) {
                    }
                },
                "DeviceDetail");
    }


    /**
     * Forces OFF only when power reads "off" and the mode is MANUAL or OFF: power "off" with
     * MANUAL becomes OFF, while power "off" with AWAY is left as it is.
     */
    public void syncPowerState() {
        Log.e("ambipower", deviceState.settings.getValue("power"));
        if (deviceState.settings.getValue("power").equalsIgnoreCase("off")
                && (deviceState.modes.getMode() == ControlMode.MANUAL || deviceState.modes.getMode() == ControlMode.OFF)) {
            deviceState.modes.setMode(ControlMode.OFF);
        }
    }

    /**
     * The response updates the per-device power store held by the app data manager; now is passed
     * in so the stamp matches the tick that sent the request.
     */
    private void sendAnalytics(final long now) {

        ApiClient.getInstance().getRequestManager().addRequest(
                new AnalyticsRequest(deviceState.getDeviceId()),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        logError("ambireq", "Analytics: " + response);
                        if (response != null) {
                            AmbiApplication.getInstance().getAppDataManager().getPower(deviceState.getDeviceId()).applyJson(response);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {
                        // Stamped in onResult, so the 285 s guard counts from a successful load.
                        lastAnalyticsTime = now;
                        notifyUpdate(UiEvent.UPDATE_CONTROLS_TARGET);
                    }

                    @Override
                    public void onError(VolleyError err) {
                        logError("ambireq", "Analytics Error: " + err + ":" + (err.networkResponse == null ? "" : err.networkResponse.statusCode));
                        resetTicks();
                    }
                },
                "DeviceDetail");
    }


    /**
     * Requests a window from app.getFourHoursAgo to app.getNow, both captured before the request
     * so setRange uses the same bounds that were sent.
     */
    private void fetchSensorHistory() {
        final Date now = app.getNow();
        final Date start = app.getFourHoursAgo();
        // A loaded history younger than 5 minutes is reused without a request.
        if (deviceState.history.isLoaded() && (deviceState.history.getAgeMinutes() < 5)) {
            return;
        }

        ApiClient.getInstance().getRequestManager().addRequest(
                new SensorHistoryRequest(deviceState.getDeviceId(), start, now),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        logError("ambireq", "SensorHistoryRequest: " + response);
                        // The range is set before the JSON is applied.
                        AmbiApplication.getInstance().getAppDataManager().getHistory(deviceState.getDeviceId()).setRange(start, now);
                        AmbiApplication.getInstance().getAppDataManager().getHistory(deviceState.getDeviceId()).applyJson(response);
                        notifyUpdate(UiEvent.UPDATE_GRAPH);
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {
                    }

                    @Override
                    public void onError(VolleyError err) {
                        logError("ambireq", "SensorHistoryRequest Error: " + err + ":" + (err.networkResponse == null ? "" : err.networkResponse.statusCode));
                        // Marks that history not loaded, so a later call is not skipped by the age
                        // check on that object.
                        AmbiApplication.getInstance().getAppDataManager().getHistory(deviceState.getDeviceId()).setLoaded(false);
                        resetTicks();
                    }
                },
                "DeviceDetail");
    }

    /**
     * Sends the absolute target for changingTo, then picks an IR deployment from the transition;
     * changingFrom and powerState are the values captured before sendControlTarget changed the
     * power setting.
     */
    private void putAbsoluteControlTarget(final String deviceId, final ControlMode changingFrom,
                                          final String powerState, final ControlMode changingTo,
                                          final SettingValue button, final int id) {

        final long startTime = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(
                new AbsoluteTargetRequest(deviceId, changingTo == ControlMode.OFF ? ControlMode.MANUAL : changingTo, deviceState.modes),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {

                        // Example: MANUAL to OFF deploys "off"; AWAY to OFF with power already
                        // "off" is not MANUAL either, so it falls to the last branch, sends
                        // nothing and only extends the request window.
                        if (changingTo == ControlMode.OFF
                                && !(changingFrom == ControlMode.AWAY && powerState.equalsIgnoreCase("off"))) {
                            //Special treatment for switching off the appliance
                            Log.e("ambiirdeploy", "IrDeploy after AbsoluteApplianceControlTarget:  power off, button:" + button.getValue());
                            putIrDeployment(deviceId, button, "off", false, id);
                        } else if (changingTo == ControlMode.MANUAL) {
                            //Special treatment for switching on the appliance in MANUAL mode
                            Log.e("ambiirdeploy", "IrDeploy after AbsoluteApplianceControlTarget: power on, button:" + button.getValue());
                            putIrDeployment(deviceId, button, "on", false, id);
                        } else {
                            Log.e("ambiirdeploy", "IrDeploy after AbsoluteApplianceControlTarget: do nothing");
                            holdRequestTimer();
                        }
                        // This success for the id is reported after putIrDeployment is started
                        // with the same id and notifyStart false, so that deployment reports its
                        // own outcome for the same id as well.
                        if (eventCallback != null && id >= 0) eventCallback.onEventSuccess(id);
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {
                    }

                    @Override
                    public void onError(VolleyError err) {
                        // The base handling runs first; controlTargetCallback.onError is reused
                        // here only for its log line.
                        super.onError(err);
                        HttpClientFactory.logApiError(err, startTime, "PUT", "AbsoluteApplianceControlTarget", deviceId);

                        controlTargetCallback.onError(err);
                        if (eventCallback != null && id >= 0) eventCallback.onEventError(id);
                    }
                },
                "DeviceDetail");
    }

    /**
     * Shared callback whose onError the two absolute-target requests call on failure, so both log
     * with the same text.
     */
    private ResponseCallback<String, Void> controlTargetCallback = new ResponseCallback<String, Void>() {
        @Override
        public Void parseResponse(String response) {
            logError("ambireq", "mIrApplianceControlTargetCallback: " + response);
            logError("ambiaway", "ClearHoldControl");
            holdRequestTimer();
            return null;
        }

        @Override
        public void onResult(Void data) {

        }

        @Override
        public void onError(VolleyError err) {
            logError("ambireq", "mIrApplianceControlTargetCallback Error: " + err + ":" + (err.networkResponse == null ? "" : err.networkResponse.statusCode));
        }
    };

    /**
     * Picks the event text by button: power plus "off" gives the off string; power, or any name
     * containing "temp" (for example "temp_down"), gives the mode and temperature; "mode" gives
     * the current mode; any other setting gives its name and current value, with a different
     * wording when that value is "toggle".
     */
    private String buildDeployMessage(final SettingValue button, final String setTo) {
        String deployText;
        if (button.getValue().equalsIgnoreCase("power") && setTo.equalsIgnoreCase("off")) {
            deployText = AmbiApplication.getInstance().getResources().getString(R.string.Dashboard_UpdateManager_ACdeployment_Off);
        } else if (button.getValue().equalsIgnoreCase("power") || button.getValue().toLowerCase().contains("temp")) {
            String mode = deviceState.settings.getCurrentMode();
            try {
                // If a NumberFormatException escapes this parse, the catch below uses the raw
                // stored temperature string instead.
                double tmp = AmbiUtils.parseDoubleSafe(deviceState.settings.getValue("temperature"));

                // The low-temperature form appends the raw double, so a value of 18 shows as
                // "18.0"; the other form uses the localized prefix and AmbiUtils formatting.
                if (AmbiUtils.isLowTemperature(tmp))
                    deployText = AmbiUtils.capitalize(mode) + " " + tmp;
                else
                    deployText = AmbiApplication.getInstance().getResources().getString(R.string.Dashboard_UpdateManager_ACdeployment_Temperature_To) + " " + AmbiUtils.formatDecimalOrInt(tmp, true, true);

            } catch (NumberFormatException nfe) {
                deployText = AmbiUtils.capitalize(mode) + " " + deviceState.settings.getValue("temperature");
            }
        } else if (button.getValue().equalsIgnoreCase("mode")) {
            deployText = AmbiApplication.getInstance().getResources().getString(R.string.CommonString_Mode_Singular) + " " + AmbiApplication.getInstance().getResources().getString(R.string.Dashboard_UpdateManager_ACdeployment_Set_To) + " " + AmbiUtils.capitalize(deviceState.settings.getCurrentMode());
        } else if (deviceState.settings.getValue(button.getValue()).equalsIgnoreCase("toggle")) {
            deployText = AmbiUtils.capitalize(button.getValue()) + " " + AmbiUtils.capitalize(deviceState.settings.getValue(button.getValue()));
        } else {
            deployText = AmbiUtils.capitalize(button.getValue()) + " " + AmbiApplication.getInstance().getResources().getString(R.string.Dashboard_UpdateManager_ACdeployment_Set_To) + " " + AmbiUtils.capitalize(deviceState.settings.getValue(button.getValue()));
        }
        return deployText;
    }

    /**
     * Sends an IR deployment; when notifyStart is set, a start event with a
     * generated message is reported first
     */
    private void putIrDeployment(final String deviceId, final SettingValue button,
                                 final String setTo, boolean notifyStart, final int existingEventId) {

        Log.e("ambicontrols", "putIrDeployment !");

        // With notifyStart a new event is started (-1 when no callback is set); otherwise the
        // caller's id, possibly -1, is reused.
        final int id;
        if (notifyStart) {
            id = eventCallback == null ? -1 : eventCallback.onEventStart(buildDeployMessage(button, setTo));
        } else {
            id = existingEventId;
        }

        // Demo units report success at once and send nothing.
        if (DemoUtils.isDemoId(deviceState.getDeviceId())) {
            if (eventCallback != null) eventCallback.onEventSuccess(id);
            return;
        }

        final long startTime = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(
                new IrDeploymentRequest(deviceId, deviceState.settings, button, setTo),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        // On success
                        Log.e("ambicontrols", "putIrDeployment response");
                        if (eventCallback != null) eventCallback.onEventSuccess(id);
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {
                        // End of all
                        Log.e("ambicontrols", "putIrDeployment OK");
                        // Runs after success and also from the error path below, so both outcomes
                        // end by extending the request timer.
                        holdRequestTimer();
                    }

                    @Override
                    public void onError(VolleyError err) {
                        if (eventCallback != null) eventCallback.onEventError(id);
                        Log.e("ambicontrols", "putIrDeployment Error: " + err + ":" + (err.networkResponse == null ? "" : err.networkResponse.statusCode));
                        HttpClientFactory.logApiError(err, startTime, "PUT", "IrDeployment", deviceId);
                        // handleError extends the request timer, and the direct onResult(null)
                        // call logs "OK" and extends it once more.
                        handleError(err);
                        onResult(null);
                    }
                },
                "DeviceDetailIrDeployment");
    }

    /**
     * updateState and userRequested are passed to StateLoader. With updateCallback set, the call
     * is treated as a user change: it adjusts the power setting, chooses the deploy button, starts
     * an event, stops early for demo units and PUTs the absolute target after the response.
     */
    private void sendControlTarget(boolean updateState, final boolean userRequested, final boolean updateCallback) {
        // Previous mode, power value and mode are captured before the block below can rewrite
        // "power", so putAbsoluteControlTarget sees the power state from before the change.
        final ControlMode previous = deviceState.modes.getPreviousMode();
        final String deviceMode = deviceState.settings.getValue("power");
        final ControlMode next = deviceState.modes.getMode();

        int id = -1;
        final SettingValue button = new SettingValue();
        if (updateCallback) {
            final String text;
            // Defaults to temp_up. A mode of OFF sets power off, power currently off sets it on,
            // and both choose the power button; otherwise temp_down is chosen when the current
            // temperature is at index 0 of the temperature options.
            button.setValue("temp_up");
            if (deviceState.modes.getMode() == ControlMode.OFF) {
                deviceState.settings.setCurrentValue("power", "off");
                button.setValue("power");
            } else if (deviceState.settings.getValue("power").equalsIgnoreCase("off")) {
                deviceState.settings.setCurrentValue("power", "on");
                button.setValue("power");
            } else {
                String temperature = deviceState.settings.getValue("temperature");
                if (deviceState.settings.getOptions("temperature").indexOf(temperature) == 0) {
                    button.setValue("temp_down");
                }
            }

            // AWAY builds a humidity-below, temperature-below or temperature-above label from the
            // comfort value by away type, and leaves temp empty for any other type; every other
            // mode shows plain degrees.
            final double dTemp = deviceState.modes.getComfortValue();

            String temp = "";
            if (next == ControlMode.AWAY) {
                if (deviceState.modes.getTemperatureType() == AwayMode.HUMIDITY_UPPER) {
                    String humidity = AmbiUtils.formatPercent(false, dTemp);
                    temp = AmbiApplication.getInstance().getResources()
                            .getString(R.string.Dashboard_HumidityBelowLabelText, humidity);
                } else {
                    if (deviceState.modes.getTemperatureType() == AwayMode.TEMPERATURE_UPPER) {
                        String tempLabel = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(dTemp));
                        temp = AmbiApplication.getInstance().getResources()
                                .getString(R.string.Dashboard_TempBelowLabelText, tempLabel);
                    } else if (deviceState.modes.getTemperatureType() == AwayMode.TEMPERATURE_LOWER) {
                        String tempLabel = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(dTemp));
                        temp = AmbiApplication.getInstance().getResources()
                                .getString(R.string.Dashboard_TempAboveLabelText, tempLabel);
                    }
                }
            } else {
                temp = AmbiUtils.formatDegrees(false, AmbiApplication.toDisplayTemperature(dTemp));
            }

            text = next.getDescription() + " - " + temp;

            // OFF and MANUAL reuse the deploy message for the chosen button, COMFORT shows its
            // description plus the mode word, and any other mode shows text.
            final String eventMsg;
            if (next == ControlMode.OFF)
                eventMsg = buildDeployMessage(button, "off");
            else if (next == ControlMode.MANUAL)
                eventMsg = buildDeployMessage(button, "on");
            else {
                if (next == ControlMode.COMFORT)
                    eventMsg = next.getDescription() + " " + AmbiApplication.getInstance().getResources().getString(R.string.CommonString_Mode_Singular);
                else
                    eventMsg = text;
            }
            id = eventCallback == null ? -1 : eventCallback.onEventStart(eventMsg);

            // Demo units stop here, after the start event and success, with no fetch and no
            // absolute PUT.
            if (DemoUtils.isDemoId(deviceState.getDeviceId())) {
                if (eventCallback != null) eventCallback.onEventSuccess(id);
                return;
            }

        }

        final long startTime = System.currentTimeMillis();
        // A final copy of the id is needed for use inside the anonymous callback.
        final int eventId = id;
        ApiClient.getInstance().getRequestManager().addRequest(
                new ApplianceControlTargetRequest(deviceState.getDeviceId(), updateCallback),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        Log.e("ambinet", "ApplianceControlTarget: " + response);
                        StateLoader.loadState(stateHolder, response, deviceState.modes, deviceState.settings, updateState, userRequested);
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {

                        Log.e("ambinet", "ApplianceControlTarget device " + deviceState.controller.getHost());

                        // Only user-triggered calls continue to the absolute-target PUT, using the
                        // values captured before the settings were changed.
                        if (updateCallback) {
                            putAbsoluteControlTarget(deviceState.getDeviceId(), previous, deviceMode, next, button, eventId);
                        }
                    }

                    @Override
                    public void onError(VolleyError err) {
                        logError("ambireq", "ApplianceControlTarget Error: " + err + ":" + (err.networkResponse == null ? "" : err.networkResponse.statusCode));
                        HttpClientFactory.logApiError(err, startTime, "GET", "ApplianceControlTarget", deviceState.getDeviceId());

                        // Failures reach the event callback and extend the request timer only when
                        // the session is in the foreground and the call was user-triggered; other
                        // failures are only logged.
                        if (deviceState.isForeground() && updateCallback) {
                            if (eventCallback != null && eventId >= 0) eventCallback.onEventError(eventId);
                            holdRequestTimer();
                        }
                    }
                },
                "DeviceDetail");
    }


    /**
     * Starts a transmission with a new SettingValue as the changed setting.
     */
    public void transmitDefault() {
        startTransmitTimer(new SettingValue());
    }

    /**
     * Each call cancels any pending transmission, marks the request timer, sends TRANSMIT_TIMER to
     * the listener and starts a new TickTimer; only onFinish decides what is sent.
     */
    public void startTransmitTimer(final SettingValue setting) {
        // First stop the running transmission
        Log.e("ambicontrols", "transmitTimer");
        if (transmitTimer != null) transmitTimer.cancel();
        startRequestTimer();
        notifyUpdate(UiEvent.TRANSMIT_TIMER);

        transmitTimer = new TickTimer(0L, 0L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // A consumed mode change always takes the control-target path with an absolute
                // PUT. Otherwise MANUAL mode, or a non-empty setting other than "power", deploys
                // IR directly: in COMFORT, "fan" deploys IR, while "power" or an empty value goes
                // through sendControlTarget.
                if (deviceState.modes.consumeChange()) {
                    logError("ambicontrols", "mode Changed");
                    sendControlTarget(false, true, true);
                } else {
                    if (deviceState.modes.getMode().equals(ControlMode.MANUAL)
                            || (setting.getValue().length() > 0 && !setting.getValue().equalsIgnoreCase("power"))) {
                        logError("ambicontrols", "control Changed: putIrDeployment only");
                        putIrDeployment(deviceState.getDeviceId(), setting, "on", true, -1);
                    } else {
                        logError("ambicontrols", "control Changed");
                        sendControlTarget(false, true, true);
                    }
                }
            }
        };

        transmitTimer.start();
    }


    /**
     * Ignores the error and only extends the request timer.
     */
    void handleError(VolleyError err) {
        holdRequestTimer();
    }



    /**
     * Sends comfort feedback, first applying the current mode as absolute control target if requested
     */
    public void applyComfortFeedback(final Context context, final FeedbackController.FeedbackCallback callback,
                                     final int feedbackType,
                                     final boolean currentModeNotDefault) {

        // When currentModeNotDefault is false, feedback is sent directly; otherwise the current
        // mode is first PUT as the absolute target, and the feedback is sent from that request's
        // onResult.
        if (!currentModeNotDefault) {
            Log.e("ambicontrols", "feedback: comfort already");
            sendComfortFeedback(context, callback, feedbackType);
        } else {
            Log.e("ambicontrols", "feedback: change to comfort first");
            final long startTime = System.currentTimeMillis();

            final int id = eventCallback == null ? -1
                    : eventCallback.onEventStart(deviceState.modes.getMode().getDescription() + " " + AmbiApplication.getInstance().getResources().getString(R.string.CommonString_Mode_Singular));
            // The request timer is marked before the PUT is queued.
            startRequestTimer();

            final int callbackEventId = id;
            ApiClient.getInstance().getRequestManager().addRequest(
                    new AbsoluteTargetRequest(deviceState.getDeviceId(), deviceState.modes.getMode(), deviceState.modes),
                    new ResponseCallback<JSONObject, Void>() {
                        @Override
                        public Void parseResponse(JSONObject response) {
                            // The mode-change event succeeds in parseResponse, before the feedback
                            // request starts its own event.
                            if (eventCallback != null) eventCallback.onEventSuccess(callbackEventId);
                            return null;
                        }

                        @Override
                        public void onResult(Void data) {
                            sendComfortFeedback(context, callback, feedbackType);
                        }

                        @Override
                        public void onError(VolleyError err) {
                            super.onError(err);
                            HttpClientFactory.logApiError(err, startTime, "PUT", "UserFeedback_AbsoluteApplianceControlTarget", deviceState.getDeviceId());

                            controlTargetCallback.onError(err);
                            if (eventCallback != null && callbackEventId >= 0) eventCallback.onEventError(callbackEventId);
                        }
                    },
                    "UserFeedback_AbsoluteApplianceControlTarget");
        }
    }

    /**
     * Records the feedback in the power store before any request, so demo units keep it too. The
     * event text is comfortStrings[step] when the comfort step is in range, else "User feedback":
     * step 2 with five strings uses index 2, while step -1 falls back.
     */
    private void sendComfortFeedback(final Context context, final FeedbackController.FeedbackCallback callback, final int feedbackType) {
        AmbiApplication.getInstance().getAppDataManager().getPower(deviceState.getDeviceId()).addFeedback(feedbackType);
        String[] stringMessage = {"ComfortFeedback", "" + feedbackType};
        AmbiApplication.joinWithSeparator(stringMessage);
        String[] comfortStrings = context.getResources().getStringArray(R.array.comfort_strings);
        String eventMessage = "User feedback";
        final int step = deviceState.modes.getComfortStep();
        if (step >= 0 && step < comfortStrings.length) {
            eventMessage = comfortStrings[step];
        }

        final int id = eventCallback == null ? -1 : eventCallback.onEventStart(eventMessage);
        if (DemoUtils.isDemoId(deviceState.getDeviceId())) {
            if (eventCallback != null) eventCallback.onEventSuccess(id);
            return;
        }

        final int callbackEventId = id;
        ApiClient.getInstance().getRequestManager().addRequest(
                new UserFeedbackRequest(deviceState.getDeviceId(), app.getLoginManager().getUserId(),
                        feedbackType),
                new ResponseCallback<String, Boolean>() {
                    @Override
                    public Boolean parseResponse(String response) {
                        // Success is reported before parsing. The result is true only when
                        // "counts_unlocking" is false; a true value, a missing key or an
                        // unparsable body all return false.
                        if (eventCallback != null) eventCallback.onEventSuccess(callbackEventId);
                        try {
                            JSONObject jRoot = new JSONObject(response);
                            Boolean countsUnlocking = jRoot.getBoolean("counts_unlocking");
                            if (!countsUnlocking) {
                                return true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return false;
                    }

                    // The argument named countsUnlocking holds the parsed result, which is true
                    // exactly when the server sent counts_unlocking false.
                    @Override
                    public void onResult(Boolean countsUnlocking) {
                        FeedbackStatus status = AmbiApplication.getInstance().getAppDataManager().getSchedule(deviceState.getDeviceId());
                        // When the parsed result is true, the callback fires only if feedback is
                        // unlocked, or the status has data and needs no more feedback. Otherwise no
                        // callback is made. When the result is false, the feedback count goes up
                        // by one and the callback gets false.
                        if (countsUnlocking && (!status.isLocked()
                                || (status.hasData() && !status.needsMoreFeedback()))) {
                            callback.onResult(true);
                        } else if (!countsUnlocking) {
                            int count = status.getFeedbackCount();
                            status.setFeedbackCount(count + 1);
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onError(VolleyError err) {
                        if (eventCallback != null) eventCallback.onEventError(callbackEventId);
                    }
                },
                "update comfort"
        );
    }

    public void changeModeWithDialog(final Activity activity, final String mode) {
        // Stays true until the PUT finishes or the dialog is cancelled, so throttled preference
        // fetches do not overwrite the local toggle.
        modeSaving = true;

        final ModePreferences preferences = deviceState.preferences;

        // Current state of the device (for away modes)
        final ControlMode controlMode = deviceState.modes.getMode();
        final AwayMode awayMode = deviceState.modes.getTemperatureType();

        // The label is the away type label in AWAY mode and the capitalized enum name in any other
        // mode, and the preferences are keyed by this label.
        final String deviceMode = controlMode == ControlMode.AWAY ? deviceState.modes.getTypeLabel() : AmbiUtils.capitalize(controlMode.toString());

        // Flips the mode for this label, judged without mode context: if "cool" is allowed it
        // becomes disabled, and the reverse.
        preferences.setModeEnabled(
                deviceMode,
                mode,
                !preferences.isModeAllowed(deviceMode, mode, null, null, null));

        // Verify existing mode configurations
        final List<String> modes = new ArrayList<>(deviceState.settings.getModes());
        // Counts the allowed modes with the full context (control mode, away type, list of modes),
        // which can differ from the context-free check used for the flip.
        int existingOn = 0;
        for (String availableMode : modes) {
            existingOn += preferences.isModeAllowed(deviceMode, availableMode, controlMode, awayMode, modes) ? 1 : 0;
        }

        // With no allowed mode left, the dialog offers defaults: confirm applies the mode rules
        // and saves, cancel re-enables the flipped mode and clears modeSaving; any other action
        // leaves modeSaving set.
        if (existingOn == 0) {
            final AppDialog dialog = AppDialog.newSingleButtonDialog(
                    "",
                    activity.getString(R.string.ACSettings_DefaulModePreferenceMessage),
                    activity.getString(R.string.ACSettings_DefaulModePreferenceSetDefaultButton),
                    activity.getString(R.string.CommonString_Cancel));
            dialog.setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(ButtonAction action, int requestCode, String tag, String data) {
                    if (action == ButtonAction.CONFIRM) {
                        deviceState.preferences.applyModeRules(deviceMode, controlMode, awayMode, modes);
                        putModePreferences(deviceState.preferences, deviceMode);
                    } else if (action == ButtonAction.CANCEL) {
                        deviceState.preferences.setModeEnabled(deviceMode, mode, true);
                        modeSaving = false;
                    }
                    // The listener is detached after the first result, so later results are not
                    // handled.
                    dialog.setListener(null);
                }
            });

            dialog.attachActivity(activity);
        } else {
            putModePreferences(preferences, deviceMode);
        }
    }

    /**
     * Sends the five context-free flags for cool, auto, dry, fan and heat under the label.
     * modeSaving is cleared on any response, including non-2xx, and on failure.
     */
    private void putModePreferences(ModePreferences preferences, String deviceMode) {
        // PUT mode preferences to server - don't allow refresh to override this while in progress
        com.braterix.remote.airconditioner.api.ApiClient.getService().updateDeviceModePreference(deviceState.getDeviceId(),
                deviceMode,
                preferences.isModeAllowed(deviceMode, "cool", null, null, null),
                preferences.isModeAllowed(deviceMode, "auto", null, null, null),
                preferences.isModeAllowed(deviceMode, "dry", null, null, null),
                preferences.isModeAllowed(deviceMode, "fan", null, null, null),
                preferences.isModeAllowed(deviceMode, "heat", null, null, null))
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        Log.e("ambiretro", "putModePreferences: " + response.raw().code());
                        modeSaving = false;
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Log.e("ambiretro", "putModePreferences: onFailure");
                        modeSaving = false;
                    }
                });
    }


    public void sendModeFeedback(final Context context, final String mode) {
        // The event text is the localized feedback title followed by the mode name.
        final int id = eventCallback == null ? -1 : eventCallback.onEventStart(context.getResources().getString(R.string.ACSettings_ModeFeedbackTitle) + " " + mode);

        // Demo units report success at once and send nothing.
        if (DemoUtils.isDemoId(deviceState.getDeviceId())) {
            if (eventCallback != null) eventCallback.onEventSuccess(id);
            return;
        }

        final int callbackEventId = id;
        ApiClient.getInstance().getRequestManager().addRequest(
                new ModeFeedbackRequest(deviceState.getDeviceId(), app.getLoginManager().getUserId(), mode),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        // Success is reported as soon as a response is parsed; failures report an
                        // error for the same id.
                        if (eventCallback != null) eventCallback.onEventSuccess(callbackEventId);
                        return null;
                    }

                    @Override
                    public void onResult(Void data) {

                    }

                    @Override
                    public void onError(VolleyError err) {
                        if (eventCallback != null) eventCallback.onEventError(callbackEventId);
                    }
                },
                "mode feedback"
        );
    }
}

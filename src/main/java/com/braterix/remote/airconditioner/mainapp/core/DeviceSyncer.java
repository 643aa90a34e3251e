/*
 * Keeps each device session in step with the server: fetchUserDevices reads the user's devices
 * from /User and applies each entry to its session through sync. start posts a tick on the
 * main-thread handler that flags each session's polling or refresh state, fetches the devices and
 * re-posts itself every POLL_INTERVAL_MS until stopPolling removes it. Separate calls fetch a
 * unit's connection status, its users, its recent logs and its comfort history into the shared app
 * data. Each fetch ends by calling notifyListener, which tells the sync listener unless
 * setSilent(true) was called. The synced flag turns true once a /User answer or a log answer has
 * been applied, and reset clears it.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.device.DeviceUsersRequest;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.ComfortRequest;
import com.braterix.remote.airconditioner.request.UserRequest;
import com.braterix.remote.airconditioner.retrofitobjects.APIData;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceStatus;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fills the device sessions from the server and drives their polling. The user's devices come from
 * GET /User/{uid}?expand=device,appliance,location, whose answer is
 * {"devices":[{"device_id", "room_name", "role", "created_on", "location":{"name","timezone"},
 * "temperature", "humidity", "online", "wifi", "feedback":{"feedback_count","days","unlocked"},
 * "appliances":[{"appliance_id", "irprofile_id", "appliance_state":{"data":[…]}}]}]}; every key but device_id is
 * optional. While started, the foreground session is polled and the others refreshed every 10 s.
 */
public class DeviceSyncer {

    /**
     * Asked for the current sessions on every tick, so sessions added or removed between ticks are
     * picked up.
     */
    public interface DeviceListSource {
        List<DeviceSession> getDevices();
    }

    public interface SyncListener {
        void onSyncComplete();
    }

    /**
     * Delay between ticks in milliseconds, so 10 s between /User reads while polling.
     */
    private static final long POLL_INTERVAL_MS = 10000;
    // Days of logs asked from /DeviceHistory.
    private static final int LOG_DAYS = 7;

    private final DeviceListSource source;
    /**
     * Ticks and their re-posting run on the main thread; stopPolling removes the pending tick from
     * this same handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SyncListener syncListener;
    /**
     * Guards start, so a second start while polling does not post a second tick chain.
     */
    private boolean polling = false;
    private boolean firstTick = true;
    private boolean synced = false;
    private boolean silent = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The first tick after start() resets the foreground session's tick counters.
            for (DeviceSession session : source.getDevices()) {
                if (session.isForeground()) {
                    session.setPolling(firstTick);
                } else {
                    session.setRefreshing(firstTick);
                }
            }
            // Cleared after the first pass, so every later tick passes false to each session.
            firstTick = false;
            fetchUserDevices(true);
            // The tick re-posts itself; removing it in stopPolling ends the chain.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public DeviceSyncer(DeviceListSource source) {
        this.source = source;
    }

    public void setSyncListener(SyncListener syncListener) {
        this.syncListener = syncListener;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSynced() {
        return synced;
    }

    public void reset() {
        synced = false;
    }

    /**
     * Fetches the user's devices, then starts polling them.
     */
    public void start() {
        if (polling) {
            return;
        }
        polling = true;
        // Each restart counts as a fresh start, so the next tick again passes true to every
        // session.
        firstTick = true;
        handler.post(tick);
    }

    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(tick);
    }

    public void startSync(SyncListener syncListener) {
        setSyncListener(syncListener);
        // A single fetch with noRetry false and no polling; the listener hears of the result or
        // the failure.
        fetchUserDevices(false);
    }

    /**
     * Reads the device's connection status and, with withLogs, its recent logs.
     */
    public void refresh(String deviceId, boolean withLogs) {
        fetchDeviceStatus(deviceId);
        if (withLogs) {
            syncDevice(deviceId);
        }
    }

    /**
     * Reads the user's devices again, which refreshes this session's readings, and the unit's
     * comfort over the last four hours, whose latest value sets its comfort level.
     */
    public void refreshSession(DeviceSession session, boolean noRetry) {
        // The comfort request runs beside the /User read, and each one updates its own data.
        fetchUserDevices(noRetry);
        ApiClient.getInstance().getRequestManager().addRequest(
                new ComfortRequest(session.getDeviceId(), AmbiApplication.getInstance().getFourHoursAgo(), new Date()),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        // data[]: {device_id, data[]: {time, temperature, humidity, comfort}}, oldest first.
                        JSONArray units = response.optJSONArray("data");
                        for (int i = 0; units != null && i < units.length(); i++) {
                            JSONArray points = units.optJSONObject(i).optJSONArray("data");
                            // A unit with no points keeps its previous factor. Otherwise the
                            // latest point wins, e.g. points ending in {"comfort": -2.4} set the
                            // factor to -2.4.
                            if (points != null && points.length() > 0) {
                                AmbiApplication.getInstance().getAppDataManager().getModes(units.optJSONObject(i).optString("device_id"))
                                        .setFactor(points.optJSONObject(points.length() - 1).optDouble("comfort"));
                            }
                        }
                        return null;
                    }
                },
                "DeviceSync");
    }

    public void onIrFeatureLoaded(String deviceId) {
        Log.e("ambisync", "IrFeature loaded: " + deviceId);
        notifyListener();
    }

    /**
     * Applies one entry of the /User answer's "devices" to its session.
     */
    public static void sync(DeviceSession session, JSONObject deviceJson) {
        Device device = session.getController();
        JSONObject location = deviceJson.optJSONObject("location");
        JSONArray appliances = deviceJson.optJSONArray("appliances");
        // Only the first appliance is read; any further ones only count towards setMode.
        JSONObject appliance = appliances == null ? null : appliances.optJSONObject(0);

        // Each field falls back to the device's current value when its key is missing, e.g. an
        // entry without "location" keeps the region and timezone. A missing role is passed as
        // null.
        device.update(appliance == null ? device.getProductName() : appliance.optString("appliance_id", device.getProductName()),
                deviceJson.optString("room_name", device.getHost()),
                location == null ? device.getRegion() : location.optString("name", device.getRegion()),
                location == null ? device.getTimezone() : location.optString("timezone", device.getTimezone()),
                deviceJson.optString("role", null));

        // The value is applied only when the key is present and not JSON null, so a null reading
        // leaves the previous temperature.
        if (deviceJson.has("temperature") && !deviceJson.isNull("temperature")) {
            device.setTemperature(deviceJson.optDouble("temperature"));
        }
        if (deviceJson.has("humidity") && !deviceJson.isNull("humidity")) {
            device.setHumidity(deviceJson.optDouble("humidity"));
        }
        // Without "wifi" the strength is passed as null rather than 0.
        if (deviceJson.has("online")) {
            device.updateStatus(deviceJson.optBoolean("online"),
                    deviceJson.has("wifi") ? deviceJson.optInt("wifi") : null, session.getDeviceId());
        }
        if (deviceJson.has("created_on")) {
            session.setStartDate(AmbiUtils.parseIsoDate(deviceJson.optString("created_on")));
        }
        JSONObject feedback = deviceJson.optJSONObject("feedback");
        if (feedback != null) {
            session.sensors.applyJson(feedback);
        }
        // The number of paired appliances: 0 shows the no-AC state, and -1 (never synced) loading.
        device.setMode(appliances == null ? 0 : appliances.length());
        if (appliances != null) {
            // The paired appliance's IR profile; 0 when the unit has no appliance.
            device.setProfileId(appliance == null ? 0 : appliance.optInt("irprofile_id"));
        }
        // While the user is changing the appliance (the poller's request window), the unit's
        // state does not overwrite the change in progress.
        if (appliance != null && !session.poller.getRequestTimer().isWithinWindow()) {
            JSONObject state = appliance.optJSONObject("appliance_state");
            if (state != null && state.optJSONArray("data") != null) {
                session.getSettings().parseStates(state.optJSONArray("data"));
            }
        }
    }

    private void fetchUserDevices(boolean noRetry) {
        String userId = AmbiApplication.getInstance().getLoginManager().getUserId();
        // Without a signed-in user nothing is sent and the listener is not called.
        if (userId == null || userId.isEmpty()) {
            return;
        }
        ApiClient.getInstance().getRequestManager().addRequest(
                new UserRequest(noRetry),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        try {
                            // A missing "devices" array throws, so synced stays false; a missing
                            // device_id stops the loop, with earlier entries already applied.
                            JSONArray devices = response.getJSONArray("devices");
                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject deviceJson = devices.getJSONObject(i);
                                sync(AmbiApplication.getInstance().getAppDataManager().getDevice(deviceJson.getString("device_id")), deviceJson);
                            }
                            // Set only once every entry has been applied without a JSON error.
                            synced = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Void result) {
                        notifyListener();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e("ambisync", "User Error: " + error);
                        // No answer at all means the server is unreachable: every unit shows
                        // offline until the next answer brings its status back.
                        if (error.networkResponse == null) {
                            AmbiApplication.getInstance().getAppDataManager().refreshControllers();
                        }
                    }

                    @Override
                    public void onFailed() {
                        notifyListener();
                    }
                },
                "DeviceSync");
    }

    public void fetchDeviceStatus(final String deviceId) {
        // Each returned status is applied to the controller of its own device_id, so one answer
        // may update several devices.
        com.braterix.remote.airconditioner.api.ApiClient.getService().getDeviceStatus(deviceId).enqueue(new Callback<APIData<List<DeviceStatus>>>() {
            @Override
            public void onResponse(Call<APIData<List<DeviceStatus>>> call, Response<APIData<List<DeviceStatus>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    for (DeviceStatus status : response.body().data) {
                        AmbiApplication.getInstance().getAppDataManager().getController(status.getDevice_id()).setStatus(status);
                    }
                }
                // The listener is notified whether or not the answer held any data.
                notifyListener();
            }

            @Override
            public void onFailure(Call<APIData<List<DeviceStatus>>> call, Throwable t) {
                notifyListener();
            }
        });
    }

    /**
     * Replaces the device's user list with the /DeviceUsers answer: data[] of user_id, email,
     * username and role.
     */
    public void fetchDeviceUsers(final String deviceId, boolean owner) {
        ApiClient.getInstance().getRequestManager().addRequest(
                new DeviceUsersRequest(deviceId, owner),
                new ResponseCallback<JSONObject, Void>() {
                    @Override
                    public Void parseResponse(JSONObject response) {
                        Device device = AmbiApplication.getInstance().getAppDataManager().getController(deviceId);
                        JSONArray data = response.optJSONArray("data");
                        // Cleared first, so the list mirrors the answer; an answer without data
                        // leaves it empty.
                        device.getUsers().clear();
                        for (int i = 0; data != null && i < data.length(); i++) {
                            JSONObject userJson = data.optJSONObject(i);
                            User user = new User();
                            // The user's id is stored through setToken.
                            user.setToken(userJson.optString("user_id"));
                            user.setEmail(userJson.optString("email"));
                            user.setUsername(userJson.optString("username"));
                            // Any role other than the configured admin role, compared
                            // case-insensitively, becomes USER.
                            user.setRole(userJson.optString("role").equalsIgnoreCase(com.braterix.remote.airconditioner.AppConfig.adminRole)
                                    ? User.Role.ADMIN : User.Role.USER);
                            device.addUser(user);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Void result) {
                        notifyListener();
                    }

                    @Override
                    public void onFailed() {
                        notifyListener();
                    }
                },
                "DeviceSync");
    }

    /**
     * Adds the device's recent logs to its log store; isSynced() is true once they arrived.
     */
    public void syncDevice(final String deviceId) {
        // The demo's logs come from its own data; its id never goes to the server.
        if (DemoUtils.isDemoId(deviceId)) {
            synced = true;
            notifyListener();
            return;
        }
        com.braterix.remote.airconditioner.api.ApiClient.getService().getDeviceHistory(deviceId, LOG_DAYS).enqueue(new Callback<APIData<List<DeviceLog>>>() {
            @Override
            public void onResponse(Call<APIData<List<DeviceLog>>> call, Response<APIData<List<DeviceLog>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getSchedule().addLogs(response.body().data);
                    // Only a successful answer sets synced; the listener is notified either way.
                    synced = true;
                }
                notifyListener();
            }

            @Override
            public void onFailure(Call<APIData<List<DeviceLog>>> call, Throwable t) {
                notifyListener();
            }
        });
    }

    private void notifyListener() {
        // Nothing is sent while silent or when no listener was given.
        if (syncListener != null && !silent) {
            syncListener.onSyncComplete();
        }
    }
}

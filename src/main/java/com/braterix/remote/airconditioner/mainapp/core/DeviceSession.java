/*
 * Bundles every model belonging to one device id, plus a foreground flag and the unit's start
 * date. The constructor only stores the id, and the model fields stay null until init() runs, so
 * getName and hashCode must wait for it. init builds each model with the same id and creates the
 * poller last, passing this session. setPolling and setRefreshing forward to the poller and do
 * nothing before init.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;

import java.util.Date;

public class DeviceSession {
    DeviceStatus2 settings;
    Device controller;
    RuleList remote;
    FeedbackStatus sensors;
    StatsData power;
    ClimateSettings modes;
    ApplianceController poller;
    ChartHistory history;
    ModePreferences preferences;
    ClimateStatus status;
    private String deviceId;
    private boolean foreground = false;
    private Date startDate;

    DeviceSession(String deviceId) {
        this.deviceId = deviceId;
    }

    public void init() {
        controller = new Device(deviceId);
        remote = new RuleList(deviceId);
        sensors = new FeedbackStatus(deviceId);
        power = new StatsData(deviceId);
        settings = new DeviceStatus2(deviceId);
        modes = new ClimateSettings(deviceId);
        history = new ChartHistory(deviceId);
        preferences = new ModePreferences(deviceId);
        status = new ClimateStatus(deviceId);

        // Created after all models, so the poller receives a session whose model fields are
        // already set.
        poller = new ApplianceController(DeviceSession.this);
    }

    public void setPolling(boolean isPolling) {
        if(poller != null) poller.onUpdate(isPolling);
    }

    public void setRefreshing(boolean value) {
        if(poller != null) poller.onBackgroundUpdate(value);
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * When the unit was first recorded (its created_on), or null before the first sync.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Reads the product name from the controller, so it throws NullPointerException before init().
     */
    public String getName() {
        return controller.getProductName();
    }

    public Device getController() {
        return controller;
    }

    public ClimateSettings getModes() {
        return modes;
    }

    public DeviceStatus2 getSettings() {
        return settings;
    }

    /**
     * Combines the models' hashes, using only the current mode from modes. history, poller, the
     * id, the foreground flag and the start date are left out, so changes to them do not alter the
     * result.
     */
    @Override
    public int hashCode() {
        int result = 2;
        result = 31 * result + remote.hashCode();
        result = 31 * result + sensors.hashCode();
        result = 31 * result + power.hashCode();
        result = 31 * result + settings.hashCode();
        result = 31 * result + modes.getMode().hashCode();
        result = 31 * result + controller.hashCode();
        result = 31 * result + preferences.hashCode();
        result = 31 * result + status.hashCode();
        return result;
    }
}

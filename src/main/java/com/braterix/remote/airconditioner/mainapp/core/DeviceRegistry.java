/*
 * Serves as the single place to get each device's session and its models, keeping sessions in a
 * Hashtable keyed by device id. Every accessor goes through getDevice, which always ends in
 * findOrCreate, so an unknown id creates and initializes a new session rather than returning null.
 * A null id maps to one shared default session that is never put in the table. The DeviceSyncer
 * gets a callback that copies the table's sessions into a new list each time it asks.
 * setForeground flags the session whose id matches and clears the flag on the rest.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/*
 * This class is responsible for acting as a source for all device models
 */
public class DeviceRegistry {

    private Hashtable<String, DeviceSession> devices = new Hashtable<>();
    private DeviceSession defaultDevice = null;

    /**
     * Collections.list builds a fresh ArrayList from the enumeration, so the syncer gets a
     * snapshot and later table changes do not alter a list it already holds.
     */
    private DeviceSyncer deviceList = new DeviceSyncer(new DeviceSyncer.DeviceListSource() {
        @Override
        public List<DeviceSession> getDevices() {
            return Collections.list(devices.elements());
        }
    });

    public boolean containsDevice(String id) {
        return devices.containsKey(id);
    }

    public DeviceSyncer getDeviceSyncer() {
        return deviceList;
    }

    /**
     * All three branches return findOrCreate(id). The only difference is that, when the device
     * manager reports zero devices, its has-devices flag is set to false first.
     */
    public DeviceSession getDevice(String id) {
        if(!AmbiApplication.getInstance().getDeviceManager().hasDevice(id) &&
                AmbiApplication.getInstance().getDeviceManager().getDeviceCount() > 0) {
            return findOrCreate(id);
        } else if(AmbiApplication.getInstance().getDeviceManager().getDeviceCount() == 0){
            AmbiApplication.getInstance().getDeviceManager().setHasDevices(false);
            return findOrCreate(id);
        } else {
            return findOrCreate(id);
        }
    }

    /**
     * Synchronized so two callers asking for the same new id cannot both create and initialize a
     * session. The default session has an empty id and is built once. A real id's session is
     * stored before init() runs and is read back from the table afterwards.
     */
    private synchronized DeviceSession findOrCreate(String id) {
        DeviceSession device;

        if(id == null) {
            if(defaultDevice == null) {
                defaultDevice = new DeviceSession("");
                defaultDevice.init();
            }
            device = defaultDevice;
            return device;
        }

        if (devices.containsKey(id)) { //get
            device = devices.get(id);
        } else { //create
            device = new DeviceSession(id);
            devices.put(id, device);
            device.init();

            device = devices.get(id);
        }

        return device;
    }

    /**
     * Routes a rule command through the controller of the session stored under the default device
     * id, creating and initializing that session first if it is absent.
     */
    public synchronized void sendCommand(String body, String ruleId) {
        if (devices.containsKey(Constants.DEFAULT_DEVICE_ID)) { //get
            devices.get(Constants.DEFAULT_DEVICE_ID).controller.update(null, ruleId,
                    body, null, AppConfig.noneRole);
        } else { //create
            DeviceSession device = new DeviceSession(Constants.DEFAULT_DEVICE_ID);
            devices.put(Constants.DEFAULT_DEVICE_ID, device);
            device.init();
            device.controller.update(null, ruleId,
                    body, null, AppConfig.noneRole);
        }
    }

    public synchronized void removeDefault() {
        if (devices.containsKey(Constants.DEFAULT_DEVICE_ID)) {
            devices.remove(Constants.DEFAULT_DEVICE_ID);
        }
    }

    public void removeDevice(String id) {
        devices.remove(id);
    }

    /**
     * Only stops the syncer's polling; the table of sessions is left unchanged.
     */
    public void refresh() {
        deviceList.stopPolling();
    }

    public void clear() {
        devices.clear();
    }

    /**
     * Compares each session's own id, not the table key. With no match, every session ends up in
     * the background.
     */
    public void setForeground(String deviceid) {
        for (Enumeration<DeviceSession> e = devices.elements(); e.hasMoreElements();) {
            DeviceSession device = e.nextElement();

            if(device.getDeviceId().equals(deviceid)) {
                Log.e("ambinewcontrols", "foreground: " + deviceid);
                device.setForeground(true);
            } else {
                device.setForeground(false);
                Log.e("ambinewcontrols", "background: " + device.getDeviceId());
            }
        }
    }

    public void clearForeground() {
        for (Enumeration<DeviceSession> e = devices.elements(); e.hasMoreElements();) {
            DeviceSession device = e.nextElement();
            device.setForeground(false);
            Log.e("ambinewcontrols", "background (clear foreground): " + device.getDeviceId());
        }
    }

    public RuleList getRemote(String id) {
        return getDevice(id).remote;
    }

    public DeviceStatus2 getSettings(String id) {
        return getDevice(id).settings;
    }

    public FeedbackStatus getSchedule(String id) {
        return getDevice(id).sensors;
    }

    public StatsData getPower(String id) {
        return getDevice(id).power;
    }

    public ClimateSettings getModes(String id) {
        return getDevice(id).modes;
    }

    public Device getController(String id) {
        return getDevice(id).controller;
    }

    public ApplianceController getPoller(String id) {
        return getDevice(id).poller;
    }

    public ModePreferences getPreferences(String id) {
        return getDevice(id).preferences;
    }

    public ChartHistory getHistory(String id) {
        return getDevice(id).history;
    }

    public ClimateStatus getStatus(String id) {
        return getDevice(id).status;
    }

    public boolean isEmpty() {
        if (devices.size() <= 0) {
            return true;
        } else {
            return devices.elements().nextElement().sensors.isLocked();
        }
    }


    /**
     * Delegates to the Hashtable, whose hash combines every key and session hash, so it changes
     * when the set of ids or any session's hash changes.
     */
    @Override
    public int hashCode() {
        return devices.hashCode();
    }

    /**
     * Holds the registry lock, so findOrCreate, sendCommand and removeDefault cannot change the
     * table during the iteration.
     */
    public synchronized void refreshControllers() {
        for (Map.Entry<String, DeviceSession> entry : devices.entrySet()) {
            // Marks each controller offline under its session's device id.
            entry.getValue().controller.markOffline(entry.getKey());
        }
    }
}

package com.braterix.remote.airconditioner.mainapp.control;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.UserDashboardRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The device manager: the account's units as listed by /UserDashboard, one DeviceItem each.
 */
public class Constants {
    public static final String DEFAULT_DEVICE_ID = "default";
    public static final int DEFAULT_STATE = 0;
    /**
     * Address (MAC) of a device item that has no unit behind it yet, i.e. not set up in a room.
     */
    public static final String UNSET_ADDRESS = "";
    /**
     * Model (location id) of a device item that is in no location.
     */
    public static final String UNSET_MODEL = "";
    /**
     * Address of a row that stands for no unit (built with the name-only constructor).
     */
    public static final String INVALID_ADDRESS = null;
    /**
     * Location id a setup writes locally until the server has created the location.
     */
    public static final String DEFAULT_LOCATION_NAME = "tmp";

    private final AmbiApplication app;
    private final ArrayList<DeviceItem> devices = new ArrayList<>();
    private boolean hasDevices;
    private int state = DEFAULT_STATE;
    /**
     * Set while a new unit's location is being saved during setup.
     */
    private boolean pending;

    /**
     * Built before the app's prefs exist, so it reads none.
     */
    public Constants(AmbiApplication app) {
        this.app = app;
    }

    /**
     * Replaces the list with a /UserDashboard answer, data[] of device_id, room_name, type,
     * location_id, location_name, uuid and serial. Each location gets a header row (not at start)
     * followed by its units: name = room, room name = location name, model = location id, device
     * id and address = the account's device id, uuid = the unit's own id.
     */
    public synchronized void update(JSONObject response) {
        JSONArray data = response.optJSONArray("data");
        devices.clear();
        List<String> locationIds = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            String locationId = data.optJSONObject(i).optString("location_id");
            if (!locationIds.contains(locationId)) {
                locationIds.add(locationId);
            }
        }
        for (String locationId : locationIds) {
            boolean header = true;
            for (int i = 0; i < data.length(); i++) {
                JSONObject device = data.optJSONObject(i);
                if (!device.optString("location_id").equals(locationId)) {
                    continue;
                }
                String deviceId = device.optString("device_id");
                if (header) {
                    DeviceItem item = new DeviceItem(deviceId, device.optString("location_name"), device.optString("type"), "", locationId, deviceId, "", "");
                    item.setPosition(1);
                    devices.add(item);
                    header = false;
                }
                devices.add(new DeviceItem(deviceId, device.optString("location_name"), device.optString("type"), device.optString("room_name"),
                        locationId, deviceId, device.optString("uuid"), device.optString("serial")));
            }
        }
        hasDevices = !devices.isEmpty();
    }

    /**
     * Asks /UserDashboard again for the signed-in user; without one the list stays as it is.
     */
    public void reloadDevices() {
        String userId = app.getLoginManager() == null ? null : app.getLoginManager().getUserId();
        if (userId == null || userId.isEmpty()) {
            return;
        }
        ApiClient.getInstance().getRequestManager().addRequest(new UserDashboardRequest(userId, false), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                update(response);
                return null;
            }
        });
    }

    public synchronized void clearDevices() {
        devices.clear();
        hasDevices = false;
    }

    public synchronized ArrayList<DeviceItem> getDevices() {
        return devices;
    }

    public synchronized boolean hasDevice(String deviceId) {
        for (DeviceItem item : devices) {
            if (item.deviceId != null && item.deviceId.equals(deviceId)) {
                return true;
            }
        }
        return false;
    }

    /** The units' items, in list order, without the location header rows. */
    private List<DeviceItem> units() {
        List<DeviceItem> units = new ArrayList<>();
        for (DeviceItem item : devices) {
            if (item.isAtStart()) {
                units.add(item);
            }
        }
        return units;
    }

    /** The number of units; positions below count units only. */
    public synchronized int getDeviceCount() {
        return units().size();
    }

    /** The unit at position, or null outside the list. */
    public synchronized DeviceItem getDevice(int position) {
        List<DeviceItem> units = units();
        return position >= 0 && position < units.size() ? units.get(position) : null;
    }

    /** Position of the unit whose address (the unit's device id) is deviceId; 0 when absent. */
    public synchronized int getDevicePosition(String deviceId) {
        List<DeviceItem> units = units();
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).address != null && units.get(i).address.equals(deviceId)) {
                return i;
            }
        }
        return 0;
    }

    public void setHasDevices(boolean hasDevices) {
        this.hasDevices = hasDevices;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Writes a unit's room name, location id (the item's model) and location name (the item's
     * room name) into its item. A unit not listed yet gets an item with UNSET_ADDRESS until the
     * next /UserDashboard answer replaces the list.
     */
    public synchronized void updateDeviceLocation(String deviceId, String roomName, String locationId, String locationName) {
        for (DeviceItem item : devices) {
            if (item.isAtStart() && item.deviceId != null && item.deviceId.equals(deviceId)) {
                item.setName(roomName);
                item.setRoomName(locationName);
                item.model = locationId;
                return;
            }
        }
        devices.add(new DeviceItem(deviceId, locationName, "", roomName, locationId, UNSET_ADDRESS, "", ""));
    }

    /**
     * Drops the items a setup wrote for units not listed yet (address UNSET_ADDRESS); the next
     * /UserDashboard answer lists such a unit itself.
     */
    public synchronized void clearPending() {
        for (Iterator<DeviceItem> it = devices.iterator(); it.hasNext(); ) {
            if (UNSET_ADDRESS.equals(it.next().address)) {
                it.remove();
            }
        }
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}

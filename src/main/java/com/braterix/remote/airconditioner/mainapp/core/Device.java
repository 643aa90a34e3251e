/*
 * Models one air-conditioning unit: server fields, the latest temperature and humidity readings
 * with a derived humidex, connection status, local notes and users, and IR profile names kept in
 * shared preferences. Readings start at -273 as a not-yet-received marker; loaded turns true once
 * both temperature and humidity are set, and humidex is recomputed whenever either setter runs
 * while the other has a value. setStatus and updateStatus call onStatusBack before the stored
 * status changes, so a unit reporting online again after markOffline queues a pending item. Access
 * checks look first at the user list by login token, then at the role string.
 */
package com.braterix.remote.airconditioner.mainapp.core;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.mainapp.control.HumidexCalc;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceSettings;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class Device extends PersistentModel {

    /**
     * COMMON
     **/
    private String productName;
    private String host;
    private String region;
    private String timezone;
    private String role;
    private Date lastUpdated;

    private DeviceSettings settings;
    private DeviceStatus status;

    private double minTemperature = AppConfig.latitude, maxTemperature = AppConfig.longitude;
    private DeviceLogStore schedule = new DeviceLogStore();
    /**
     * -1 until a mode is set.
     */
    private int mode = -1;

    /**
     * DEVICE
     **/
    private double temperature = -273.0f;
    private double humidity = -273.0f;
    private double humidex = -273.0f;

    /**
     * LOCAL
     **/
    private boolean enabled = true;
    private String notes = "";
    private String nickname = "";
    /**
     * getUsers returns this list itself, so changes made by callers affect isAdmin and
     * getAccessRole.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * False after markOffline and true after setStatus or updateStatus; its value before those
     * setters run decides whether onStatusBack queues a reload.
     */
    private boolean statusFresh;
    /**
     * IR profile id the unit's appliance is paired with; 0 when not paired.
     */
    private int profileId = 0;

    public Device(String id) {
        super(id);
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * NICKNAME
     **/
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * REGION
     **/
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * TIMEZONE
     **/
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * TEMPERATURE RANGE
     **/
    public void setTemperatureRange(double min, double max) {
        minTemperature = min;
        maxTemperature = max;
    }

    /**
     * HOST
     **/
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * NOTES
     **/
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * PRODUCT
     **/
    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * MODE
     **/
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * LAST UPDATED
     **/
    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * LAST UPDATED
     **/
    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = AmbiUtils.parseIsoDate(lastUpdated);
    }

    /**
     * UPDATE
     **/
    public void update(String productName, String host, String region, String timezone, String role) {
        // The role field is set only here in this class, and it is what isAdmin and getAccessRole
        // fall back to.
        setHost(host);
        this.productName = productName;
        this.region = region;
        this.timezone = timezone;
        this.role = role;
    }

    /**
     * CONNECTION STATUS
     **/
    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        // Has to run before status and statusFresh are replaced, because onStatusBack checks the
        // previous status and freshness. A null argument throws NullPointerException here.
        onStatusBack(status.isOnline(), status.getDevice_id());
        setStatusFresh(true);
        this.status = status;
    }

    public boolean isStatusFresh() {
        return statusFresh;
    }

    public void setStatusFresh(boolean statusFresh) {
        this.statusFresh = statusFresh;
    }

    /**
     * A unit marked offline that reports online again gets a pending item, so its next foreground
     * poll reloads it whole (features, state and control target), which brings its mode back.
     */
    private void onStatusBack(boolean online, String deviceId) {
        // All three must hold: an online report, an earlier status object, and statusFresh false,
        // as markOffline leaves it. The first status ever, with status still null, queues nothing.
        if (online && status != null && !statusFresh) {
            AmbiApplication.getInstance().addPendingItem(deviceId);
        }
    }

    public void markOffline(String deviceId) {
        setStatusFresh(false);
        // Keeps the existing status object and drops only online and wifi, so fields such as
        // firmware survive.
        if (status != null) {
            status.setOnline(false);
            status.setWifi(0);
        } else {
            // With no status yet, builds one with firmware and wifi at 0, so getStatus no longer
            // returns null.
            status = new DeviceStatus();
            status.setDevice_id(deviceId);
            status.setOnline(false);
            status.setFirmware(0);
            status.setWifi(0);
        }
    }

    public void updateStatus(boolean online, Integer wifi, String deviceId) {
        // Same order as setStatus: the check sees the old status and freshness before they change.
        onStatusBack(online, deviceId);
        setStatusFresh(true);
        if (status != null) {
            status.setOnline(online);
            // A null wifi leaves the previous wifi value, or the DeviceStatus default for a new
            // object.
            if (wifi != null) {
                status.setWifi(wifi);
            }
        } else {
            status = new DeviceStatus();
            status.setDevice_id(deviceId);
            status.setOnline(online);
            if (wifi != null) {
                status.setWifi(wifi);
            }
        }
    }

    /**
     * This method only ever sets loaded to true; both readings must be past the marker, so a
     * humidity that arrives first leaves the device unloaded until a temperature follows.
     */
    private void markLoadedIfReady() {
        if (temperature == -273.0f) {
            return;
        }

        if (humidity == -273.0f) {
            return;
        }

        setLoaded(true);
    }

    /**
     * SETTINGS
     **/
    public DeviceSettings getSettings() {
        return settings;
    }

    public void setSettings(DeviceSettings settings) {
        this.settings = settings;
    }

    /**
     * HUMIDEX
     **/
    public double getHumidex() {
        return humidex;
    }

    /**
     * TEMPERATURE
     **/
    public double getTemperature() {
        return temperature;
    }

    /**
     * TEMPERATURE
     **/
    public void setTemperature(double temperature) {
        this.temperature = temperature;
        markLoadedIfReady();
        // Humidex needs both values; whichever setter runs second computes it first, and every
        // later call recomputes it from the newest pair.
        if (humidity != -273.0f) {
            humidex = HumidexCalc.calculateHumidex(this.temperature, humidity);
        }
    }

    /**
     * HUMIDITY
     **/
    public double getHumidity() {
        return humidity;
    }

    /**
     * HUMIDITY
     **/
    public void setHumidity(double humidity) {
        this.humidity = humidity;
        markLoadedIfReady();
        if (temperature != -273.0f) {
            humidex = HumidexCalc.calculateHumidex(temperature, this.humidity);
        }
    }

    /**
     * EQUALS
     **/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        // Compares readings, enabled and the server text fields; id, nickname, notes, users,
        // status and settings are ignored, so devices with different ids can be equal. hashCode
        // uses the same fields.
        return Double.compare(device.temperature, temperature) == 0 &&
                Double.compare(device.humidity, humidity) == 0 &&
                enabled == device.enabled &&
                (productName != null ? productName.equals(device.productName) : device.productName == null) &&
                (host != null ? host.equals(device.host) : device.host == null) &&
                (region != null ? region.equals(device.region) : device.region == null) &&
                (role != null ? role.equals(device.role) : device.role == null) &&
                (timezone != null ? timezone.equals(device.timezone) : device.timezone == null);
    }

    public void saveProfileIndex(int index) {
        // The key is the device id plus a fixed suffix; apply() writes asynchronously.
        AmbiApplication.getInstance().getPrefsEditor().putInt(getId() + "_profiles_index", index).apply();
    }

    public void clearProfiles() {
        // Removes only the stored names; the index written by saveProfileIndex stays.
        AmbiApplication.getInstance().getPrefsEditor().remove(getId() + "_profiles").apply();
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void saveProfiles(List<String> profileNames) {
        // A null or empty list returns without writing, so earlier names stay; clearProfiles
        // removes them.
        if (profileNames == null || profileNames.isEmpty())
            return;
        // Stored as a set, so duplicate names collapse and list order is lost.
        AmbiApplication.getInstance().getPrefsEditor().putStringSet(getId() + "_profiles", new HashSet<>(profileNames)).apply();
    }

    /**
     * USERS
     **/
    public ArrayList<User> getUsers() {
        return users;
    }

    public boolean isAdmin() {
        // The first user whose token matches the login token, ignoring case, decides; the role
        // string counts only when no user matches.
        for (User user : getUsers()) {
            if (user.getToken().equalsIgnoreCase(AmbiApplication.getInstance().getLoginManager().getToken())) {
                return user.getRole() == User.Role.ADMIN;
            }
        }
        if (role != null) {
            if (role.equals(AppConfig.adminRole)) {
                return true;
            }
        }
        return false;
    }

    public String getAccessRole() {
        for (User user : getUsers()) {
            if (user.getToken().equalsIgnoreCase(AmbiApplication.getInstance().getLoginManager().getToken())) {
                // Any user role other than ADMIN maps to the guest role.
                if (user.getRole() == User.Role.ADMIN) {
                    return AppConfig.adminRole;
                } else {
                    return AppConfig.guestRole;
                }
            }
        }
        // A role string that is neither the admin nor the guest value falls through to noneRole.
        if (role != null) {
            if (role.equals(AppConfig.adminRole)) {
                return AppConfig.adminRole;
            } else if (role.equals(AppConfig.guestRole)) {
                return AppConfig.guestRole;
            }
        }
        return AppConfig.noneRole;
    }

    public void addUser(User user) {
        users.add(user);
    }

    /**
     * HASHCODE
     **/
    @Override
    public int hashCode() {
        // The base hashCode is 0, so the result depends only on the fields equals compares;
        // doubles are folded through their bit patterns, in line with Double.compare in equals.
        int result = super.hashCode();
        result = 31 * result + (productName != null ? productName.hashCode() : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (timezone != null ? timezone.hashCode() : 0);
        result = 31 * result + (role != null ? role.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(temperature);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(humidity);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    /**
     * No body and no super call, so Device JSON is never stored or read through PersistentModel;
     * the constructor does not call load either.
     */
    @Override
    public void applyJson(JSONObject jsonObject) {

    }

    public DeviceLogStore getSchedule() {
        return schedule;
    }
}

/*
 * Persists geofence zones in a separate private SharedPreferences file and rebuilds them in the
 * geolocation manager. saveZone copies a zone's owner, coordinates and radius from the manager
 * into per-zone keys and indexes the id in a string set. saveRule adds the zone's rule device ids
 * and name. restoreGeofences reads every indexed zone back and passes it to the manager when it
 * belongs to the logged-in user. isDueForSend reports true only when more than 24 hours have
 * passed since markSent last stored a time, and all public methods are synchronized and write with
 * commit.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.ZoneRule;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.ZoneSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GeofenceStore {

    /**
     * Private preferences file for this store, separate from the one FailUserZoneStore uses.
     */
    private final SharedPreferences preferences;

    public GeofenceStore(Context context) {
        this.preferences = context.getSharedPreferences("SHARED_PREFERENCE_GEOFENCE", Context.MODE_PRIVATE);
    }

    /**
     * Parses each id string and compares numerically, so non-numeric entries are skipped; returns
     * false when the set is absent.
     */
    public synchronized boolean containsZone(int zoneId) {
        boolean r = false;
        Set<String> zoneIds = preferences.getStringSet("ZONE_ID_SET", null);
        if (zoneIds != null) {
            Iterator<String> iterator = zoneIds.iterator();
            while (iterator.hasNext()) {
                String location_zone_id_temp = iterator.next();
                try {
                    int location_zone_id = Integer.parseInt(location_zone_id_temp);
                    if (zoneId == location_zone_id) {
                        r = true;
                        break;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return r;
    }

    /**
     * For each indexed zone of the logged-in user, updates the manager's location, creates the
     * zone and attaches its rule, in that order. Invalid entries and a missing login are only
     * logged; zones owned by another user are deleted after the loop.
     */
    public synchronized void restoreGeofences() {
        Set<String> zoneIds = preferences.getStringSet("ZONE_ID_SET", null);
        List<Integer> needToRemoveModels = new ArrayList<>();
        if (zoneIds != null) {
            for (String location_zone_id_temp : zoneIds) {
                try {
                    int location_zone_id = Integer.parseInt(location_zone_id_temp);
                    Log.e("ambigeoshare", "initModel: location_zone_id: " + location_zone_id);
                    String locationId = preferences.getString(buildKey(location_zone_id, "LOCATION_ID"), "");
                    String userId = preferences.getString(buildKey(location_zone_id, "USER_ID"), "");
                    // Stored coordinates are floats widened back to double; a missing coordinate
                    // falls back to the AppConfig value converted to float.
                    double latitude = preferences.getFloat(buildKey(location_zone_id, "LATITUDE"), BigDecimal.valueOf(AppConfig.latitude).floatValue());
                    double longitude = preferences.getFloat(buildKey(location_zone_id, "LONGITUDE"), BigDecimal.valueOf(AppConfig.longitude).floatValue());
                    float radius = preferences.getFloat(buildKey(location_zone_id, "RADIUS"), 0);

                    // The same checks saveZone applies before writing, plus a non-empty location
                    // id, which saveZone does not test.
                    if (locationId.isEmpty() ||
                            userId.isEmpty() ||
                            latitude == AppConfig.latitude ||
                            longitude == AppConfig.longitude ||
                            radius == 0) {
                        Log.e("ambigeoshare", "initModel: invalid geofence model");
                    } else {
                        String currentUserId = AmbiApplication.getInstance().getLoginManager().getUserId();
                        if (currentUserId == null || (currentUserId != null && currentUserId.isEmpty())) {
                            Log.e("ambigeoshare", "initModel: empty user");
                        } else {
                            if (!userId.equals(currentUserId)) {
                                Log.e("ambigeoshare", "initModel: different user");
                                needToRemoveModels.add(location_zone_id);
                            } else {
                                AmbiApplication.getInstance().getGeolocationManager().updateLocation(locationId, latitude, longitude);
                                AmbiApplication.getInstance().getGeolocationManager().createZone(locationId, location_zone_id, userId, latitude, longitude, radius);

                                // Rule keys default to empty strings when saveRule was never
                                // called for this zone, and are passed to the manager that way.
                                String rule_device_ids = preferences.getString(buildKey(location_zone_id, "RULE_DEVICE_IDS"), "");
                                String rule_name = preferences.getString(buildKey(location_zone_id, "RULE_NAME"), "");
                                AmbiApplication.getInstance().getGeolocationManager().updateZoneDevices(locationId, location_zone_id, rule_device_ids, rule_name);

                                Log.e("ambigeoshare", "initModel: add geofence model");
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            //remove invalid user models
            for (int i = 0; i < needToRemoveModels.size(); i++) {
                removePref(needToRemoveModels.get(i));
            }
            needToRemoveModels.clear();
        } else {
            Log.e("ambigeoshare", "initModel: empty location_zone_id");
        }
    }

    /**
     * True when the id set is absent or has no elements, regardless of whether the listed ids have
     * valid data.
     */
    public synchronized boolean isEmpty() {
        Set<String> zone_ids = preferences.getStringSet("ZONE_ID_SET", null);
        if (zone_ids != null) {
            if (zone_ids.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the zone settings and location from the manager through getOrCreateZone and
     * getOrCreateLocation. It returns without writing anything when the user id is empty, a
     * coordinate equals the AppConfig value or the radius is 0. Rule fields are not written here;
     * saveRule stores them.
     */
    public synchronized void saveZone(String locationId, int zoneId) {
        ZoneSettings zoneSettings = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(locationId, zoneId).getSettings();
        Location location = AmbiApplication.getInstance().getGeolocationManager().getOrCreateLocation(locationId);
        Log.e("ambigeoshare", "add pref start: " + zoneId + " " + zoneSettings.getUserId() + " " + location.getLatitude() + " " + location.getLongitude() + " " + zoneSettings.getRadius());
        if (zoneSettings.getUserId().isEmpty() ||
                location.getLatitude() == AppConfig.latitude ||
                location.getLongitude() == AppConfig.longitude ||
                zoneSettings.getRadius() == 0) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(buildKey(zoneId, "LOCATION_ID"), locationId);
        editor.putString(buildKey(zoneId, "USER_ID"), zoneSettings.getUserId());
        // SharedPreferences has no double type, so each coordinate is reduced to float precision
        // before storing.
        editor.putFloat(buildKey(zoneId, "LATITUDE"), BigDecimal.valueOf(location.getLatitude()).floatValue());
        editor.putFloat(buildKey(zoneId, "LONGITUDE"), BigDecimal.valueOf(location.getLongitude()).floatValue());
        editor.putFloat(buildKey(zoneId, "RADIUS"), zoneSettings.getRadius());
        boolean addBefore = false;
        // The returned set must not be modified, so the id is added to a new HashSet copy, and
        // only when it is not already listed.
        Set<String> zone_ids = preferences.getStringSet("ZONE_ID_SET", null);
        if (zone_ids != null) {
            Iterator<String> iterator = zone_ids.iterator();
            while (iterator.hasNext() && !addBefore) {
                String zone_id_str = iterator.next();
                if (zone_id_str.equals(String.valueOf(zoneId)))
                    addBefore = true;

            }
            if (!addBefore) {
                zone_ids = new HashSet<>(zone_ids);
                zone_ids.add(String.valueOf(zoneId));
                editor.putStringSet("ZONE_ID_SET", zone_ids);
            }
        } else {
            zone_ids = new HashSet<>();
            zone_ids.add(String.valueOf(zoneId));
            editor.putStringSet("ZONE_ID_SET", zone_ids);
        }

        editor.commit();
        Log.e("ambigeoshare", "add pref: " + zoneId);
    }

    /**
     * Writes only the two rule keys and does not check that the zone is indexed; restoreGeofences
     * reads them only for ids that are in the set.
     */
    public synchronized void saveRule(String locationId, int zoneId) {
        ZoneRule zoneRule = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(locationId, zoneId).getRule();
        String rule_device_ids = zoneRule.getDeviceIdsString();
        String rule_name = zoneRule.getName();
        Log.e("ambigeoshare", "add rule pref: zone_id=" + zoneId + " , device_ids=" + rule_device_ids);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(buildKey(zoneId, "RULE_DEVICE_IDS"), rule_device_ids);
        editor.putString(buildKey(zoneId, "RULE_NAME"), rule_name);
        editor.commit();
    }

    /**
     * Removes the zone's five data keys, its LAST_SEND time if one exists, and its id from the
     * set, all in one commit.
     */
    public synchronized void removePref(int zoneId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildKey(zoneId, "LOCATION_ID"));
        editor.remove(buildKey(zoneId, "USER_ID"));
        editor.remove(buildKey(zoneId, "LATITUDE"));
        editor.remove(buildKey(zoneId, "LONGITUDE"));
        editor.remove(buildKey(zoneId, "RADIUS"));

        String key = buildKey(zoneId, "LAST_SEND");
        if (preferences.contains(key)) {
            editor.remove(key);
        }

        Set<String> zone_ids = preferences.getStringSet("ZONE_ID_SET", null);
        if (zone_ids != null) {
            if (zone_ids.contains(String.valueOf(zoneId))) {
                zone_ids = new HashSet<>(zone_ids);
                zone_ids.remove(String.valueOf(zoneId));
                editor.putStringSet("ZONE_ID_SET", zone_ids);
            }
        }

        editor.commit();
        Log.e("ambigeoshare", "remove pref: " + zoneId);
    }

    /**
     * Key layout is GEOFENCE_<id>_<title>; for zone 7 the send-time key is GEOFENCE_7_LAST_SEND.
     */
    private String buildKey(int location_zone_id, String title) {
        return "GEOFENCE_" + location_zone_id + "_" + title;
    }

    /**
     * With no stored time, lastSend defaults to 86,400,000 ms after the epoch, so any real current
     * time gives true. Otherwise the result is true only when strictly more than 86,400,000 ms
     * have passed: stored T with now at T + 86,400,000 gives false, and at T + 86,400,001 gives
     * true.
     */
    public synchronized boolean isDueForSend(int zoneId) {
        String key = buildKey(zoneId, "LAST_SEND");
        long lastSend = 24 * 60 * 60 * 1000;

        if (preferences.contains(key)) {
            lastSend = preferences.getLong(key, lastSend);
        }

        return System.currentTimeMillis() - lastSend > 24 * 60 * 60 * 1000;
    }

    /**
     * Stores the current time, so isDueForSend returns false for this zone for the next 24 hours;
     * removePref deletes this key.
     */
    public synchronized void markSent(int zoneId) {
        String key = buildKey(zoneId, "LAST_SEND");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, System.currentTimeMillis());
        editor.commit();
    }
}

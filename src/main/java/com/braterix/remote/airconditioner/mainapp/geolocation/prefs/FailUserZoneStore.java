/*
 * Stores zone records keyed by zone id in a private SharedPreferences file, with one group of keys
 * per zone built by buildKey and a string set of zone ids as the index. saveModel writes every
 * field of a record and adds its id to the set. updateSending and markErrorNotified change single
 * fields, and removePref deletes a record's keys and its id together. loadModels walks the id set
 * and rebuilds LocationDetails for records of the requested direction that belong to the logged-in
 * user, sorted by radius; it deletes records of that direction owned by another user or by no
 * user. Every public method is synchronized on the store instance and writes with commit.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.LocationDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FailUserZoneStore {

    /**
     * Private preferences file holding every key of this store; clearAll wipes the whole file.
     */
    private final SharedPreferences preferences;

    public FailUserZoneStore(Context context) {
        this.preferences = context.getSharedPreferences("SHARED_PREFERENCE_GEO_FAIL_USER_ZONE", Context.MODE_PRIVATE);
    }

    /**
     * Returns records whose stored ENTER flag equals isEnter and whose USER_ID matches the
     * logged-in user, sorted by radius. A record of the matching direction is deleted when no user
     * is logged in or the user differs. Records that fail the field checks, or belong to the other
     * direction, are skipped but left stored. The list is empty when the id set is missing or
     * empty.
     */
    public synchronized List<LocationDetails> loadModels(boolean isEnter) {
        List<LocationDetails> models = new ArrayList<>();
        Set<String> zoneIds = preferences.getStringSet("FAIL_ZONE_ID_SET", null);
        List<Integer> needToRemoveModels = new ArrayList<>();
        if (zoneIds != null) {
            for (String location_zone_id_temp : zoneIds) {
                try {
                    // Ids that are not integers throw here and are skipped by the catch, so they
                    // stay in the set.
                    int location_zone_id = Integer.parseInt(location_zone_id_temp);
                    Log.e("ambigeofail", "initFailUserModel: location_zone_id: " + location_zone_id);
                    // saveModel writes ENTER together with every other field, so this key serves
                    // as the presence test for a record; ids without it are ignored entirely.
                    if (preferences.contains(buildKey(location_zone_id, "ENTER"))) {
                        String locationId = preferences.getString(buildKey(location_zone_id, "LOCATION_ID"), "");
                        String userId = preferences.getString(buildKey(location_zone_id, "USER_ID"), "");
                        float red = preferences.getFloat(buildKey(location_zone_id, "RADIUS"), 0);
                        // Coordinates are stored as floats and widened back to double; a missing
                        // value falls back to the AppConfig coordinate converted to float.
                        double lat = preferences.getFloat(buildKey(location_zone_id, "LATITUDE"), BigDecimal.valueOf(AppConfig.latitude).floatValue());
                        double lon = preferences.getFloat(buildKey(location_zone_id, "LONGITUDE"), BigDecimal.valueOf(AppConfig.longitude).floatValue());
                        boolean enter = preferences.getBoolean(buildKey(location_zone_id, "ENTER"), true);
                        String dataToSend = preferences.getString(buildKey(location_zone_id, "MESSAGE"), "");
                        long startTime = preferences.getLong(buildKey(location_zone_id, "START_TIME"), 0L);
                        boolean isSending = preferences.getBoolean(buildKey(location_zone_id, "IS_SENDING"), false);
                        // FORCE_RESEND_TIME holds timeStart when the record was saved as sending,
                        // otherwise 0, until updateSending replaces it.
                        long retainOffDeviceFailedTime = preferences.getLong(buildKey(location_zone_id, "FORCE_RESEND_TIME"), 0L);
                        boolean isErrorNotifyAlready = preferences.getBoolean(buildKey(location_zone_id, "ERROR_NOTIFY_ALREADY"), false);
                        // A record is invalid if its location id or user id is empty, its radius
                        // or start time is 0, or either coordinate equals the AppConfig
                        // coordinate; such records are only logged, neither returned nor removed.
                        if (locationId.isEmpty() ||
                                userId.isEmpty() ||
                                red == 0 ||
                                lat == AppConfig.latitude ||
                                lon == AppConfig.longitude ||
                                startTime == 0) {
                            Log.e("ambigeofail", "initFailUserModel: invalid model");
                        } else {
                            if (enter == isEnter) {
                                String currentUserId = AmbiApplication.getInstance().getLoginManager().getUserId();
                                // With no logged-in user the record is queued for deletion, unlike
                                // GeofenceStore.restoreGeofences, which only logs in that case.
                                if (currentUserId == null || (currentUserId != null && currentUserId.isEmpty())) {
                                    needToRemoveModels.add(location_zone_id);
                                } else {
                                    if (!userId.equals(currentUserId)) {
                                        needToRemoveModels.add(location_zone_id);
                                    } else {
                                        LocationDetails locationDetails = new LocationDetails(locationId,
                                                location_zone_id, userId,red,lat,lon,enter,dataToSend,startTime,isSending,retainOffDeviceFailedTime,isErrorNotifyAlready);
                                        models.add(locationDetails);
                                    }
                                }
                            }
                        }

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Enter records are sorted by radius descending and exit records ascending; for radii
            // 100 and 300, enter yields 300 then 100 and exit yields 100 then 300. Equal radii
            // compare as 0, and Collections.sort is stable, so those keep their order from the
            // loop.
            if (models.size() > 0) { //sort
                if (isEnter) {
                    Collections.sort(models, new Comparator<LocationDetails>() {
                        @Override
                        public int compare(LocationDetails lhs, LocationDetails rhs) {
                            int r = 0;
                            if (rhs.getRadius() > lhs.getRadius()) {
                                return 1;
                            } else if (rhs.getRadius() < lhs.getRadius()) {
                                return -1;
                            }
                            return r;
                        }
                    });
                } else {
                    Collections.sort(models, new Comparator<LocationDetails>() {
                        @Override
                        public int compare(LocationDetails lhs, LocationDetails rhs) {
                            int r = 0;
                            if (rhs.getRadius() > lhs.getRadius()) {
                                return -1;
                            } else if (rhs.getRadius() < lhs.getRadius()) {
                                return 1;
                            }
                            return r;
                        }
                    });
                }
            }

            // Deletion waits until the loop over the loaded id set has ended; each removePref call
            // commits its own edit and writes a new copy of the id set.
            for (int i = 0; i < needToRemoveModels.size(); i++) { //remove invalid user models
                removePref(needToRemoveModels.get(i));
            }
            needToRemoveModels.clear();
        } else {
            Log.e("ambigeofail", "initFailUserModel: empty location_zone_id");
        }
        return models;
    }

    /**
     * True when the id set is absent or has no elements; it does not check whether the listed ids
     * have valid records.
     */
    public synchronized boolean isEmpty() {
        Set<String> zone_ids = preferences.getStringSet("FAIL_ZONE_ID_SET", null);
        if (zone_ids != null) {
            if (zone_ids.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes all fields of one record under zoneId, overwriting any earlier record with the same
     * id. USER_ID is taken from the currently logged-in user, not from a parameter, and
     * ERROR_NOTIFY_ALREADY is reset to false on every save.
     */
    public synchronized void saveModel(String locationId, int zoneId, float radius,
                                       double latitude, double longitude, boolean enter,
                                       String dataToSend, long timeStart, boolean isSending) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(buildKey(zoneId, "LOCATION_ID"), locationId);
        editor.putString(buildKey(zoneId, "USER_ID"), AmbiApplication.getInstance().getLoginManager().getUserId());
        editor.putFloat(buildKey(zoneId, "RADIUS"), radius);
        // SharedPreferences has no double type, so BigDecimal.valueOf(...).floatValue() reduces
        // each coordinate to float precision.
        editor.putFloat(buildKey(zoneId, "LATITUDE"), BigDecimal.valueOf(latitude).floatValue());
        editor.putFloat(buildKey(zoneId, "LONGITUDE"), BigDecimal.valueOf(longitude).floatValue());
        editor.putBoolean(buildKey(zoneId, "ENTER"), enter);
        editor.putString(buildKey(zoneId, "MESSAGE"), dataToSend);
        editor.putLong(buildKey(zoneId, "START_TIME"), timeStart);
        editor.putBoolean(buildKey(zoneId, "IS_SENDING"), isSending);

        if (isSending) {
            editor.putLong(buildKey(zoneId, "FORCE_RESEND_TIME"), timeStart);
        } else {
            editor.putLong(buildKey(zoneId, "FORCE_RESEND_TIME"), 0L);
        }

        editor.putBoolean(buildKey(zoneId, "ERROR_NOTIFY_ALREADY"), false);
        boolean addBefore = false;
        // The set returned by getStringSet must not be modified, so a new HashSet copy is written
        // instead; the id is added only if it is not already present.
        Set<String> zone_ids = preferences.getStringSet("FAIL_ZONE_ID_SET", null);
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
                editor.putStringSet("FAIL_ZONE_ID_SET", zone_ids);
            }
        } else {
            zone_ids = new HashSet<>();
            zone_ids.add(String.valueOf(zoneId));
            editor.putStringSet("FAIL_ZONE_ID_SET", zone_ids);
        }

        // commit writes synchronously on the calling thread, so the record and the index are
        // stored together when this returns.
        editor.commit();
        Log.e("ambigeofail", "add pref: " + zoneId);
    }

    /**
     * Changes only the sending flag and resend time, and only for a record that already has an
     * IS_SENDING key, so an unknown id produces no partial record.
     */
    public synchronized void updateSending(int zoneId, boolean isSending, long timeResend) {
        if (preferences.contains(buildKey(zoneId, "IS_SENDING"))) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(buildKey(zoneId, "IS_SENDING"), isSending);
            editor.putLong(buildKey(zoneId, "FORCE_RESEND_TIME"), timeResend);
            editor.commit();
        }
    }

    /**
     * Writes the flag without a presence check; loadModels reads it only for ids in the set that
     * also have an ENTER key.
     */
    public synchronized void markErrorNotified(int zoneId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(buildKey(zoneId, "ERROR_NOTIFY_ALREADY"), true);
        editor.commit();
    }

    /**
     * Removes all eleven field keys that saveModel writes and drops the id from the set in one
     * commit; for an id not in the set, only its keys are removed.
     */
    public synchronized void removePref(int zoneId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(buildKey(zoneId, "LOCATION_ID"));
        editor.remove(buildKey(zoneId, "USER_ID"));
        editor.remove(buildKey(zoneId, "RADIUS"));
        editor.remove(buildKey(zoneId, "LATITUDE"));
        editor.remove(buildKey(zoneId, "LONGITUDE"));
        editor.remove(buildKey(zoneId, "ENTER"));
        editor.remove(buildKey(zoneId, "MESSAGE"));
        editor.remove(buildKey(zoneId, "START_TIME"));
        editor.remove(buildKey(zoneId, "IS_SENDING"));
        editor.remove(buildKey(zoneId, "FORCE_RESEND_TIME"));
        editor.remove(buildKey(zoneId, "ERROR_NOTIFY_ALREADY"));

        Set<String> zone_ids = preferences.getStringSet("FAIL_ZONE_ID_SET", null);
        if (zone_ids != null) {
            if (zone_ids.contains(String.valueOf(zoneId))) {
                zone_ids = new HashSet<>(zone_ids);
                zone_ids.remove(String.valueOf(zoneId));
                editor.putStringSet("FAIL_ZONE_ID_SET", zone_ids);
            }
        }

        editor.commit();
        Log.e("ambigeofail", "remove pref: " + zoneId);
    }

    /**
     * Clears every key in this file, records and id set alike, so isEmpty returns true afterwards.
     */
    public synchronized void clearAll() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        Log.e("ambigeofail", "remove all pref");
    }

    /**
     * Key layout is FAIL_USER_ZONE_<id>_<title>; for zone 7 the radius key is
     * FAIL_USER_ZONE_7_RADIUS.
     */
    private String buildKey(int location_zone_id, String title) {
        return "FAIL_USER_ZONE_" + location_zone_id + "_" + title;
    }

}

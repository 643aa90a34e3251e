// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent
// (play-services-location). This is a stand-in, not Google's library. It reads a geofence
// broadcast from these Intent extras (names of the stand-in's own):
//   "com.google.android.gms.location.stand_in.ERROR_CODE"          int, absent = no error
//   "com.google.android.gms.location.stand_in.TRANSITION"          int, Geofence.GEOFENCE_TRANSITION_*
//   "com.google.android.gms.location.stand_in.REQUEST_IDS"         String[] of triggering geofence ids
//   "com.google.android.gms.location.stand_in.TRIGGERING_LOCATION" android.location.Location
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.REQUEST_IDS";
    static final String EXTRA_TRIGGERING_LOCATION =
            "com.google.android.gms.location.stand_in.TRIGGERING_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null for a null intent. The list of triggering geofences is the receiver's to change. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> geofences = null;
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            geofences = new ArrayList<>();
            for (String id : ids) {
                geofences.add(new CircularGeofence(id, 0, 0, 0, transition));
            }
        }
        Location location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
        return new GeofencingEvent(errorCode, transition, geofences, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** -1 when the intent names no transition. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** Null when the intent names no geofences. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}

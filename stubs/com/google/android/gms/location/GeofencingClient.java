// Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient
// (play-services-location). This is a stand-in, not Google's library: like the phone's one Play
// services, every client shares the geofences added, each kept with the PendingIntent it was
// added with. deliver plays Play services seeing the phone at a location: it sends each geofence
// that the location is inside (enter) or outside (exit) to its PendingIntent, as GeofencingEvent
// reads it. Adding needs ACCESS_FINE_LOCATION, as on a phone; without it the task fails with a
// SecurityException.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final Map<String, CircularGeofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> intents = new LinkedHashMap<>();
    /** The application whose geofences these are; another one (a fresh phone under test) has none. */
    private static Context phone;

    private final Context context;

    public GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (geofences) {
            if (phone != this.context) {
                phone = this.context;
                geofences.clear();
                intents.clear();
            }
        }
    }

    /** Adds or replaces (by request id) every geofence of the request. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
        }
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), (CircularGeofence) geofence);
                intents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (geofences) {
            geofences.keySet().removeAll(requestIds);
            intents.keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }

    /** Removes every geofence that was added with this PendingIntent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (String requestId : new ArrayList<>(intents.keySet())) {
                if (intents.get(requestId).equals(pendingIntent)) {
                    geofences.remove(requestId);
                    intents.remove(requestId);
                }
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * The phone is seen at location after being on the other side of its geofences: each
     * geofence with this transition type that the location is inside (ENTER) or outside (EXIT)
     * triggers, and its PendingIntent is sent the event.
     */
    public static void deliver(Context context, int transition, Location location) throws PendingIntent.CanceledException {
        Map<PendingIntent, ArrayList<String>> triggered = new LinkedHashMap<>();
        synchronized (geofences) {
            for (CircularGeofence geofence : geofences.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
                boolean inside = distance[0] <= geofence.radius;
                if ((geofence.transitionTypes & transition) != 0 && inside == (transition == Geofence.GEOFENCE_TRANSITION_ENTER)) {
                    PendingIntent pendingIntent = intents.get(geofence.requestId);
                    if (!triggered.containsKey(pendingIntent)) {
                        triggered.put(pendingIntent, new ArrayList<String>());
                    }
                    triggered.get(pendingIntent).add(geofence.requestId);
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> event : triggered.entrySet()) {
            event.getKey().send(context, 0, new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, event.getValue().toArray(new String[0]))
                    .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location));
        }
    }
}

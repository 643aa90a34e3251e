// Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient
// (play-services-location). This is a stand-in, not Google's library: it keeps the geofences
// added, each with the PendingIntent it was added with, and raises no transitions itself.
// Adding needs ACCESS_FINE_LOCATION, as on a phone; without it the task fails with a
// SecurityException.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private final Context context;
    private final Map<String, Registered> geofences = new LinkedHashMap<>();

    public GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Adds or replaces (by request id) every geofence of the request. */
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
        }
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), new Registered(geofence, pendingIntent));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            geofences.remove(requestId);
        }
        return Tasks.forResult(null);
    }

    /** Removes every geofence that was added with this PendingIntent. */
    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        Iterator<Registered> it = geofences.values().iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        return Tasks.forResult(null);
    }

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registered(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }
}

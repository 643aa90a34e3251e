/*
 * Tracks the user's zones with geofences and periodic fused location updates, and keeps a stored
 * list of zones so that they can be restored later. setConnected is the main entry point. It
 * starts or stops location updates depending on permission, Play services and whether any zone is
 * stored, and it registers every geofence while they are not yet marked as added. Geofence and
 * location events arrive as broadcasts through two cached PendingIntents, one for
 * GeofenceTransitionsReceiver and one for LocationReceiver. The three flags are shared state, and
 * geofencesAdded and initializing also change later, inside the Task callback of doAddGeofence. On
 * Android O and later a foreground service runs alongside location updates and is told when
 * geofence registration succeeds or fails.
 */
package com.braterix.remote.airconditioner.relocation;

import static com.braterix.remote.airconditioner.AmbiApplication.LogLevel.ERROR;
import static com.braterix.remote.airconditioner.AmbiApplication.LogLevel.VERBOSE;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.FailUserZoneStore;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.GeofenceStore;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.LocationProviderStore;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class LocationController implements LocationListener {

    private GeofencingClient geofencingClient;

    /**
     * Built lazily and then reused, so removeLocationUpdates is given the same PendingIntent that
     * requestLocationUpdates registered.
     */
    private PendingIntent locationPendingIntent;

    /**
     * Reused for the same reason, so removeGeofences by intent matches the intent used in
     * addGeofences.
     */
    private PendingIntent geofencePendingIntent;

    private GeofenceStore zoneStore;

    /**
     * Set only after requestLocationUpdates returns without throwing; updateLocationUpdates reads
     * it so updates are not requested twice.
     */
    private boolean locationUpdatesActive = false;
    /**
     * Becomes true only after an addGeofences Task succeeds. While it is false, setConnected(true)
     * registers every zone, and addGeofence sends a request even for a zone that already exists.
     */
    private boolean geofencesAdded = false;
    // True while a geofence registration is pending with Play services.
    private boolean initializing = false;

    /**
     * Each new controller restores the stored zones into the geofence manager; zones stored by
     * another user are dropped.
     */
    public LocationController(Context context) {
        geofencingClient = LocationServices.getGeofencingClient(context);

        zoneStore = new GeofenceStore(context);

        resetZoneStore();
    }

    /**
     * Called by the constructor, setConnected and reinitialize, and also by the receiver and the
     * job when the in-memory zones have been lost.
     */
    public void resetZoneStore() {
        zoneStore.restoreGeofences();
    }

    public boolean isZoneStoreEmpty() {
        return zoneStore.isEmpty();
    }

    public boolean isZoneStored(int therId) {
        return zoneStore.containsZone(therId);
    }

    /**
     * Clears only the flag and leaves registered geofences as they are, so the next
     * setConnected(context, true) calls addAllGeofences again.
     */
    public void resetGeofenceState() {
        geofencesAdded = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    /**
     * Unregisters every geofence. The zones stay in the manager, so a later
     * setConnected(context, true) registers them again; the foreground service keeps running, as
     * its receiver is what hears location come back.
     */
    public synchronized void stopGeofencing() {
        // Removing by PendingIntent drops every geofence that was registered with this intent, not
        // just one zone.
        geofencingClient.removeGeofences(getGeofencePendingIntent());
        resetGeofenceState();
        // Also records in LocationProviderStore that the network provider is disabled.
        new LocationProviderStore(AmbiApplication.getInstance().getApplicationContext()).setNetworkEnabled(false);
    }

    /**
     * Restores the stored zones after the app was killed and registers them again.
     */
    public synchronized void reinitialize() {
        resetZoneStore();
        resetGeofenceState();
        // geofencesAdded was just cleared, so this call refreshes location updates and then
        // registers every geofence again.
        setConnected(AmbiApplication.getInstance().getApplicationContext(), true);
    }

    /**
     * false only stops location updates and leaves the geofences registered. true re-evaluates
     * location updates and, while geofencesAdded is false, reloads the stored zones and registers
     * them all.
     */
    public void setConnected(Context context, boolean connected) {
        if (!connected) {
            Log.e("ambigeo", "ConnectLocationController: disconnect");
            stopLocationUpdates();
        } else {
            Log.e("ambigeo", "ConnectLocationController: connect");

            updateLocationUpdates(context);

            if (!geofencesAdded) {
                resetZoneStore();
                addAllGeofences();
            }
        }
    }

    private void stopLocationUpdates() {
        // Runs even when updates were never started. The request is removed by the cached intent,
        // and the foreground service is stopped with it.
        LocationServices.getFusedLocationProviderClient(AmbiApplication.getInstance().getApplicationContext()).removeLocationUpdates(getLocationPendingIntent());
        stopForegroundService();
        locationUpdatesActive = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("ambigeo", "LocationListener: Location changed");
    }

    private boolean isPlayServicesAvailable(Context context) {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (code == ConnectionResult.SUCCESS) {
            Log.e("ambigeo", "Google Play services is available.");
            return true;
        } else {
            Log.e("ambigeo", "Google Play services is unavailable.");
            AmbiApplication.logRemote(ERROR, "category=GOOGLE_PLAY_SERVICE status=unavailable");
            return false;
        }
    }

    private void updateLocationUpdates(Context context) {
        if (LocationUtils.hasLocationPermission() && isPlayServicesAvailable(context)) {
            // Decision table when permission and Play services are both present. If updates are
            // active and the store is empty, they are stopped. If updates are inactive and the
            // store is not empty, they are started. In every other case nothing changes. Example:
            // inactive with one stored zone, so updates start.
            if (locationUpdatesActive || zoneStore.isEmpty()) {
                if (locationUpdatesActive && zoneStore.isEmpty()) {
                    Log.e("ambigeo", "initLocationUpdate: stop");
                    stopLocationUpdates();
                } else {
                    Log.e("ambigeo", "initLocationUpdate: do nth.");
                }
            } else {
                Log.e("ambigeo", "initLocationUpdate: start");
                startLocationUpdates();
            }
        } else {
            // Without permission or Play services, updates are stopped whatever the current flag
            // says.
            stopLocationUpdates();
            Log.e("ambigeo", "initLocationUpdate: stop due to no permission");
        }
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        LocationRequest request = LocationRequest.create();

        // The interval is 5 * 60000 = 300000 ms, or five minutes. The fastest interval of 30000 ms
        // lets fixes arrive as often as every 30 seconds when they are available sooner.
        request.setInterval(5 * 60000);
        request.setFastestInterval(30000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Log.e("ambigeo", "Starting FusedLocationApi request");

        try {
            LocationServices.getFusedLocationProviderClient(AmbiApplication.getInstance().getApplicationContext()).requestLocationUpdates(request, getLocationPendingIntent());

            // The foreground service starts, and the flag is set, only when the request call did
            // not throw.
            startForegroundService();

            locationUpdatesActive = true;
        } catch (SecurityException e) {
            Log.e("ambigeo", "Starting FusedLocationApi request: SecurityException");
            locationUpdatesActive = false;
        }
    }

    public synchronized void storeZone(String name, int id) {
        zoneStore.saveRule(name, id);
    }

    @SuppressWarnings("MissingPermission")
    public synchronized void addGeofence(String name, int id, boolean pending) {
        if (geofencingClient == null) {
            return;
        }

        Location loc = AmbiApplication.getInstance().getGeolocationManager().getOrCreateLocation(name);
        float radius = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(name, id).getSettings().getRadius();

        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        if (latitude == 0.0 || longitude == 0.0 || radius == 0) {
            return;
        }

        Log.e("ambigeo", "setGeofence: " + id + " , " + radius);

        if (LocationUtils.hasLocationPermission()) {

            // upsertGeofence reports whether the zone already existed. The zone is saved to the
            // store in either case.
            boolean isExistingZone = AmbiApplication.getInstance().getGeolocationManager().upsertGeofence(name, id, latitude, longitude, radius, pending);

            zoneStore.saveZone(name, id);

            // An existing zone whose geofences are already registered needs no new request. A new
            // zone, or any zone while geofencesAdded is false, goes on to doAddGeofence, which
            // registers the whole request again.
            if (geofencesAdded && isExistingZone) {
                return;
            }

            AmbiApplication.logRemote(VERBOSE, "category=ADD_GEOFENCE status=TRY_ADD location_zone_id=" + id + " radius=" + radius);
            doAddGeofence();
        } else {
            // Without permission the zone is still stored, so a later setConnected(context, true)
            // can restore it and register it once permission is granted.
            geofencesAdded = false;
            zoneStore.saveZone(name, id);
            AmbiApplication.logRemote(VERBOSE, "category=ADD_GEOFENCE status=LOCATION_PERMISSION_FAIL location_zone_id=" + id + " radius=" + radius);
        }
    }

    @SuppressWarnings("MissingPermission")
    public synchronized void addAllGeofences() {
        if (geofencingClient == null) {
            return;
        }

        // With nothing to register, geofencesAdded keeps its current value.
        if (AmbiApplication.getInstance().getGeolocationManager().getGeofences().size() == 0) {
            return;
        }

        // The joined ids are used only in the log lines below.
        String requestId = AmbiApplication.getInstance().getGeolocationManager().getGeofenceIds();

        Log.e("ambigeo", "initGeofence: " + requestId);

        if (LocationUtils.hasLocationPermission()) {
            AmbiApplication.logRemote(VERBOSE, "category=INIT_GEOFENCE status=TRY_ADD request_id=" + requestId);
            doAddGeofence();
        } else {
            geofencesAdded = false;
            AmbiApplication.logRemote(VERBOSE, "category=INIT_GEOFENCE status=LOCATION_PERMISSION_FAIL request_id=" + requestId);
        }
    }

    @SuppressWarnings("MissingPermission")
    public synchronized void doAddGeofence() {
        try {
            Log.e("ambigeo", "doAddGeofence(): Add start");
            initializing = true;

            geofencingClient.addGeofences(AmbiApplication.getInstance().getGeolocationManager().buildGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Cleared before the result is read, so isInitializing turns false whether
                    // registration succeeded or failed.
                    initializing = false;
                    if (task.isSuccessful()) {
                        Log.e("ambigeo", "doAddGeofence(): Add OK");

                        // The service is told only about a change of state. It hears of success
                        // when the flag was false and of failure when it was true. Example: a
                        // first success sends a success notice and sets the flag; a later failure
                        // sends a failure notice and clears it; a repeated failure sends nothing.
                        if (!geofencesAdded) {
                            notifyGeofenceResult(true);
                        }

                        geofencesAdded = true;
                    } else {
                        Log.e("ambigeo", "doAddGeofence(): Add Fail " + task.getException().getMessage());

                        if (geofencesAdded) {
                            notifyGeofenceResult(false);
                        }

                        geofencesAdded = false;
                        AmbiApplication.logRemote(VERBOSE, "category=FAIL_ADD_GEOFENCE status=" + task.getException().getMessage());
                    }
                }
            });
        } catch (SecurityException e) {
            // A synchronous SecurityException leaves geofencesAdded unchanged and clears only the
            // pending state.
            initializing = false;
            Log.e("ambigeo", "setGeofence: SecurityException");
            AmbiApplication.logRemote(VERBOSE, "category=FAIL_ADD_GEOFENCE status=SecurityException");
        }
    }

    /**
     * Does nothing below Android O, so older versions never run the foreground service.
     */
    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent startIntent = new Intent(AmbiApplication.getInstance().getApplicationContext(), ForegroundService.class);
            startIntent.setAction("ACTION_START_FOREGROUND");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AmbiApplication.getInstance().getApplicationContext().startForegroundService(startIntent);
            } else {
                AmbiApplication.getInstance().getApplicationContext().startService(startIntent);
            }
        }
    }

    private void stopForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent stopIntent = new Intent(AmbiApplication.getInstance().getApplicationContext(), ForegroundService.class);
            stopIntent.setAction("ACTION_STOP_FOREGROUND");

            // A start refused with IllegalStateException is swallowed, and the method then returns
            // without stopping anything.
            try {
                AmbiApplication.getInstance().getApplicationContext().startService(stopIntent);
            } catch (IllegalStateException e) {
                //ignore
            }
        }
    }

    private void notifyGeofenceResult(boolean added) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notifyIntent = new Intent(AmbiApplication.getInstance().getApplicationContext(), ForegroundService.class);
            if (!added) {
                notifyIntent.setAction("ACTION_FAIL_ADD_GEOFENCE");

            } else {
                notifyIntent.setAction("ACTION_SUCCESS_ADD_GEOFENCE");
            }
            // Runs from a Task callback, possibly in the background, where startService throws.
            try {
                AmbiApplication.getInstance().getApplicationContext().startService(notifyIntent);
            } catch (IllegalStateException e) {
                //ignore
            }
        }
    }

    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent("com.braterix.remote.airconditioner.ACTION_RECEIVE_GEOFENCE");
        intent.setClass(AmbiApplication.getInstance().getApplicationContext(), GeofenceTransitionsReceiver.class);
        // Request code 0 is also used for the location intent. The two differ in action and target
        // class, so they remain distinct PendingIntents, and FLAG_UPDATE_CURRENT refreshes extras
        // on an existing one.
        geofencePendingIntent = PendingIntent.getBroadcast(AmbiApplication.getInstance().getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    public PendingIntent getLocationPendingIntent() {
        if (locationPendingIntent != null) {
            return locationPendingIntent;
        }
        Intent intent = new Intent("com.braterix.remote.airconditioner.ACTION_RECEIVE_LOCATION_UPDATE");
        intent.setClass(AmbiApplication.getInstance().getApplicationContext(), LocationReceiver.class);
        locationPendingIntent = PendingIntent.getBroadcast(AmbiApplication.getInstance().getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return locationPendingIntent;
    }

    /**
     * The manager returns the zone's request id, or an empty string. Only a non-empty id is
     * unregistered, but the store entry is removed in either case.
     */
    public synchronized void removeGeofence(String name, int id) {
        @SuppressWarnings("CollectionAddAllCanBeReplacedWithConstructor")
        List<String> arrayList = new ArrayList<>();
        String removeId = AmbiApplication.getInstance().getGeolocationManager().removeGeofence(name, id);

        zoneStore.removePref(id);

        if (!removeId.isEmpty()) {
            arrayList.add(removeId);
            geofencingClient.removeGeofences(arrayList);
        }

        AmbiApplication.logRemote(VERBOSE, "category=REMOVE_GEOFENCE location_zone_id=" + id + "  remove_id=" + removeId);

        // Only the foreground service is stopped here. Location updates keep running until
        // updateLocationUpdates sees the empty store on a later setConnected(context, true).
        if (isZoneStoreEmpty()) {
            stopForegroundService();
        }
    }

    /**
     * Clears the in-memory zones, every registered geofence and every pending send entry. The zone
     * store and the flags are left as they are.
     */
    public synchronized void removeAllGeofences() {
        AmbiApplication.logRemote(VERBOSE, "category=REMOVE_ALL_GEOFENCES");

        AmbiApplication.getInstance().getGeolocationManager().clearGeofences();

        geofencingClient.removeGeofences(getGeofencePendingIntent());

        FailUserZoneStore failUserZoneStore = new FailUserZoneStore(AmbiApplication.getInstance().getApplicationContext());

        failUserZoneStore.clearAll();

        stopForegroundService();
    }
}

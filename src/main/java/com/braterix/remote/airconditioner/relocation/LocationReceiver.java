/*
 * Handles fused location update broadcasts. While the geolocation manager is enabled and the
 * broadcast carries a fix accurate to under 150 m, each registered zone that is due for sending is
 * classed as entered or left by comparing its distance with its radius. The result is recorded in
 * the failure store, and the manager is then disabled, so one accurate fix per enable produces
 * these records. Whenever the failure store holds entries, UserLocationZonesIntentService is
 * enqueued to post them.
 */
package com.braterix.remote.airconditioner.relocation;

import static com.braterix.remote.airconditioner.AmbiApplication.LogLevel.ERROR;
import static com.braterix.remote.airconditioner.AmbiApplication.LogLevel.VERBOSE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.Zone;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.FailUserZoneStore;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.GeofenceStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;

import java.util.List;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Log.e("ambigeoloc", "LocationReceiver: onReceive");
        // An empty geolocation manager with a non-empty zone store means the in-memory zones were
        // lost while stored ids remain. The stored zones are restored into the manager.
        if (AmbiApplication.getInstance().getGeolocationManager().hasNoZones()) {
            if (!AmbiApplication.getInstance().getRelocationManager().isZoneStoreEmpty()) {
                Log.e("ambigeoloc", "Total Empty: App Got Killed: NEED_RE_INIT_FIRST");
                AmbiApplication.logRemote(ERROR, "category=LOCATION_UPDATE error=NEED_RE_INIT_FIRST");
                AmbiApplication.getInstance().getRelocationManager().resetZoneStore();
            }
        }

        FailUserZoneStore failUserZoneStore = new FailUserZoneStore(context);

        // The manager's enabled flag gates the zone check, and it is cleared further down after
        // the first accurate fix.
        boolean triggerByAppBegin = AmbiApplication.getInstance().getGeolocationManager().isEnabled();

        // Broadcasts without a LocationResult, or with a null intent, skip the zone check but
        // still reach the resend step at the end.
        if (triggerByAppBegin && intent != null && LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            Location location = result.getLastLocation();

            AmbiApplication.logRemote(VERBOSE, "category=LOCATION_UPDATE status=isAppBeginCheck accuracy="
                    + location.getAccuracy()
                    + " triggerByAppBegin=" + triggerByAppBegin);

            // A fix with no accuracy, or with 150 m or more, leaves the manager enabled, so the
            // next update tries again.
            if (location.hasAccuracy() && location.getAccuracy() < 150) {
                List<Geofence> geofences = AmbiApplication.getInstance().getGeolocationManager().getGeofences();
                GeofenceStore zoneStore = new GeofenceStore(context);
                for (int i = 0; i < geofences.size(); i++) {
                    // Request ids have the form "<zoneId>:<zoneName>"
                    String[] requestId = geofences.get(i).getRequestId().split(":");
                    // Ids without a colon are skipped. Integer.parseInt throws
                    // NumberFormatException when the first part is not numeric. Example: "12:Home"
                    // gives zone 12 named "Home".
                    if (requestId.length > 1) {
                        int zoneId = Integer.parseInt(requestId[0]);
                        String zoneName = requestId[1];
                        if (AmbiApplication.getInstance().getGeolocationManager().hasLocation(zoneName)) {
                            if (AmbiApplication.getInstance().getGeolocationManager().hasZones(zoneName)) {
                                if (zoneStore.isDueForSend(zoneId)) {

                                    boolean isArrivalEvent = false;

                                    float distance = location.distanceTo(AmbiApplication.getInstance().getGeolocationManager().getOrCreateLocation(zoneName));
                                    float radius = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(zoneName, zoneId).getSettings().getRadius();

                                    // Example: with a radius of 100 m, a distance of 80 m counts
                                    // as an arrival and a distance of 120 m as a departure.
                                    if (distance <= radius) {
                                        isArrivalEvent = true;
                                    }

                                    Zone model = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(zoneName, zoneId);
                                    Location lastGoodLocation = AmbiApplication.getInstance().getGeolocationManager().getOrCreateLocation(zoneName);

                                    // Zones with a radius of zero or less record nothing.
                                    if (model.getSettings().getRadius() > 0) {

                                        String enterText = "enter_" + Boolean.toString(isArrivalEvent) + " " +
                                                model.getRule().getName() + " " +
                                                model.getSettings().getRadius();

                                        AmbiApplication.logRemote(VERBOSE, "category=LOCATION_UPDATE status=isAppBeginDo " + enterText);

                                        // The zone's stored centre, not the device position, is
                                        // saved with the inside flag, the log text and the current
                                        // time.
                                        failUserZoneStore.saveModel(
                                                zoneName,
                                                zoneId,
                                                model.getSettings().getRadius(),
                                                lastGoodLocation.getLatitude(),
                                                lastGoodLocation.getLongitude(),
                                                isArrivalEvent, enterText, System.currentTimeMillis(), false);
                                    }

                                }
                            }
                        }
                    }
                }
                AmbiApplication.getInstance().getGeolocationManager().disable();
            }
        }

        // Runs even when no location was processed, so entries left over from earlier failed sends
        // are retried on every broadcast.
        if (!failUserZoneStore.isEmpty()) {
            AmbiApplication.logRemote(ERROR, "category=LOCATION_UPDATE status=NEED_RESEND_USERLOCATIONZONES");
            // The received intent is handed on, but onHandleWork reads only the stores.
            UserLocationZonesIntentService.enqueueZones(context, intent);
        }
    }

}

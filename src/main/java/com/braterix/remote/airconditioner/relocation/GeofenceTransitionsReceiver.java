/*
 * Handles geofence transition broadcasts. Each triggering geofence's request ID, expected as
 * "zoneId:userId", is turned into a zone, and an enter or exit record is saved for each enabled
 * zone with a user ID. The original intent is then handed to UserLocationZonesIntentService. An
 * error event stops geofencing; a transition that is neither enter nor exit is only logged. Before
 * recording, accepted zones are sorted by radius: largest first on enter, smallest first on exit.
 */
package com.braterix.remote.airconditioner.relocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.Zone;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.FailUserZoneStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeofenceTransitionsReceiver extends BroadcastReceiver {

    /**
     * Created anew in onReceive before any recordEnter call, which relies on it being set.
     */
    private FailUserZoneStore transitionRecorder;

    @Override
    synchronized public void onReceive(Context context, Intent intent) {
        Log.e("ambigeofence", "onReceive Event");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            Log.e("ambigeofence", "Error:" + geofencingEvent.getErrorCode());
            AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                    "category=GEOFENCE_EVENT" + " error=" + geofencingEvent.getErrorCode());
            // Any error event stops geofencing as a whole, not only the geofence involved.
            AmbiApplication.getInstance().getRelocationManager().stopGeofencing();
            return;
        }

        transitionRecorder = new FailUserZoneStore(context);
        int transitionType = geofencingEvent.getGeofenceTransition();

        if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER && transitionType != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.e("ambigeofence", "Invalid Type: " + transitionType);
            AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                    "category=GEOFENCE_EVENT" + " error=INVALID_TYPE" + " transit=" + transitionType);
        } else {
            List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

            List<Zone> zoneList = new ArrayList<>();

            Location location = geofencingEvent.getTriggeringLocation();

            boolean isEnter = transitionType == Geofence.GEOFENCE_TRANSITION_ENTER;
            //Total Empty Case for Kill App
            if (AmbiApplication.getInstance().getGeolocationManager().hasNoZones() &&
                    !AmbiApplication.getInstance().getRelocationManager().isInitializing()) {
                Log.e("ambigeofence", "Total Empty: App Got Killed: NEED_RE_INIT_FIRST");
                AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, "category=GEOFENCE_EVENT" + " error=NEED_RE_INIT_FIRST");
                AmbiApplication.getInstance().getRelocationManager().reinitialize();
            }

            for (int i = 0; i < triggerList.size(); i++) {
                try {
                    // "12:abc" gives zone 12 and user "abc"; parts after the second are ignored;
                    // "12" alone takes the INVALID_ID branch below, and "x:abc" throws
                    // NumberFormatException, which is logged the same way.
                    String[] parseIds = triggerList.get(i).getRequestId().split(":");
                    if (parseIds.length > 1) {
                        int zoneId = Integer.parseInt(parseIds[0]);
                        String userId = parseIds[1];
                        Log.e("ambigeofence", zoneId + " , " + userId);
                        Zone model = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(userId, zoneId);
                        // Zones with an empty user ID or disabled settings are logged as
                        // EMPTY_MODEL and left out.
                        if (!model.getSettings().getUserId().isEmpty() && model.getSettings().isEnabled()) {
                            zoneList.add(model);
                        } else {
                            Log.e("ambigeofence", "Empty model: " + model.getSettings().getUserId() + " , " + Boolean.toString(model.getSettings().isEnabled()));
                            AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                                    "category=GEOFENCE_EVENT" + " error=EMPTY_MODEL" + " request_id=" +
                                            triggerList.get(i).getRequestId() + " user_id=" + model.getSettings().getUserId()
                                            + " enable=" + Boolean.toString(model.getSettings().isEnabled()));
                        }
                    } else {
                        Log.e("ambigeofence", "Invalid ID B");
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                                "category=GEOFENCE_EVENT" + " error=INVALID_ID request_id=" + triggerList.get(i).getRequestId());
                    }
                } catch (NumberFormatException e) {
                    Log.e("ambigeofence", "Invalid ID A");
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                            "category=GEOFENCE_EVENT" + " error=INVALID_ID request_id=" + triggerList.get(i).getRequestId());
                }
            }

            if (zoneList.size() > 0) {
                //Sort in order of rule priority
                if (isEnter) {
                    // Returns 1 when the second zone's radius is larger, so radii 100, 300, 200
                    // become 300, 200, 100; the exit comparator is the reverse and gives 100, 200,
                    // 300.
                    Collections.sort(zoneList, new Comparator<Zone>() {
                        @Override
                        public int compare(Zone model1, Zone model2) {
                            if (model2.getSettings().getRadius() > model1.getSettings().getRadius())
                                return 1;
                            else if (model2.getSettings().getRadius() < model1.getSettings().getRadius())
                                return -1;
                            else
                                return 0;
                        }
                    });
                } else {
                    Collections.sort(zoneList, new Comparator<Zone>() {

                        @Override
                        public int compare(Zone model1, Zone model2) {

                            if (model2.getSettings().getRadius() > model1.getSettings().getRadius())
                                return -1;
                            else if (model2.getSettings().getRadius() < model1.getSettings().getRadius())
                                return 1;
                            else
                                return 0;
                        }
                    });
                }

                for (int i = 0; i < zoneList.size(); i++) {
                    Zone model = zoneList.get(i);
                    // Arguments go by position: the zone's name fills the userId parameter and its
                    // radius fills priority.
                    recordEnter(model.getName(), model.getId(), model.getRule().getName(), model.getSettings().getRadius(),
                            isEnter, location, context);
                }

                // Enqueued once per event, with the untouched broadcast intent, and only when at
                // least one zone was accepted.
                UserLocationZonesIntentService.enqueueZones(context, intent);
            }

            triggerList.clear();
            zoneList.clear();
        }
    }

    /**
     * Logs and saves one transition. With isEnter true, rule "Home" and priority 150f, the message
     * is "enter_true Home 150.0". The triggering location, the current time in milliseconds and a
     * final false flag are stored with it.
     */
    synchronized private void recordEnter(String userId, int zoneId, String ruleName, float priority,
                                          boolean isEnter, Location triggeringLocation, Context context) {

        Log.e("ambigeofence", "OK: " + Boolean.toString(isEnter) + " , " + zoneId);
        String message = "enter_" + Boolean.toString(isEnter) + " " + ruleName + " " + priority;
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GEOFENCE_EVENT" + " " + message);
        transitionRecorder.saveModel(
                userId,
                zoneId,
                priority,
                triggeringLocation.getLatitude(),
                triggeringLocation.getLongitude(),
                isEnter,
                message,
                System.currentTimeMillis(),
                false
        );
    }
}

/*
 * Background job that posts stored zone arrival and departure entries to the server. It first
 * restores the zone store if the in-memory zones were lost, then loads the entries from the
 * failure store in two groups and sends each one. An entry is posted when it is not marked as
 * sending, or when it has been marked as sending for too long, and only while its zone is stored,
 * has a user id and is enabled. postZone marks the entry as sending. On success the entry is
 * removed and the zone is marked sent. A 403 deletes the zone, and any other failure clears the
 * sending mark and may notify the user. The two store fields are shared with the Volley callbacks,
 * which run after onHandleWork returns.
 */
package com.braterix.remote.airconditioner.relocation;

import static com.braterix.remote.airconditioner.AmbiApplication.LogLevel.ERROR;
import static com.braterix.remote.airconditioner.AmbiApplication.LogLevel.VERBOSE;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.HttpClientFactory;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.location.UserLocationZoneCreateRequest;
import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.LocationDetails;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.Zone;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.FailUserZoneStore;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.GeofenceStore;
import com.braterix.remote.airconditioner.mainapp.util.AppUtils;

import java.util.List;

import org.json.JSONObject;

public class UserLocationZonesIntentService extends JobIntentService {

    private GeofenceStore geofenceStore;
    private FailUserZoneStore failStore;

    static void enqueueZones(Context context, Intent intent) {
        // Every job for this class uses job id 200, which JobIntentService requires to stay the
        // same for one service class.
        enqueueWork(context, UserLocationZonesIntentService.class, 200, intent);
    }

    @Override
    protected synchronized void onHandleWork(@NonNull Intent intent) {
        Log.e("ambigeoapijob", "UserLocationZonesIntentService: onHandleWork");
        // Same recovery as in LocationReceiver. Zones missing after a restart are restored from the
        // zone store before their entries are sent.
        if (AmbiApplication.getInstance().getGeolocationManager().hasNoZones()) {
            if (!AmbiApplication.getInstance().getRelocationManager().isZoneStoreEmpty()) {
                Log.e("ambigeoapijob", "Total Empty: App Got Killed: NEED_RE_INIT_FIRST");
                AmbiApplication.logRemote(ERROR, "category=UserLocationZones error=NEED_RE_INIT_FIRST");
                AmbiApplication.getInstance().getRelocationManager().resetZoneStore();
            }
        }

        // Recreated on each run; the request callbacks that run later use whichever instances were
        // current when they fire.
        geofenceStore = new GeofenceStore(AmbiApplication.getInstance().getApplicationContext());
        failStore = new FailUserZoneStore(AmbiApplication.getInstance().getApplicationContext());

        List<LocationDetails> failEnabled = failStore.loadModels(true);
        List<LocationDetails> failDisabled = failStore.loadModels(false);

        sendZones(failEnabled, AmbiApplication.getInstance().getApplicationContext());
        sendZones(failDisabled, AmbiApplication.getInstance().getApplicationContext());
    }

    private synchronized void sendZones(List<LocationDetails> failEnabled, final Context context) {
        for (int i = 0; i < failEnabled.size(); i++) {
            final LocationDetails locationDetails = failEnabled.get(i);

            final long now = System.currentTimeMillis();
            final long expiry = locationDetails.getExpiry();

            boolean forceNotify = false;

            // Entries stuck in the sending state for more than three minutes are sent again
            if (locationDetails.isFlag()
                    && (now - expiry) > 1000 * 60 * 3) {
                forceNotify = true;
            }

            if (!locationDetails.isFlag() || forceNotify) {
                // An entry whose zone has left the zone store is dropped without being sent.
                if (AmbiApplication.getInstance().getRelocationManager().isZoneStored(locationDetails.getId())) {

                    Zone model = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(locationDetails.getName(), locationDetails.getId());

                    // Entries with an empty user id or a disabled zone stay in the store and are
                    // only logged, so every later run checks them again.
                    if (!model.getSettings().getUserId().isEmpty() && model.getSettings().isEnabled()) {

                        Log.e("ambigeoapijob", "doSendUserLocationZones: " + locationDetails.getId());
                        AmbiApplication.logRemote(VERBOSE, "category=UserLocationZones status=DO_API location_zone_id="
                                + locationDetails.getId() + " sending=" + locationDetails.isFlag() + " force_resend=" + forceNotify);
                        // Argument mapping: the device id goes in as tag, the entry's tag as name,
                        // the entry's time as fromTime and isActive as forceNotify. retries is 0,
                        // so a failure is not retried.
                        postZone(locationDetails.getName(), locationDetails.getId(), AppUtils.getDeviceId(), locationDetails.isInside(),
                                locationDetails.getLatitude(), locationDetails.getLongitude(), locationDetails.getTag(), 0,
                                locationDetails.getTime(), locationDetails.isActive(), context);
                    } else {
                        Log.e("ambigeoapijob", "doSendUserLocationZones: "
                                + "Empty model: " + model.getSettings().getUserId()
                                + " , " + Boolean.toString(model.getSettings().isEnabled()));
                        AmbiApplication.logRemote(ERROR, "category=UserLocationZones status=EMPTY_MODEL location_zone_id="
                                + locationDetails.getId() + " user_id=" + model.getSettings().getUserId()
                                + " enable=" + Boolean.toString(model.getSettings().isEnabled()));
                    }
                } else {
                    Log.e("ambigeoapijob", "doSendUserLocationZones: "
                            + "Model not exist anymore: " + locationDetails.getId());
                    failStore.removePref(locationDetails.getId());
                }
            }
        }
    }

    /**
     * retries counts the attempts that remain. The sending mark is written with the current time
     * only when retries is 0, and that time is what the three-minute check in sendZones compares
     * against.
     */
    private void postZone(final String zoneName, final int zoneId, final String tag, final boolean arrival, double latitude,
                          double longitude, String name, final int retries, final long fromTime, final boolean forceNotify, final Context context) {
        final long now = System.currentTimeMillis();

        if (retries == 0) {
            failStore.updateSending(zoneId, true, now);
        }

        ApiClient.getInstance().getRequestManager().addRequest(new UserLocationZoneCreateRequest(zoneId, tag, arrival, latitude, longitude), new ResponseCallback() {
            @Override
            public Object parseResponse(Object response) {
                return handleSuccess((JSONObject) response);
            }

            @Override
            public void onResult(Object result) {
                handleResult((Void) result);

            }

            public Void handleSuccess(JSONObject obj) {
                HttpClientFactory.logApiSuccess(obj, name, now, "POST",
                        "UserLocationZones_" + zoneId, AppUtils.getDeviceId());
                // Removing the entry and marking the zone sent in the geofence store affects
                // isDueForSend in LocationReceiver.
                failStore.removePref(zoneId);
                geofenceStore.markSent(zoneId);
                return null;
            }

            public void handleResult(Void aVoid) {
                // When forceNotify is true, a success shows the resume message instead of staying
                // silent.
                if (forceNotify) {
                    showFailNotification(context, arrival, zoneName, zoneId, context.getResources().getString(R.string.Geolocation_ResumeUserLocationZonesErrorMessage));
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A 403 deletes the zone from the manager and drops its entry, with no retry, no
                // notification and no change to the sending mark.
                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    Log.e("ambigeoapijob", zoneId + ": 403 status code");
                    HttpClientFactory.logApiError(error, now, "TRACK_CHANGED", "UserLocationZones_" + zoneId, AppUtils.getDeviceId());
                    AmbiApplication.getInstance().getGeolocationManager().deleteZone(zoneName, zoneId);
                    failStore.removePref(zoneId);
                    return;
                }

                HttpClientFactory.logApiError(error, now, "POST", "UserLocationZones_" + zoneId, AppUtils.getDeviceId());

                // Each retry calls postZone again with one fewer retry left, so an initial value
                // of n allows n more attempts.
                if (retries > 0) {
                    postZone(zoneName, zoneId, tag, arrival, latitude, longitude, name, retries - 1, fromTime, forceNotify, context);
                } else {
                    Log.e("ambigeoapijob", "API fail: " + zoneId);

                    // Notify the user only when the event is older than eight minutes
                    boolean NotificationCondition = (now - fromTime) > 1000 * 60 * 8 && !forceNotify;

                    if (NotificationCondition) {
                        showFailNotification(context, arrival, zoneName, zoneId, AmbiApplication.getInstance().getCurrentContext().getString(R.string.Geolocation_FailUserLocationZonesErrorMessage));
                        failStore.markErrorNotified(zoneId);
                        failStore.updateSending(zoneId, false, 0);
                    } else {
                        failStore.updateSending(zoneId, false, 0);
                    }
                }
            }
        }, "Geolocation");
    }

    private void showFailNotification(Context context, boolean arrival, String zoneName, int zoneId, String requestMsg) {
        // On Android O and later the channel is created every time; creating a channel with an
        // existing id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "com.braterix.remote.airconditioner.userlocationzones.ANDROID",
                    "Geolocation API Fail", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(mChannel);
        }

        // Tapping the notification opens LoginActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, LoginActivity.class), 0);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.braterix.remote.airconditioner.userlocationzones.ANDROID");

        b.setSmallIcon(R.drawable.icn_notify)
                .setColor(context.getResources().getColor(R.color.ambi_main_color_enabled))
                .setContentTitle(arrival ? AmbiApplication.getInstance().getGeolocationManager().
                        getOrCreateZone(zoneName, zoneId).
                        getRule().getName() + " " +
                        AmbiApplication.getInstance().getCurrentContext().getString(R.string.Geolocation_RuleArrivalTitle) : AmbiApplication.getInstance().getGeolocationManager().
                        getOrCreateZone(zoneName, zoneId).
                        getRule().getName() + " " +
                        AmbiApplication.getInstance().getCurrentContext().getString(R.string.Geolocation_RuleDepartureTitle))
                .setContentText(requestMsg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(requestMsg))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{300, 300})
                .setLights(Color.RED, 3000, 3000);
        b.setContentIntent(contentIntent);
        b.setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The zone id is used as the notification id, so a newer notification for the same zone
        // replaces the earlier one.
        mNotificationManager.notify(zoneId, b.build());
    }

}

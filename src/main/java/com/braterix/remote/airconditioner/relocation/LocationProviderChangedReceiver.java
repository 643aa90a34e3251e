/*
 * Reacts to location-provider change broadcasts by reading the current location mode and comparing
 * it with a stored network-enabled flag. Modes that include network location restart relocation
 * and notify, but only when the stored flag is false. Sensors-only or off stops geofencing and
 * notifies on every broadcast. Nothing is done while the relocation manager is initializing.
 * Notifications go to a high-importance channel with ID 0, so each new one replaces the last.
 */
package com.braterix.remote.airconditioner.relocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.geolocation.prefs.LocationProviderStore;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;

public class LocationProviderChangedReceiver extends BroadcastReceiver {
    @Override
    synchronized public void onReceive(Context context, Intent intent) {
        Log.e("ambigeocha", "LocationProviderChangedReceiver: onReceive");

        // Broadcasts that arrive during relocation initialization are dropped entirely, with no
        // state change and no notification.
        if (!AmbiApplication.getInstance().getRelocationManager().isInitializing()) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {

                //Current State
                boolean isNetworkStore = new LocationProviderStore(context).isNetworkEnabled();
                // The stored flag is read before acting, so this broadcast is compared with what
                // the store held beforehand.
                int locationMode = LocationUtils.getLocationMode(context);

                // Platform mode constants are ordered: off 0, sensors-only 1, battery-saving 2,
                // high-accuracy 3. So this branch covers both network-capable modes.
                if (locationMode >= Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    Log.e("ambigeocha", "Location On > GPS");
                    if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                                "category=LOC_PROVIDER_CHANGED" + " status=NETWORK_ONLY");
                    } else {
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                                "category=LOC_PROVIDER_CHANGED" + " status=ALL_ON");
                    }

                    // This receiver only ever sets the flag to true. Once set, later broadcasts in
                    // network-capable modes only log, with no new reset or notification.
                    if (!isNetworkStore) {
                        Log.e("ambigeocha", "Location On: Re-Init");
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                                "category=LOC_PROVIDER_CHANGED" + " status=NEED_RE_INIT");
                        AmbiApplication.getInstance().resetRelocation(true);
                        // Flag is set after the reset has been requested.
                        new LocationProviderStore(context).setNetworkEnabled(true);
                        showNotification(context, AmbiApplication.getInstance().getCurrentContext().getString(
                                R.string.Geolocation_LocationProviderResumeMessage));
                    }
                } else if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    Log.e("ambigeocha", "Location On = GPS");
                    // Geofencing needs more than GPS here, so it is stopped; no stored flag
                    // changes, and the user is notified on each such broadcast.
                    AmbiApplication.getInstance().getRelocationManager().stopGeofencing();
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                            "category=LOC_PROVIDER_CHANGED" + " status=GPS_ONLY");
                    showNotification(context, AmbiApplication.getInstance().getCurrentContext().getResources().getString(
                            R.string.Geolocation_LocationProviderGPSOnlyMessage));
                } else {
                    Log.e("ambigeocha", "Location Off");
                    AmbiApplication.getInstance().getRelocationManager().stopGeofencing();
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR,
                            "category=LOC_PROVIDER_CHANGED" + " status=OFF");
                    showNotification(context, AmbiApplication.getInstance().getCurrentContext().getResources().getString(
                            R.string.Geolocation_LocationProviderOffMessage));
                }
            }
        }
    }

    private void showNotification(Context context, String message) {
        String NOTIFICATION_CHANNEL_ID = "com.braterix.remote.airconditioner.geolocprovider.ANDROID";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Location Provider Changed";
            // High importance lets these alerts appear prominently, unlike the low-importance
            // channel of the foreground notification.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(chan);
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        builder
                .setSmallIcon(R.drawable.icn_notify)
                .setColor(context.getResources().getColor(R.color.ambi_main_color_enabled))
                .setContentTitle(AmbiApplication.getInstance().getCurrentContext().getString(R.string.Geolocation_GeolocationTitle))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{300, 300})
                .setLights(Color.RED, 3000, 3000);

        // Tapping dismisses the notification; no content intent is set, so it opens nothing.
        builder.setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = builder.build();
        // Fixed ID 0 means a new provider message replaces the previous one instead of stacking.
        manager.notify(0, n);
    }
}

/*
 * A foreground service that keeps one ongoing geolocation notification up and, while started,
 * listens for location-provider changes. onCreate enters the foreground right away. onStartCommand
 * dispatches on the intent's action string: start registers the receiver and re-posts the
 * notification; stop unregisters and shuts the service down; the two geofence-result actions
 * replace the notification text. Every post uses ID 12345, so each one updates the same
 * notification in place. The locationReceiver field is the only state shared between registering
 * and unregistering.
 */
package com.braterix.remote.airconditioner.relocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.login.LoginActivity;

public class ForegroundService extends Service {
    /**
     * Receiver registered on the application context; null until the first start action, and kept,
     * not cleared, after unregistering.
     */
    private BroadcastReceiver locationReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("ambiforeground", "In onCreate");
        Notification notification = buildNotification(
                AmbiApplication.getInstance().getCurrentContext().getString(R.string.Geolocation_ForegroundServiceContent));
        // Uses ID 12345, the same ID that showNotification passes to notify, so later text changes
        // replace this notification rather than adding another.
        startForeground(12345, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart can deliver a null intent; then nothing is dispatched and only
        // the notification from onCreate stands. An unknown action likewise does nothing.
        if (intent != null) {
            if (intent.getAction().equals("ACTION_START_FOREGROUND")) {
                Log.e("ambiforeground", "Received Start Foreground Intent ");
                //Register Receiver
                registerLocationReceiver();

                Notification notification = buildNotification(AmbiApplication.getInstance().getCurrentContext().getString(
                        R.string.Geolocation_ForegroundServiceContent));
                // Re-entering the foreground on every start action re-posts the default text,
                // overwriting any geofence-failure message shown earlier.
                startForeground(12345, notification);
            } else if (intent.getAction().equals("ACTION_STOP_FOREGROUND")) {
                Log.e("ambiforeground", "Received Stop Foreground Intent");
                // The receiver is removed before the service leaves the foreground and stops
                // itself.
                unregisterLocationReceiver();
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals("ACTION_SUCCESS_ADD_GEOFENCE")) {
                Log.e("ambiforeground", "Received Success Add Geofence Intent");
                showNotification(AmbiApplication.getInstance().getCurrentContext().getString(R.string.Geolocation_ForegroundServiceContent));
            } else if (intent.getAction().equals("ACTION_FAIL_ADD_GEOFENCE")) {
                Log.e("ambiforeground", "Received Fail Add Geofence Intent");
                showNotification(AmbiApplication.getInstance().getCurrentContext().getString(R.string.Geolocation_ForegroundServiceFailAddGeofence));
            }
        }

        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("ambiforeground", "In onDestroy");
    }

    private Notification buildNotification(String text) {

        String NOTIFICATION_CHANNEL_ID = "com.braterix.remote.airconditioner.foregroundservice.ANDROID";

        // Notification channels exist only from Android O; creating one with an existing ID reuses
        // that channel, so calling this on every build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Geolocation is running";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        // Tapping the notification opens LoginActivity; SINGLE_TOP reuses it if it is already on
        // top.
        Intent action = new Intent(this, LoginActivity.class);
        action.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent mainTask = PendingIntent.getActivity(this, 0, action, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(AmbiApplication.getInstance().getCurrentContext().getString(R.string.GeolocationTitle))
                .setContentText(text)
                .setSmallIcon(R.drawable.icn_notify)
                .setColor(getResources().getColor(R.color.ambi_main_color_enabled))
                .setContentIntent(mainTask)
                .setOngoing(true);

        Notification notification = builder.build();
        return notification;
    }

    private void showNotification(String text) {

        Notification notification = buildNotification(text);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Replaces the foreground notification's content by reusing its ID.
        manager.notify(12345, notification);
    }

    private void registerLocationReceiver() {
        Log.e("ambiforeground", "Register LocationProviderChangedReceiver");
        // Unregistering first means repeated start actions leave only one receiver registered.
        unregisterLocationReceiver();
        locationReceiver = new LocationProviderChangedReceiver();
        AmbiApplication.getInstance().getApplicationContext().registerReceiver(
                locationReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        );
    }

    private void unregisterLocationReceiver() {
        if (locationReceiver != null) {
            Log.e("ambiforeground", "Unregister LocationProviderChangedReceiver");
            try {
                // Because the field is not nulled, a second stop tries to unregister the same
                // receiver again; the IllegalArgumentException the platform throws for that case
                // is swallowed here.
                AmbiApplication.getInstance().getApplicationContext().unregisterReceiver(locationReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}

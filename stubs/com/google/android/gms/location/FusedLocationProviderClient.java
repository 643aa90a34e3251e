// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
// (play-services-location). This is a stand-in, not Google's library: it hands location update
// requests to the framework's LocationManager (GPS for PRIORITY_HIGH_ACCURACY, else network;
// passive or any present provider when that one is missing). Without location permission the
// framework throws SecurityException, as on a phone.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class FusedLocationProviderClient {

    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return Tasks.forException(new IllegalStateException("No LocationManager"));
        }
        String provider = chooseProvider(manager, request.getPriority());
        if (provider == null) {
            return Tasks.forException(new IllegalStateException("No location provider"));
        }
        manager.requestLocationUpdates(provider, request.getInterval(), 0f, callbackIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(callbackIntent);
        }
        return Tasks.forResult(null);
    }

    private static String chooseProvider(LocationManager manager, int priority) {
        String wanted = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        List<String> providers = manager.getAllProviders();
        if (providers == null || providers.isEmpty()) {
            return null;
        }
        if (providers.contains(wanted)) {
            return wanted;
        }
        if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        return providers.get(0);
    }
}

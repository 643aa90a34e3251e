// Stand-in for Google Play services' com.google.android.gms.location.LocationResult
// (play-services-location). This is a stand-in, not Google's library. The stand-in
// FusedLocationProviderClient has the framework's LocationManager send updates to the
// PendingIntent, so a result is read from the framework's extra LocationManager.KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

public final class LocationResult {

    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    public static boolean hasResult(Intent intent) {
        if (intent == null) {
            return false;
        }
        Parcelable extra = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return extra instanceof Location;
    }

    /** Null when the intent carries no location. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new LocationResult((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
    }

    public Location getLastLocation() {
        return location;
    }
}

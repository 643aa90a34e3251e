// Stand-in for Google Play services' com.google.android.gms.location.LocationResult
// (play-services-location). This is a stand-in, not Google's library. The stand-in
// FusedLocationProviderClient has the framework's LocationManager send updates to the
// PendingIntent, so a result is read from the framework's extra LocationManager.KEY_LOCATION_CHANGED.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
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
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return new LocationResult(Collections.singletonList(location));
    }

    /** The newest location, or null. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }
}

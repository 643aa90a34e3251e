// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (play-services-location). This is a stand-in, not Google's library.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** The newest last-known location of the framework's enabled providers, or null. */
    Location getLastLocation(GoogleApiClient client);
}

// Stand-in for Google Play services' com.google.android.gms.location.LocationListener
// (play-services-location). This is a stand-in, not Google's library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}

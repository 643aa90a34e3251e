// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (play-services-maps).
// This is a stand-in, not Google's library.
package com.google.android.gms.maps.model;

/**
 * A box from its south-west to its north-east corner; when the south-west longitude is the
 * greater, contains() treats the box as crossing the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null) {
            throw new NullPointerException("southwest and northeast must not be null");
        }
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        if (southwest.longitude <= northeast.longitude) {
            return lng >= southwest.longitude && lng <= northeast.longitude;
        }
        // The bounds cross the 180th meridian.
        return lng >= southwest.longitude || lng <= northeast.longitude;
    }
}

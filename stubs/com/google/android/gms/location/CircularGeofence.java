// Part of the Google Play services location stand-in (play-services-location): the Geofence
// that the stand-in's Geofence.Builder and GeofencingEvent make. A stand-in class of its own,
// not a class of Google's library.
package com.google.android.gms.location;

/** The geofence kept by the stand-in. */
final class CircularGeofence implements Geofence {

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}

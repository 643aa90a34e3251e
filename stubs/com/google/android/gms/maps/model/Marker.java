// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (play-services-maps).
// This is a stand-in, not Google's library: a marker on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    private final BitmapDescriptor icon;
    private final Runnable onChange;
    private LatLng position;

    /** Made by the stand-in GoogleMap; onChange is run after every change. */
    public Marker(MarkerOptions options, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        onChange.run();
    }

    /** The icon it was made with, or null (a stand-in accessor). */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}

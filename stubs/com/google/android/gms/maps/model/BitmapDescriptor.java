// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps). This is a stand-in, not Google's library: it names a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id the descriptor was made from (a stand-in accessor). */
    public int getResourceId() {
        return resourceId;
    }
}

// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory
// (play-services-maps). This is a stand-in, not Google's library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

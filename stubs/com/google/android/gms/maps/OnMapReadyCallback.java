// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (play-services-maps).
// This is a stand-in, not Google's library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

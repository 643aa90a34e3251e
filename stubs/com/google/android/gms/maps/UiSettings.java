// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (play-services-maps).
// This is a stand-in, not Google's library: the stand-in map view pans only while scroll
// gestures are on; it has no zoom gesture.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}

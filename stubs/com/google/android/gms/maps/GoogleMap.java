// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (play-services-maps).
// This is a stand-in, not Google's library: it keeps the camera and the markers and circles it is
// given; SupportMapFragment's plain view draws them, on no tiles, so a style changes nothing.
// Camera changes (animated ones too) take effect at once and are reported to the
// OnCameraMoveStartedListener, with the reason (a drag on the map or the app's own call), and to
// the OnCameraMoveListener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private float minZoomPreference = MIN_ZOOM;
    private LatLngBounds targetBounds;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private Runnable onChange;

    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            prune();
            if (onChange != null) {
                onChange.run();
            }
        }
    };

    GoogleMap() {
    }

    /**
     * The style is neither parsed nor applied, and true is always returned; the real map returns
     * false when the style JSON fails to parse.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (zoom < this.minZoomPreference) {
            setCamera(target, this.minZoomPreference);
        }
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        this.targetBounds = bounds;
        setCamera(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.target != null ? update.target : target, Float.isNaN(update.zoom) ? zoom : update.zoom);
    }

    /**
     * No animation runs here: the camera jumps at once and both camera listeners have run before
     * this returns, whereas the real map animates over time after the call.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, changed);
        markers.add(marker);
        changed.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, changed);
        circles.add(circle);
        changed.run();
        return circle;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    /** The circles on the map now (a stand-in accessor, which tests read too). */
    public List<Circle> circles() {
        return circles;
    }

    // ---- used by SupportMapFragment's view ----

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    List<Marker> markers() {
        return markers;
    }

    LatLng target() {
        return target;
    }

    float zoom() {
        return zoom;
    }

    /** Offers a tap on a marker to the listener; true when the listener consumed it. */
    boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    void setCamera(LatLng newTarget, float newZoom) {
        setCamera(newTarget, newZoom, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    void setCamera(LatLng newTarget, float newZoom, int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        float clampedZoom = Math.max(minZoomPreference, Math.min(MAX_ZOOM, newZoom));
        LatLng clampedTarget = targetBounds == null ? newTarget : clamp(newTarget, targetBounds);
        target = clampedTarget;
        zoom = clampedZoom;
        changed.run();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private static LatLng clamp(LatLng point, LatLngBounds bounds) {
        if (bounds.contains(point)) {
            return point;
        }
        double lat = Math.max(bounds.southwest.latitude, Math.min(bounds.northeast.latitude, point.latitude));
        double lng = point.longitude;
        if (!bounds.contains(new LatLng(lat, lng))) {
            double toWest = angularDistance(lng, bounds.southwest.longitude);
            double toEast = angularDistance(lng, bounds.northeast.longitude);
            lng = toWest <= toEast ? bounds.southwest.longitude : bounds.northeast.longitude;
        }
        return new LatLng(lat, lng);
    }

    private static double angularDistance(double a, double b) {
        double d = Math.abs(a - b) % 360.0;
        return d > 180.0 ? 360.0 - d : d;
    }

    private void prune() {
        for (Iterator<Circle> it = circles.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
    }
}

// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (play-services-maps),
// a support-library (android.support.v4.app.Fragment) fragment. This is a stand-in, not Google's
// library: it shows a plain view that draws the map's circles and markers around the camera
// target (Web Mercator scale, no tiles), pans on drag while scroll gestures are on and offers
// taps on a marker to the OnMarkerClickListener. getMapAsync answers on the main thread once the
// fragment is added.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deliverCallbacks = new Runnable() {
        @Override
        public void run() {
            deliverPendingCallbacks();
        }
    };

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        final MapSurface surface = new MapSurface(inflater.getContext(), map);
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.setOnChange(new Runnable() {
            @Override
            public void run() {
                surface.invalidate();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        deliverPendingCallbacks();
    }

    @Override
    public void onDestroyView() {
        map.setOnChange(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(deliverCallbacks);
        pendingCallbacks.clear();
        super.onDestroy();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        handler.post(deliverCallbacks);
    }

    private void deliverPendingCallbacks() {
        if (!isAdded() || pendingCallbacks.isEmpty()) {
            return;
        }
        List<OnMapReadyCallback> ready = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(map);
        }
    }

    /** The plain map view. */
    private static final class MapSurface extends View {

        private static final double EARTH_RADIUS_M = 6378137.0;

        private final GoogleMap map;
        private final float density;
        private final int touchSlop;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final SparseArray<Bitmap> icons = new SparseArray<>();
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean dragging;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            this.density = context.getResources().getDisplayMetrics().density;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        private double worldSize() {
            return 256.0 * density * Math.pow(2.0, map.zoom());
        }

        private static double worldX(double longitude, double worldSize) {
            return (longitude + 180.0) / 360.0 * worldSize;
        }

        private static double worldY(double latitude, double worldSize) {
            double sin = Math.sin(Math.toRadians(latitude));
            sin = Math.max(-0.9999, Math.min(0.9999, sin));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        }

        private float screenX(LatLng p) {
            double size = worldSize();
            double dx = worldX(p.longitude, size) - worldX(map.target().longitude, size);
            if (dx > size / 2) {
                dx -= size;
            } else if (dx < -size / 2) {
                dx += size;
            }
            return (float) (getWidth() / 2.0 + dx);
        }

        private float screenY(LatLng p) {
            double size = worldSize();
            return (float) (getHeight() / 2.0 + worldY(p.latitude, size) - worldY(map.target().latitude, size));
        }

        private double metresPerPixel(double latitude) {
            return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_M / worldSize();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(232, 228, 220));
            for (Circle circle : new ArrayList<>(map.circles())) {
                float x = screenX(circle.getCenter());
                float y = screenY(circle.getCenter());
                // The circle is drawn as a true screen circle sized by the scale at its centre's
                // latitude, while the real map draws a geodesic circle that the Mercator
                // projection can stretch.
                float r = (float) (circle.getRadius() / metresPerPixel(circle.getCenter().latitude));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(x, y, r, paint);
                if (circle.getStrokeWidth() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(circle.getStrokeWidth());
                    paint.setColor(circle.getStrokeColor());
                    canvas.drawCircle(x, y, r, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : new ArrayList<>(map.markers())) {
                float x = screenX(marker.getPosition());
                float y = screenY(marker.getPosition());
                Bitmap icon = icon(marker.getIcon());
                if (icon != null) {
                    // Anchored at the middle of its bottom edge.
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
                } else {
                    // A marker without an icon shows as a red dot here, where the real map draws
                    // its default pin.
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y, 6 * density, paint);
                }
            }
        }

        private Bitmap icon(BitmapDescriptor descriptor) {
            if (descriptor == null) {
                return null;
            }
            int id = descriptor.getResourceId();
            if (icons.indexOfKey(id) < 0) {
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeResource(getResources(), id);
                } catch (RuntimeException e) {
                    // Not a bitmap resource: drawn as a dot.
                }
                icons.put(id, bitmap);
            }
            return icons.get(id);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                        dragging = true;
                    }
                    // Only one-finger panning is handled, moving pixel for pixel with no fling;
                    // pinch zoom, rotation and tilt, which the real map supports, do nothing here.
                    if (dragging && map.getUiSettings().isScrollGesturesEnabled()) {
                        panBy(event.getX() - lastX, event.getY() - lastY);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        Marker tapped = markerAt(event.getX(), event.getY());
                        if (tapped != null) {
                            // The listener's result is ignored, so an unconsumed tap does nothing
                            // here; the real map then centres the camera on the marker and opens
                            // its info window.
                            map.clickMarker(tapped);
                        }
                        performClick();
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /** Moves the camera so the map follows a drag of (dx, dy) pixels. */
        private void panBy(float dx, float dy) {
            double size = worldSize();
            double x = worldX(map.target().longitude, size) - dx;
            double y = worldY(map.target().latitude, size) - dy;
            double longitude = x / size * 360.0 - 180.0;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
            map.setCamera(new LatLng(latitude, longitude), map.zoom(), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }

        private Marker markerAt(float x, float y) {
            float reach = 24 * density;
            List<Marker> markers = map.markers();
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                float mx = screenX(marker.getPosition());
                float my = screenY(marker.getPosition());
                Bitmap icon = icon(marker.getIcon());
                if (icon != null) {
                    // Hit-test the icon, which sits above its anchor point.
                    my -= icon.getHeight() / 2f;
                    reach = Math.max(reach, Math.max(icon.getWidth(), icon.getHeight()) / 2f);
                }
                if (Math.hypot(x - mx, y - my) <= reach) {
                    return marker;
                }
            }
            return null;
        }
    }
}

/*
 * Shows a map centred on the location last reported by GeolocationActivity, with a marker and a
 * small circle that follow the map's centre as it moves. onCreateView binds the buttons and asks
 * for the map asynchronously. onMapReady stores the map and draws the location if the activity
 * already has one; otherwise showLastLocation can be called once a location exists. Dragging the
 * map enables reset and confirm. Reset recentres on the stored location, and confirm closes the
 * screen.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.ui.ScrollGoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GeolocationFragmentEditLocation extends BaseFragment implements OnMapReadyCallback {


    @BindView(R.id.reset_button) Button mResetButton;
    @BindView(R.id.confirm_button) Button mConfirmButton;

    /**
     * mapFragment, googleMap, circle and marker stay null until the map is ready and
     * showLastLocation has drawn on it.
     */
    private ScrollGoogleMap mapFragment;
    private GoogleMap googleMap;
    private Circle circle;
    private Marker marker;
    /**
     * lastLatLng is taken once in onCreateView and is the position reset returns to.
     */
    private LatLng lastLatLng;
    /**
     * cameraMovedByGesture is set when each camera move starts and read during the move. It
     * separates the user's drags from the camera's own programmatic moves.
     */
    private boolean cameraMovedByGesture;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.geolocation_fragment_edit_location, container, false);

        ButterKnife.bind(this, fragmentLayout);

        // getLastLocation must already return a location here, because its coordinates are read at
        // once.
        Location lastLocation = ((GeolocationActivity) getActivity()).getLastLocation();
        lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        mapFragment = (ScrollGoogleMap) getChildFragmentManager().findFragmentById(R.id.map);
        // Touching the map stops the activity's scroll view from taking over the touch, so drags
        // pan the map instead of scrolling the page.
        mapFragment.setListener(new ScrollGoogleMap.TouchListener() {
            @Override
            public void onTouch() {
                ((GeolocationActivity)getActivity()).getScollView().requestDisallowInterceptTouchEvent(true);
            }
        });
        mapFragment.getMapAsync(this);

        // Both buttons start disabled and are enabled only by a user drag in onCameraMoveListener.
        mResetButton.setEnabled(false);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset needs googleMap, so it relies on the map being ready. The buttons are
                // disabled again because the view is back at the stored position.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(lastLatLng));
                moveMarkerAndCircle(lastLatLng);
                mResetButton.setEnabled(false);
                mConfirmButton.setEnabled(false);
            }
        });

        mConfirmButton.setEnabled(false);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getView().getContext()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

    }

    @Override
    public synchronized void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.map_style_json));
        if (((GeolocationActivity) getActivity()).isLastLocationReceived())
            showLastLocation();
    }

    public void showLastLocation() {
        // Center on the last location and zoom to fit a 400 m radius
        if (googleMap != null) {
            // A minimum zoom of 11 keeps the user from zooming out past city scale.
            googleMap.setMinZoomPreference(11);
            Location lastLocation = ((GeolocationActivity) getActivity()).getLastLocation();
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            addMarker(latLng);
            addCircle(latLng);
            // With a radius of 400, the zoom is 16 - log2(600 / 500) ≈ 15.74, which truncates to
            // 15.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, getZoomForRadius(400)));
            // The camera moves here are programmatic, so they leave cameraMovedByGesture false and
            // the buttons stay disabled.
            mResetButton.setEnabled(false);
            mConfirmButton.setEnabled(false);
        }
    }

    /**
     * The null checks let a move or reset arrive before any marker or circle has been drawn.
     */
    private void moveMarkerAndCircle(LatLng latLng) {
        if (marker != null) {
            marker.setPosition(latLng);
        }

        if (circle != null) {
            circle.setCenter(latLng);
        }
    }

    /**
     * Each call adds another marker and replaces the map listeners; the field keeps only the
     * newest marker.
     */
    private void addMarker(LatLng latLng) {
        marker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource( R.drawable.icn_location_32_grey))
                .position(latLng));

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override public boolean onMarkerClick(Marker marker) {
                // Returning true consumes marker taps, so the map's default tap behaviour does not
                // run.
                return true;
            }
        });

        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                cameraMovedByGesture = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
            }
        });

        // Every camera move recentres the marker and circle on the map target. Moves made by the
        // user's gestures also enable reset and confirm.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                moveMarkerAndCircle(googleMap.getCameraPosition().target);
                if (cameraMovedByGesture) {
                    mResetButton.setEnabled(true);
                    mConfirmButton.setEnabled(true);
                }
            }
        });
    }

    private void addCircle(LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(latLng);
        // The radius is 20 metres. Because the stroke is transparent, the width of 2 leaves no
        // visible edge.
        circleOptions.radius(20);
        circleOptions.fillColor(getResources().getColor(R.color.ambi_geo_map_circle_green));
        circleOptions.strokeWidth(2);
        circleOptions.strokeColor(Color.TRANSPARENT);
        circle = googleMap.addCircle(circleOptions);
    }

    // Approximate map zoom level that fits a circle of the given radius in metres
    public int getZoomForRadius(double radius) {
        // The formula is 16 - log2(1.5 r / 500), and the cast truncates. For r = 1000, this gives
        // 16 - log2(3) ≈ 14.42, so the result is 14. For r = 100, it gives 16 - log2(0.3) ≈ 17.74,
        // so the result is 17.
        double zoom = 16 - Math.log((radius + radius / 2.0) / 500.0) / Math.log(2);
        return (int) zoom;
    }
}

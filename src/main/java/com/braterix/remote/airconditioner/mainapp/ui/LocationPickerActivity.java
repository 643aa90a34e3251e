/*
 * Lets the user pick a point on a map and hands it back to the caller as latitude and longitude
 * extras. A caller opens it with startActivity and decodes the reply with the static
 * onActivityResult. The location-services client is built in onCreate, connected in onStart and
 * disconnected in onStop. Once connected, it reads the last known location and requests the map;
 * onMapReady centres the camera there, or on a country-based default, and places a marker and
 * circle. Those then follow the camera target as the map is panned, and confirming returns the
 * circle's centre.
 */
package com.braterix.remote.airconditioner.mainapp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LocationPickerActivity extends BaseAppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Request code shared by startActivity and onActivityResult; a reply is decoded only when it
     * carries this code.
     */
    public static int REQUEST_CODE = 136;
    private GoogleMap myMap;
    private SupportMapFragment mapFragment;

    private Marker mMarker;
    private Circle mCircle;

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, LocationPickerActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Radius of the drawn circle, in metres as Maps circles take it.
     */
    private static final double circle_radius = 20.0;

    /**
     * Returns null when the code is not REQUEST_CODE or the intent or its extras are absent. A
     * missing "lat" or "lng" key falls back to the matching AppConfig coordinate, so a bundle
     * holding only "lat" still yields a point.
     */
    public static LatLng onActivityResult(int requestCode, Intent i) {
        if (requestCode != REQUEST_CODE) return null;
        if (i == null) return null;
        if (i.getExtras() == null) return null;

        double latitude = i.getExtras().getDouble("lat",
                AppConfig.latitude);
        double longitude = i.getExtras().getDouble("lng",
                AppConfig.longitude);
        return new LatLng(latitude, longitude);
    }

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        this.setTitle(getString(R.string.DeviceSettings_DeviceLocationCellTitle));

        hideActionBar();

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The confirm button ends the picker, returning the current circle centre as the result.
        findViewById(R.id.maps_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFinish();
            }
        });

        // The client is built once per activity instance with this activity as both callback
        // receivers; onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Returns the SIM's two-letter country code in lower case, e.g. "US" becomes "us". If the SIM
     * gives none and the phone is not CDMA, the network's country code is tried instead. Returns
     * null when neither yields exactly two characters or when any call throws.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // skip the network country on CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Geocodes the user's country code to at most one address and returns its point. Falls back to
     * the AppConfig coordinates when the country is unknown, the lookup throws IOException, or it
     * finds no address.
     */
    LatLng getDefaultLocation() {
        String country = getUserCountry(this);

        List<Address> address = null;
        try {
            if(country != null) {
                Geocoder coder = new Geocoder(this, Locale.getDefault());
                address = coder.getFromLocationName(country, 1);
            }

            Log.e("ambiloc", TimeZone.getDefault().getDisplayName());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(address == null) {
            return new LatLng(AppConfig.latitude, AppConfig.longitude);
        } else {
            if (address.size() > 0) {
                return new LatLng(address.get(0).getLatitude(),
                        address.get(0).getLongitude());
            } else {
                return new LatLng(AppConfig.latitude, AppConfig.longitude);
            }
        }
    }

    void onFinish() {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        // The circle centre tracks the camera target, so it is the user's pick; the default
        // location is used only when no circle exists because onMapReady never ran.
        LatLng top = getDefaultLocation();
        double latitude = mCircle == null ? top.latitude : mCircle.getCenter().latitude;
        double longitude = (mCircle == null ? top : mCircle.getCenter()).longitude;
        b.putDouble("lat", latitude);
        b.putDouble("lng", longitude);

        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        Log.e("ambilocation", b.toString());
        finish();
    }

    @Override
    protected void onStart() {
        // Connecting here means onConnected can run again each time the activity returns to the
        // foreground.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last location is read only when fine or coarse location permission is already held;
        // otherwise onMapReady falls back to the country default. The map is requested either way.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Each reconnect requests the map again, and this guard keeps a second marker and circle
        // from being added.
        if (myMap != null) return;
        myMap = googleMap;

        LatLng top;
        if(mLastLocation == null) {
            top = getDefaultLocation();
        } else {
            top = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
        LatLng current = new LatLng(top.latitude, top.longitude);

        // The camera jumps to the point first and zooms with animation only after the marker and
        // circle exist.
        myMap.moveCamera(CameraUpdateFactory.newLatLng(current));

        drawMarker(current);
        drawCircle(current);

        // getZoomLevel(400) gives scale 600 / 500 = 1.2, log2 of about 0.26, so 15.74 truncates to
        // zoom 15.
        myMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current, getZoomLevel(400d)));
    }

    /**
     * Moves marker and circle together; the circle can still be null on a camera move that comes
     * before drawCircle has run.
     */
    private void setMarkerCirclePosition(LatLng position) {
        if (mMarker != null) {
            mMarker.setPosition(position);
        }
        if (mCircle != null) {
            mCircle.setCenter(position);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Adds the grey marker and registers map-wide listeners. Marker clicks are consumed, so the
     * default click handling does not run, and every camera move re-centres marker and circle on
     * the camera target, which is how panning picks the location.
     */
    private void drawMarker(LatLng location) {
        mMarker = myMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.icn_location_32_grey))
                .position(location));
        myMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
        myMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                setMarkerCirclePosition(myMap.getCameraPosition().target);
            }
        });
    }

    /**
     * Green filled circle with a transparent outline around the point; the returned Circle is kept
     * because onFinish reads its centre.
     */
    private void drawCircle(LatLng current) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(current);
        circleOptions.radius(circle_radius);
        circleOptions.fillColor(getResources().getColor(R.color.ambi_geo_map_circle_green));
        circleOptions.strokeWidth(2);
        circleOptions.strokeColor(Color.TRANSPARENT);

        mCircle = myMap.addCircle(circleOptions);
    }

    /**
     * Zoom is 16 minus log2 of (1.5 × radius / 500), truncated to an int; each doubling of the
     * radius lowers it by one level.
     */
    public int getZoomLevel(double radius) {
        double scale = (radius + radius / 2) / 500;
        return (int) (16 - Math.log(scale) / Math.log(2));
    }
}

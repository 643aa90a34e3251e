/*
 * Creates a location with a PUT to Location and reads the reply as a string. Name, accuracy,
 * altitude and coordinates are always sent as string form fields, and the timezone only when it is
 * present.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;
import android.util.Log;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

public class LocationCreateRequest extends ApiRequest<String, String> {
    private float accuracy;
    private double altitude;
    private double latitude;
    private double longitude;
    private String name;
    private String timezone;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public LocationCreateRequest(String name, double latitude, double longitude, float accuracy, double altitude, String timezone) {
        this.name = name;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("Location");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();
        params.put("name", this.name);
        // String.valueOf uses Java's locale-independent format: latitude 52.52 gives "52.52",
        // while a small accuracy such as 0.0001f gives "1.0E-4".
        params.put("accuracy", String.valueOf(this.accuracy));
        params.put("altitude", String.valueOf(this.altitude));
        params.put("latitude", String.valueOf(this.latitude));
        params.put("longitude", String.valueOf(this.longitude));
        // A null or empty timezone is left out of the body.
        if (!(this.timezone == null || this.timezone.isEmpty())) {
            params.put("timezone", this.timezone);
        }
        Log.e("ambilog", url + " > " + params.toString());
        BearerStringRequest request = new BearerStringRequest(Request.Method.PUT, url, params, getSuccessListener(), getErrorListener());
        // Up to three attempts, timing out after 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

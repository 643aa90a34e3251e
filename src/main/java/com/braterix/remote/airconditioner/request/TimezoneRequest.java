package com.braterix.remote.airconditioner.request;

import android.net.Uri;
import android.util.Log;

import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.Collections;
import java.util.Map;

/**
 * Looks up the time zone of a coordinate from the Google Maps Time Zone API rather than from the
 * app's own base URL.
 */
public class TimezoneRequest extends ApiRequest<String, String> {
    private double latitude;
    private double longitude;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public TimezoneRequest(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public BearerStringRequest buildRequest() {
        // Uses the current time in whole seconds, e.g. 12345678 ms gives "12345".
        String timestamp = Long.valueOf(System.currentTimeMillis() / 1000L).toString();
        String apiKey = "YOUR_GOOGLE_API_KEY";
        // The system property acmeair.timezoneUrl, when set, replaces the lookup's host.
        Uri.Builder builder = Uri.parse(System.getProperty("acmeair.timezoneUrl", "https://maps.googleapis.com/")).buildUpon();
        builder.path("maps/api/timezone/json");
        // Coordinates are joined as "lat,lng", e.g. 1.5 and 103.8 give "1.5,103.8".
        builder.appendQueryParameter("location", Double.toString(this.latitude) + "," + Double.toString(this.longitude));
        builder.appendQueryParameter("timestamp", timestamp);
        builder.appendQueryParameter("key", apiKey);
        String url = builder.build().toString();
        // The API key is masked so it does not end up in the log
        Log.e("ambilog", url.replace(apiKey, "***"));
        BearerStringRequest request = new BearerStringRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // This host is outside the app backend, so no user credentials are sent to it
                return Collections.emptyMap();
            }
        };
        // Two retries, with timeouts of 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

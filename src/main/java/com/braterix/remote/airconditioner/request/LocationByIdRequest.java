/*
 * Fetches one location with a GET on Location, passing the id as location_id.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class LocationByIdRequest extends ApiRequest<JSONObject, Void> {
    private String locationId;

    public LocationByIdRequest(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("Location");
        // Here the id is a query parameter, unlike the Location/{id}/Device URL, which carries it
        // as a path segment.
        builder.appendQueryParameter("location_id", this.locationId);
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener());
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        // Two retries with a backoff of 2.0 (10 s, 30 s, 90 s).
        return request;
    }
}

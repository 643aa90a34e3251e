/*
 * Attaches a device to a location with a PUT on Location/{locationId}/Device/{deviceId}. Both ids
 * live in the path, and the form body is an empty map.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.HashMap;

public class LocationDeviceRequest extends ApiRequest<String, String> {
    private String deviceId;
    private String locationId;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    /**
     * Location comes first and device second, the same order as in the path.
     */
    public LocationDeviceRequest(String locationId, String deviceId) {
        this.locationId = locationId;
        this.deviceId = deviceId;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("Location");
        // Each appendPath encodes its segment, so location "l1" and device "d 2" give
        // Location/l1/Device/d%202.
        builder.appendPath(this.locationId);
        builder.appendPath("Device");
        builder.appendPath(this.deviceId);
        String url = builder.build().toString();
        HashMap<String, String> params = new HashMap<>();
        BearerStringRequest request = new BearerStringRequest(Request.Method.PUT, url, params, getSuccessListener(), getErrorListener());
        // Two retries with doubling backoff (10 s, 30 s, 90 s).
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

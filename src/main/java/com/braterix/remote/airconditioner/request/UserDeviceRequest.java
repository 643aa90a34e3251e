/*
 * Sends a DELETE on User/{userId}/Device/{deviceId} with no parameters and reads the reply as a
 * string.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

public class UserDeviceRequest extends ApiRequest<String, Void> {
    private String deviceId;
    private String userId;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public UserDeviceRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("User");
        // Both ids are encoded as separate path segments, so a slash inside an id does not add a
        // segment.
        builder.appendPath(this.userId);
        builder.appendPath("Device");
        builder.appendPath(this.deviceId);
        String url = builder.build().toString();
        // Unlike the empty map in LocationDeviceRequest, a null map is passed here, so no form
        // fields are given.
        BearerStringRequest request = new BearerStringRequest(Request.Method.DELETE, url, null, getSuccessListener(), getErrorListener());
        // Up to three attempts with 10 s, 30 s and 90 s timeouts; under HTTP a repeated DELETE has
        // the same effect as a single one.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

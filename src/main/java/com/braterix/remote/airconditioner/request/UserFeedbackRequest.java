/*
 * Reports an integer feedback value for a user and device with a bodiless PUT to UserFeedback, all
 * three values in the query. It is dispatched at IMMEDIATE priority through BearerStringRequest.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;

public class UserFeedbackRequest extends ApiRequest<String, Boolean> {

    private String userId;
    private String deviceId;
    private int feedback;

    /**
     * The parameter order is deviceId, userId, feedback, which differs from the field order, so
     * callers must pass the device id first.
     */
    public UserFeedbackRequest(String deviceId, String userId, int feedback) {
        this.userId = userId;
        this.feedback = feedback;
        this.deviceId = deviceId;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("UserFeedback");
        builder.appendQueryParameter("user_id", this.userId);
        builder.appendQueryParameter("device_id", this.deviceId);
        // String.valueOf writes the int as plain decimal, so -1 goes out as feedback=-1.
        builder.appendQueryParameter("feedback", String.valueOf(feedback));
        String url = builder.build().toString();
        // IMMEDIATE is Volley's highest priority, so the queue dispatches this ahead of waiting
        // lower-priority requests.
        BearerStringRequest request = new BearerStringRequest(Method.PUT, url, null, getSuccessListener(), getErrorListener(), Request.Priority.IMMEDIATE);

        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }
}

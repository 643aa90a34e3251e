/*
 * Sends a GET to Analytics for one device. The query carries the logged-in user's id, read from
 * the application's login manager each time createRequest runs, and the device id given to the
 * constructor.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class AnalyticsRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;

    public AnalyticsRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("Analytics");
        builder.appendQueryParameter("user_id", AmbiApplication.getInstance().getLoginManager().getUserId());
        builder.appendQueryParameter("device_id", this.deviceId);
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener());
        // With zero retries there is one attempt with a 10 s timeout, so the backoff multiplier
        // never comes into play.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

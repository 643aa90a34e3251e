/*
 * Reads one device's control target with a GET keyed by device_id, at a queue priority the caller
 * chooses.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class ApplianceControlTargetRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;
    /**
     * The constructor overwrites this initial value in both branches: isImmediate gives IMMEDIATE,
     * otherwise NORMAL, and Volley uses this to order queued requests.
     */
    private Request.Priority priority = Request.Priority.NORMAL;

    public ApplianceControlTargetRequest(String deviceId, boolean isImmediate) {
        this.deviceId = deviceId;
        if (isImmediate) {
            this.priority = Request.Priority.IMMEDIATE;
        } else {
            this.priority = Request.Priority.NORMAL;
        }
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("ApplianceControlTarget");
        builder.appendQueryParameter("device_id", this.deviceId);
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener(), this.priority);
        // With zero retries, a request that times out after 10 s is reported as an error without a
        // second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

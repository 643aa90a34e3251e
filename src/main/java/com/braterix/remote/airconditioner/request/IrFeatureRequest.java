/*
 * Queries IrFeature for one appliance with a GET keyed by appliance_id, at a priority the caller
 * picks.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class IrFeatureRequest extends ApiRequest<JSONObject, Void> {
    private String applianceId;
    /**
     * The constructor replaces this value in both branches: true gives IMMEDIATE and false gives
     * HIGH, so this request is never queued at NORMAL.
     */
    private Request.Priority priority = Request.Priority.IMMEDIATE;

    public IrFeatureRequest(String applianceId, boolean isImmediate) {
        this.applianceId = applianceId;
        if (isImmediate) {
            this.priority = Request.Priority.IMMEDIATE;
        } else {
            this.priority = Request.Priority.HIGH;
        }
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("IrFeature");
        builder.appendQueryParameter("appliance_id", this.applianceId);
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener(), this.priority);
        // Up to three attempts, timing out after 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

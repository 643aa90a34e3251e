/*
 * Fetches state records for one appliance with a GET on ApplianceState, asking for one fixed page
 * of results.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class ApplianceStateRequest extends ApiRequest<JSONObject, Void> {
    private String applianceId;

    public ApplianceStateRequest(String applianceId) {
        this.applianceId = applianceId;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("ApplianceState");
        builder.appendQueryParameter("appliance_id", this.applianceId);
        // With the usual limit/offset reading, 10 and 0 ask for the first ten records; the second
        // page would need offset 10.
        builder.appendQueryParameter("limit", "10");
        builder.appendQueryParameter("offset", "0");
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener());
        // One attempt only, with a 10 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

/*
 * Sends a PUT to BetaAppliance that pairs a device id with an IR profile id. Both values travel in
 * the query string, and the request has no body.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;
import android.util.Log;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class BetaApplianceRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;
    private int irProfileId;

    public BetaApplianceRequest(String deviceId, int irProfileId) {
        this.deviceId = deviceId;
        this.irProfileId = irProfileId;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("BetaAppliance");
        builder.appendQueryParameter("device_id", this.deviceId);
        // The int profile id is sent as decimal text, e.g. 42 becomes irprofile_id=42.
        builder.appendQueryParameter("irprofile_id", String.valueOf(this.irProfileId));
        String url = builder.build().toString();
        Log.e("ambilog", url);
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.PUT, url, null, getSuccessListener(), getErrorListener());
        // No retries, so a PUT that times out after 10 s is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

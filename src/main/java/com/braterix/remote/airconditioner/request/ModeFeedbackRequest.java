/*
 * Builds the Volley POST that sends a mode-feedback entry to the ModeFeedbacks endpoint. The entry
 * is made of a device id, a user id and a feedback string, all captured at construction.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerJsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModeFeedbackRequest extends ApiRequest<JSONObject, Void> {

    private String deviceId;
    private String userId;
    private String modeFeedback;

    public ModeFeedbackRequest(String deviceId, String userId, String modeFeedback) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.modeFeedback = modeFeedback;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    /**
     * Replaces any path on the base URL with ModeFeedbacks. The three values go unchanged, with no
     * null check, into the parameter map handed to BearerJsonRequest.
     */
    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("ModeFeedbacks");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("user_id", userId);
        params.put("mode_feedback", modeFeedback);

        BearerJsonRequest request = new BearerJsonRequest(Method.POST, url, params, getSuccessListener(), getErrorListener());

        // Each attempt may wait 10000 ms. With 2 retries and a 2.0 multiplier, Volley allows 3
        // tries, timing out at 10 s, 30 s and 90 s.
        request.setRetryPolicy(new
                DefaultRetryPolicy(10000,
                2,
                2.0F));

        return request;
    }
}

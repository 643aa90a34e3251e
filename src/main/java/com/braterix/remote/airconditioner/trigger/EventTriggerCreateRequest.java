/*
 * Builds an authenticated PUT to the EventTrigger endpoint that creates a trigger from a device, a
 * user, a rule, an action and a name. buildRequest serializes the two JSON objects to strings and
 * collects everything in a form-parameter map for BearerStringRequest. It then reads back the
 * headers once for logging and attaches the retry policy before returning.
 */
package com.braterix.remote.airconditioner.trigger;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class EventTriggerCreateRequest extends ApiRequest<String, Void> {
    private String deviceId;
    private String userId;
    private String triggerType = "timer";
    private JSONObject triggerRule;
    private JSONObject action;
    private String name;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public EventTriggerCreateRequest(String deviceId, String userId,
                                     JSONObject triggerRule, JSONObject action, String name) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.triggerRule = triggerRule;
        this.action = action;
        this.name = name;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("EventTrigger");
        String url = builder.build().toString();
        // Hashtable rejects null values with NullPointerException, so deviceId, userId and name
        // must be non-null. triggerRule and action must be non-null too, because toString is
        // called on them.
        Map<String, String> params = new Hashtable<String, String>();
        params.put("trigger_type", triggerType);
        // Sent as compact JSON text, so a rule with key every and value 60 goes as {"every":60}.
        params.put("trigger_rule", triggerRule.toString());
        params.put("action", action.toString());
        params.put("device_id", deviceId);
        params.put("user_id", userId);
        params.put("name", name);
        Log.e("ambitimer", params.toString());
        // params goes in the map slot that BearerStringRequest returns from getParams().
        BearerStringRequest request = new BearerStringRequest(Request.Method.PUT, url, params,
                getSuccessListener(), getErrorListener());
        try {
            // Logs only whether the header is present, never the token. If getHeaders() throws, the error
            // is only printed and the request is still returned.
            Log.e("ambitimer", "Authorization header set: " + (request.getHeaders().get("Authorization") != null));
        } catch (com.android.volley.AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
        // At most three attempts, with timeouts of 10, 30 and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

/*
 * Builds an authenticated POST to the EventTrigger endpoint that rewrites an existing trigger's
 * name, rule, action and enabled flag. The constructor takes every value. buildRequest flattens
 * them into a form-parameter map, with the two JSON objects serialized, and hands it to
 * BearerStringRequest along with the inherited listeners and a retrying policy.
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

public class EventTriggerUpdateRequest extends ApiRequest<String, Void> {
    private String triggerType = "timer";
    private String triggerId;
    private JSONObject triggerRule;
    private JSONObject action;
    private String name;
    private boolean enabled;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public EventTriggerUpdateRequest(String triggerId,
                                     String name, JSONObject triggerRule,
                                     JSONObject action, boolean enabled) {
        this.triggerRule = triggerRule;
        this.action = action;
        this.name = name;
        this.enabled = enabled;
        this.triggerId = triggerId;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("EventTrigger");
        String url = builder.build().toString();
        // Every value must be non-null. Hashtable throws NullPointerException on a null value, and
        // a null rule or action throws when toString is called.
        Map<String, String> params = new Hashtable<String, String>();
        // Sent as the text true or false.
        params.put("enabled", String.valueOf(this.enabled).toLowerCase());
        params.put("trigger_id", this.triggerId);
        params.put("name", this.name);
        // The type is always timer here, because no constructor argument changes it.
        params.put("trigger_type", this.triggerType);
        params.put("trigger_rule", this.triggerRule.toString());
        params.put("action", this.action.toString());
        Log.e("ambitimer", params.toString());
        BearerStringRequest request = new BearerStringRequest(Request.Method.POST, url, params,
                getSuccessListener(), getErrorListener());
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

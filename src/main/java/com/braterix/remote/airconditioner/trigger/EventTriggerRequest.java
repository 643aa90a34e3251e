/*
 * Builds an authenticated DELETE on the EventTrigger endpoint for one trigger id. The id goes both
 * into the query string and into the parameter map that BearerStringRequest exposes through
 * getParams. The reply body comes back as a String through ApiRequest's listeners.
 */
package com.braterix.remote.airconditioner.trigger;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;

import java.util.Hashtable;
import java.util.Map;

public class EventTriggerRequest extends ApiRequest<String, Void> {
    private String triggerId;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public EventTriggerRequest(String triggerId) {
        this.triggerId = triggerId;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("EventTrigger");
        builder.appendQueryParameter("trigger_id", triggerId);
        String url = builder.build().toString();
        // Hashtable throws NullPointerException on a null value, so triggerId must be non-null.
        Map<String, String> params = new Hashtable<String, String>();
        params.put("trigger_id", triggerId);
        BearerStringRequest request = new BearerStringRequest(Request.Method.DELETE, url, params,
                getSuccessListener(), getErrorListener());
        // Up to three attempts, with timeouts of 10, 30 and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

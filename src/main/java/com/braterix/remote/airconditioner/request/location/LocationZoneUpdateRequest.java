/*
 * Updates one zone with a PUT to LocationZones/{zoneId}, sending the phone identifier, enabled
 * flag and radius as string parameters. Unlike creation, no location id is sent.
 */
package com.braterix.remote.airconditioner.request.location;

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

public class LocationZoneUpdateRequest extends ApiRequest<JSONObject, Void> {

    private int zoneId;
    private String phoneIdentifier;
    private boolean enabled;
    private float radius;

    public LocationZoneUpdateRequest(int zoneId, String phoneIdentifier, boolean enabled, float radius) {
        this.zoneId = zoneId;
        this.phoneIdentifier = phoneIdentifier;
        this.enabled = enabled;
        this.radius = radius;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    /**
     * Rebuilt from the current fields on each call, so every call yields a new Volley request.
     */
    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("LocationZones");
        // The zone id becomes a decimal path segment, so zone 42 targets LocationZones/42, the
        // same URL the DELETE request uses.
        builder.appendPath(String.valueOf(this.zoneId));
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();

        params.put("phone_identifier", this.phoneIdentifier);
        // Sent as "true" or "false".
        params.put("enabled", String.valueOf(this.enabled));
        // 75.5f is sent as "75.5", while radii of 10^7 or more use exponent form such as 1.0E7.
        params.put("radius", String.valueOf(this.radius));

        BearerJsonRequest request = new BearerJsonRequest(Method.PUT, url, params, getSuccessListener(), getErrorListener());

        // Three tries at most, with 10/30/90 s timeouts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }
}

/*
 * Creates a location zone with a POST to LocationZones. Its parameter map carries the location id,
 * phone identifier, enabled flag and radius, all turned into strings. The reply is JSON, and
 * ApiRequest's second type argument here is Integer rather than Void.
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

public class LocationZoneCreateRequest extends ApiRequest<JSONObject, Integer> {

    private String locationId;
    private String phoneIdentifier;
    private boolean enabled;
    private float radius;

    public LocationZoneCreateRequest(String locationId, String phoneIdentifier, boolean enabled, float radius) {
        this.locationId = locationId;
        this.phoneIdentifier = phoneIdentifier;
        this.enabled = enabled;
        this.radius = radius;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    /**
     * Reads the fields at call time and builds a fresh Volley request on every call.
     */
    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("LocationZones");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();

        params.put("location_id", this.locationId);
        params.put("phone_identifier", this.phoneIdentifier);
        // Booleans become "true" or "false".
        params.put("enabled", String.valueOf(this.enabled));
        // Float.toString gives 150f as 150.0 but switches to exponent form from 10^7 up, so 1.0E7f
        // is sent as 1.0E7.
        params.put("radius", String.valueOf(this.radius));

        BearerJsonRequest request = new BearerJsonRequest(Method.POST, url, params, getSuccessListener(), getErrorListener());

        // Three tries, timing out at 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }

}

/*
 * Sends a PUT to LocationZones carrying a zone_ids string and a phone identifier as parameters,
 * with no id in the path, and expects a JSON reply.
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

public class LocationZoneBulkRequest extends ApiRequest<JSONObject, Void> {

    /**
     * Passed through as one preformatted string; nothing here splits, counts or validates the ids.
     */
    private String zoneIds;
    private String phoneIdentifier;

    public LocationZoneBulkRequest(String zoneIds, String phoneIdentifier) {
        this.zoneIds = zoneIds;
        this.phoneIdentifier = phoneIdentifier;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("LocationZones");
        // path() replaces any path on the base URL. No query is added, so both values go only into
        // the parameter map below.
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();

        params.put("zone_ids", this.zoneIds);
        params.put("phone_identifier", this.phoneIdentifier);

        BearerJsonRequest request = new BearerJsonRequest(Method.PUT, url, params, getSuccessListener(), getErrorListener());

        // Three tries at most, with timeouts growing 10 s, 30 s, 90 s under the 2.0 multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }
}

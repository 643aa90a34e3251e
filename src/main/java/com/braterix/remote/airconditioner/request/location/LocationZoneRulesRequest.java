/*
 * Fetches the rules of one zone with a GET to LocationZoneRules, filtered by location_zone_id in
 * the query, with no body and a JSON reply.
 */
package com.braterix.remote.airconditioner.request.location;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerJsonRequest;

import org.json.JSONObject;

public class LocationZoneRulesRequest extends ApiRequest<JSONObject, Void> {

    private int zoneId;

    public LocationZoneRulesRequest(int zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("LocationZoneRules");
        // Same path as rule creation; the GET method and this query set it apart, so zone 12 gives
        // ?location_zone_id=12.
        builder.appendQueryParameter("location_zone_id", String.valueOf(this.zoneId));
        String url = builder.build().toString();
        BearerJsonRequest request = new BearerJsonRequest(Method.GET, url, null, getSuccessListener(), getErrorListener());

        // Up to three tries, at 10, 30 and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }

}

/*
 * Updates the rule of one zone with a PUT to LocationZoneRules/{zoneId}. The name, device ids and
 * both trigger objects go in a parameter map, with the triggers serialized as JSON text.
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

public class LocationZoneRuleUpdateRequest extends ApiRequest<JSONObject, Void> {

    private int zoneId;
    private String name;
    /**
     * Both triggers must be non-null when buildRequest runs, since toString is called on each
     * without a check.
     */
    private JSONObject enterTrigger;
    private JSONObject leaveTrigger;
    /**
     * One caller-formatted string, passed as is.
     */
    private String deviceIds;

    public LocationZoneRuleUpdateRequest(int zoneId, String name, JSONObject enterTrigger, JSONObject leaveTrigger, String deviceIds) {
        this.zoneId = zoneId;
        this.name = name;
        this.enterTrigger = enterTrigger;
        this.leaveTrigger = leaveTrigger;
        this.deviceIds = deviceIds;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("LocationZoneRules");
        // The zone id goes in the path here, whereas LocationZoneRulesCreateRequest sends it as
        // location_zone_id in the parameters.
        builder.appendPath(String.valueOf(this.zoneId));
        String url = builder.build().toString();

        Map<String, String> params = new HashMap<>();
        params.put("name", this.name);
        // JSONObject.toString gives compact JSON with no whitespace, so each trigger is stored as
        // a single string value in the map.
        params.put("enter_trigger", this.enterTrigger.toString());
        params.put("leave_trigger", this.leaveTrigger.toString());
        params.put("device_ids", this.deviceIds);

        BearerJsonRequest request = new BearerJsonRequest(Method.PUT, url, params, getSuccessListener(), getErrorListener());

        // Up to three tries, timing out at 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }
}

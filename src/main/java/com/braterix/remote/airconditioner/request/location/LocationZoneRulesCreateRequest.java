/*
 * Creates a zone rule with a POST to LocationZoneRules. The zone id, name, trigger objects and
 * device ids all travel as string parameters rather than in the URL.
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

public class LocationZoneRulesCreateRequest extends ApiRequest<JSONObject, Void> {

    private int zoneId;
    private String name;
    /**
     * Read with toString in buildRequest, so a null trigger throws NullPointerException when the
     * request is built, not at construction.
     */
    private JSONObject enterTrigger;
    private JSONObject leaveTrigger;
    private String deviceIds;

    public LocationZoneRulesCreateRequest(int zoneId, String name, JSONObject enterTrigger, JSONObject leaveTrigger, String deviceIds) {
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
        // There is no id segment: unlike the update, which puts the zone in the path, creation
        // names the zone only through location_zone_id.
        builder.path("LocationZoneRules");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();

        // String.valueOf writes the int in decimal; zone 7 becomes "7".
        params.put("location_zone_id", String.valueOf(this.zoneId));
        params.put("name", this.name);
        // Each trigger is flattened to compact JSON text, so the map holds plain strings only.
        params.put("enter_trigger", this.enterTrigger.toString());
        params.put("leave_trigger", this.leaveTrigger.toString());
        params.put("device_ids", this.deviceIds);

        BearerJsonRequest request = new BearerJsonRequest(Method.POST, url, params, getSuccessListener(), getErrorListener());

        // Three tries at most, with 10 s, 30 s and 90 s timeouts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }
}

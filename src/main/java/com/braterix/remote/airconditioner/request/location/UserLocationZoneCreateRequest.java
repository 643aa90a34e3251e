/*
 * Posts a user location-zone record to UserLocationZones and takes a JSON reply. The zone id,
 * phone identifier, a boolean, and latitude and longitude doubles are all stringified into the
 * parameter map.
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

public class UserLocationZoneCreateRequest extends ApiRequest<JSONObject, Void> {

    private int zoneId;
    private String phoneIdentifier;
    /**
     * This flag is sent under the key enter, not enabled as in the zone requests.
     */
    private boolean enabled;
    private double lat;
    private double lng;

    public UserLocationZoneCreateRequest(int zoneId, String phoneIdentifier, boolean enabled, double lat, double lng) {
        this.zoneId = zoneId;
        this.phoneIdentifier = phoneIdentifier;
        this.enabled = enabled;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("UserLocationZones");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();

        // The zone is named only in the parameter map; the URL carries no id.
        params.put("location_zone_id", String.valueOf(this.zoneId));
        params.put("phone_identifier", this.phoneIdentifier);
        params.put("enter", String.valueOf(this.enabled));
        // the stored coordinates are sent to the server
        params.put("lat", String.valueOf(this.lat));
        // Double.toString gives 52.5 as "52.5" but puts magnitudes below 10^-3 in exponent form,
        // so a lng of 0.0001 goes out as 1.0E-4; lat is formatted the same way.
        params.put("lng", String.valueOf(this.lng));

        BearerJsonRequest request = new BearerJsonRequest(Method.POST, url, params, getSuccessListener(), getErrorListener());

        // Up to three tries, at 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }
}

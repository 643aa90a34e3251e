/*
 * Lists the zones of one location with a GET to LocationZones filtered by location_id, and takes a
 * JSON reply. It is dispatched at NORMAL or LOW priority, as chosen in the constructor.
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

public class LocationZoneQueryRequest extends ApiRequest<JSONObject, Void> {

    private String locationId;

    /**
     * Only NORMAL or LOW ever end up here: the constructor lowers it when priorityLow is true and
     * never raises it.
     */
    private Request.Priority priority = Request.Priority.NORMAL;

    public LocationZoneQueryRequest(String locationId, boolean priorityLow) {
        this.locationId = locationId;
        if (priorityLow) {
            this.priority = Request.Priority.LOW;
        }
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("LocationZones");
        builder.appendQueryParameter("location_id", this.locationId);
        String url = builder.build().toString();
        // Volley hands out LOW requests after NORMAL ones waiting in the same queue, so
        // low-priority queries yield to those.
        BearerJsonRequest request = new BearerJsonRequest(Method.GET, url, null, getSuccessListener(), getErrorListener(), priority);

        // Three tries at most: 10 s, 30 s, 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }

}

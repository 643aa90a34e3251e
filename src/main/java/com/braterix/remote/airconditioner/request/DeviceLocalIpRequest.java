/*
 * Queries DeviceLocalIP for one device with a GET keyed by device_id.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class DeviceLocalIpRequest extends ApiRequest<JSONObject, String> {
    /**
     * Unlike the other request fields, this one is package-private, so code in the same package
     * can read or change the id before createRequest runs.
     */
    String deviceId;

    public DeviceLocalIpRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("DeviceLocalIP");
        builder.appendQueryParameter("device_id", this.deviceId);
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener());
        // Two retries with a backoff of 2.0, so the attempts time out after 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

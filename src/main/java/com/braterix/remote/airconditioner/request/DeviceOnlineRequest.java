/*
 * Queries DeviceOnline for one device with a GET keyed by device_id and logs the built URL before
 * the request is created.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;
import android.util.Log;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import org.json.JSONObject;

public class DeviceOnlineRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;

    public DeviceOnlineRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("DeviceOnline");
        // appendQueryParameter encodes the id, so a space or & inside it cannot break the query
        // string.
        builder.appendQueryParameter("device_id", this.deviceId);
        String url = builder.build().toString();
        Log.e("ambireq", url);
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener());
        // A single 10 s attempt with no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

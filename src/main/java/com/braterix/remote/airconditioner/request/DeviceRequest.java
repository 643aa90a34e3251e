/*
 * Fetches one device record with a GET on Device/{id} and logs the URL.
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

public class DeviceRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;

    public DeviceRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("Device");
        // The id is encoded as its own path segment, so an id with a slash stays one segment:
        // "a/b" gives Device/a%2Fb.
        builder.appendPath(this.deviceId);
        String url = builder.build().toString();
        Log.e("ambireq", url);
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener());
        // No retries: one attempt with a 10 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

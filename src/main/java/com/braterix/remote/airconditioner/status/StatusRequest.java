/*
 * Builds an authenticated GET for a JSON status document at a fixed path on a separate status
 * host. The parsed object is delivered through ApiRequest's listeners.
 */
package com.braterix.remote.airconditioner.status;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerJsonRequest;

import org.json.JSONObject;

public class StatusRequest extends ApiRequest<JSONObject, Void> {
    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerJsonRequest buildRequest() {
        // The setting acmeair.statusUrl (a Java system property) points it at another host.
        Uri.Builder builder = Uri.parse(System.getProperty("acmeair.statusUrl", "https://status.aircon-service.example/")).buildUpon();
        // Replaces whatever path the base URL had.
        builder.path("api/v2/status.json");
        String url = builder.build().toString();

        Log.e("ambilog", url);
        // No parameters are given, so no body is sent.
        BearerJsonRequest request = new BearerJsonRequest(Request.Method.GET, url, null,
                getSuccessListener(), getErrorListener());
        // One retry, so there are two attempts with timeouts of 10 s and then 30 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 2.0F));
        return request;
    }
}

/*
 * Sends a PUT to the TryRemote endpoint carrying a device id and an irprofile id, and reads the
 * reply as a string through BearerStringRequest.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;

public class TryRemoteRequest extends ApiRequest<String, Void> {

    String irprofileId;

    String deviceId;

    public TryRemoteRequest(String deviceId, String irprofileId) {
        this.irprofileId = irprofileId;
        this.deviceId = deviceId;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("TryRemote");
        // Both ids travel only in the URL, because the request below gets a null parameter map.
        // appendQueryParameter percent-encodes them, so a space becomes %20.
        builder.appendQueryParameter("device_id", this.deviceId);
        builder.appendQueryParameter("irprofile_id", this.irprofileId);
        String url = builder.build().toString();

        BearerStringRequest request = new BearerStringRequest(Method.PUT, url, null, getSuccessListener(), getErrorListener());

        // Three tries at most, with timeouts growing from 10 s to 30 s to 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }
}

/*
 * Builds an authenticated Volley GET that submits a device authorization code to the
 * DeviceAuthorization endpoint. createRequest delegates to buildRequest, which wires the request
 * to the listeners inherited from ApiRequest, so the raw String reply reaches that base class's
 * callback routing.
 */
package com.braterix.remote.airconditioner.device;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;

public class DeviceAuthorizationRequest extends ApiRequest<String, Void> {
    String deviceAuthCode;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public DeviceAuthorizationRequest(String deviceAuthCode) {
        this.deviceAuthCode = deviceAuthCode;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("DeviceAuthorization");
        // The code is normalized before it is encoded, so " ab12 " is sent as AB12. A null code
        // throws NullPointerException at trim.
        builder.appendQueryParameter("device_auth_code", this.deviceAuthCode.trim().toUpperCase());
        String url = builder.build().toString();
        BearerStringRequest request = new BearerStringRequest(Request.Method.GET, url, null,
                getSuccessListener(), getErrorListener());
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

/*
 * Sends a PUT to User/{user id}/Device/{device id}, with an empty parameter map and a string
 * response. The user id comes from an AccountSession and the device id from the constructor.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.login.AccountSession;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;

import java.util.HashMap;
import java.util.Map;

public class UserDeviceRequest2 extends ApiRequest<String, Void> {

    /**
     * Held by reference and read only in buildRequest. The user id used is the session's value
     * when the request is built, not when this object was created.
     */
    private AccountSession session;
    private String deviceId;

    public UserDeviceRequest2(AccountSession session, String deviceId) {
        this.session = session;
        this.deviceId = deviceId;
    }

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("User");
        builder.appendPath(this.session.getUserId());
        builder.appendPath("Device");
        // appendPath encodes each segment, so a device id such as a/b becomes a%2Fb and stays one
        // segment.
        builder.appendPath(this.deviceId);
        String url = builder.build().toString();

        Map<String, String> params = new HashMap<>();

        BearerStringRequest request = new BearerStringRequest(Method.PUT, url, params, getSuccessListener(), getErrorListener());

        // Up to three tries, at 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                2,
                2.0F));
        return request;
    }

}

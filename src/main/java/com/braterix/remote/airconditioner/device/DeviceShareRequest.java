/*
 * Sends an authenticated PUT to the DeviceAuthorization endpoint that shares a list of devices
 * under a given role. The constructor stores the ids and the role. buildRequest joins the ids and
 * passes them, together with the role, as the parameter map that BearerStringRequest hands to
 * Volley through getParams.
 */
package com.braterix.remote.airconditioner.device;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;

import java.util.HashMap;
import java.util.List;

public class DeviceShareRequest extends ApiRequest<String, String> {
    List<String> deviceIds;
    String role;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public DeviceShareRequest(List<String> deviceIds, String role) {
        this.deviceIds = deviceIds;
        this.role = role;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("DeviceAuthorization");
        String url = builder.build().toString();
        HashMap<String, String> params = new HashMap<String, String>();
        // comma-separated list of the device ids
        String authorization_code = "";
        // The separator goes only between items: [a, b, c] gives a,b,c, a single id is sent alone,
        // and an empty list leaves the empty string.
        for (int i = 0; i < this.deviceIds.size(); i++) {
            authorization_code += this.deviceIds.get(i);
            if (i < this.deviceIds.size() - 1)
                authorization_code += ",";
        }
        params.put("device_ids", authorization_code);
        params.put("role", this.role);
        Log.e("ambishare", params.toString());
        BearerStringRequest request = new BearerStringRequest(Request.Method.PUT, url, params,
                getSuccessListener(), getErrorListener());
        // The policy is a 10 s timeout, two retries and a backoff of 2.0. Volley grows the timeout
        // to 30 s and then to 90 s, so there are up to three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

/*
 * Builds an authenticated GET that fetches the users of one device from the DeviceUsers endpoint,
 * with the device id as a query parameter. The JSON answer arrives through AmbiJsonObjectRequest,
 * which adds status_code and headers to it before ApiRequest's listeners see it.
 */
package com.braterix.remote.airconditioner.device;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;

import org.json.JSONObject;

public class DeviceUsersRequest extends ApiRequest<JSONObject, Void> {
    private boolean owner = true;
    private String deviceId;

    public DeviceUsersRequest(String device_id, boolean owner) {
        this.deviceId = device_id;
        this.owner = owner;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("DeviceUsers");
        builder.appendQueryParameter("device_id", deviceId);
        String url = builder.build().toString();

        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null,
                getSuccessListener(), getErrorListener());
        // owner only changes the DefaultRetryPolicy settings attached. It does not change the URL or the method.
        if (owner)
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        else
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        // The chosen policy is attached by this point. owner true gives one 10 s attempt, and
        // false allows up to three attempts at 10, 30 and 90 s.
        return request;
    }
}

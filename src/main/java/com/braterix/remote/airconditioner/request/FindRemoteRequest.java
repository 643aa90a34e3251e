/*
 * Posts a list of network names to FindRemote, with a physical device id when one is given, and
 * reads the reply as a string.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerStringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FindRemoteRequest extends ApiRequest<String, List<Integer>> {
    String physicalDeviceId = "";
    List<String> ssids;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public FindRemoteRequest(List<String> ssids, String physicalDeviceId) {
        this.ssids = ssids;
        this.physicalDeviceId = physicalDeviceId;
    }

    public BearerStringRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("FindRemote");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();
        // The whole list goes as one JSON array string in the ms field, e.g. ["home","office"].
        params.put("ms", new JSONArray(this.ssids).toString());
        // A null or empty id is treated as absent and not sent.
        if (!(this.physicalDeviceId == null || this.physicalDeviceId.isEmpty())) {
            params.put("physical_device_id", this.physicalDeviceId);
        }
        BearerStringRequest request = new BearerStringRequest(Request.Method.POST, url, params, getSuccessListener(), getErrorListener());
        // Up to three attempts, timing out after 10 s, 30 s and 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

/*
 * Builds an authenticated GET against the DeviceEventTrigger endpoint for one device, parsed as
 * JSON by AmbiJsonObjectRequest and routed through ApiRequest's listeners. The constructor fixes
 * the trigger type at timer and records the enabled flag. createRequest turns these values into
 * the URL and the retry policy.
 */
package com.braterix.remote.airconditioner.trigger;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;

import org.json.JSONObject;

public class DeviceEventTriggerRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;
    private String triggerType = "timer";
    private boolean enabled = true;

    private Request.Priority priority = Request.Priority.NORMAL;

    public DeviceEventTriggerRequest(String deviceId, boolean enabled) {
        this.deviceId = deviceId;
        this.triggerType = "timer";
        this.enabled = enabled;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("DeviceEventTrigger");
        builder.appendQueryParameter("device_id", this.deviceId);
        // The type is sent only when it differs from timer. With the constructor's timer value the
        // URL carries device_id alone.
        if (!this.triggerType.equals("timer")) {
            builder.appendQueryParameter("trigger_type", this.triggerType);
        }
        String url = builder.build().toString();

        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null,
                getSuccessListener(), getErrorListener(), priority);
        // enabled only chooses the DefaultRetryPolicy settings. The URL and method stay the same.
        if (enabled)
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        else
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        // enabled true gives one 10 s attempt. false allows up to three attempts at 10, 30 and 90
        // s.
        return request;
    }
}

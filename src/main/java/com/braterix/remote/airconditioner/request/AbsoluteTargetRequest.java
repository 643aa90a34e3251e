/*
 * Sends a PUT to AbsoluteApplianceControlTarget that sets one device's target for a control mode.
 * The constructor stores the device id, mode and climate settings. createRequest hands off to
 * buildAbsoluteTarget, which turns them into a parameter map, logs it locally and remotely, and
 * wraps it in a bearer JSON request at immediate priority.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerJsonRequest;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AbsoluteTargetRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;
    private ControlMode mode;
    private ClimateSettings settings;

    @Override
    public Request createRequest() {
        return buildAbsoluteTarget();
    }

    public AbsoluteTargetRequest(String deviceId, ControlMode mode, ClimateSettings settings) {
        this.deviceId = deviceId;
        this.settings = settings;
        this.mode = mode;
    }

    public BearerJsonRequest buildAbsoluteTarget() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        // path() replaces any path the base URL carries, so the endpoint sits directly under the
        // host.
        builder.path("AbsoluteApplianceControlTarget");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();
        params.put("device_id", this.deviceId);
        // Modes listed in AppConfig.comfortMetrics send the numeric comfort value from the
        // settings; every other mode sends the fixed value "1".
        if (AppConfig.comfortMetrics.contains(this.mode)) {
            params.put("value", String.valueOf(this.settings.getComfortValue()));
        } else {
            params.put("value", "1");
        }
        // mode must be non-null here. AWAY takes its quantity from the settings' type label, and
        // any other mode sends its own name after AmbiUtils.capitalize.
        if (this.mode.equals(ControlMode.AWAY)) {
            params.put("quantity", this.settings.getTypeLabel());
        } else {
            params.put("quantity", AmbiUtils.capitalize(this.mode.toString()));
        }
        Log.e("ambicontrols", "AbsoluteTarget: " + params);
        Log.e("ambiaway", "AbsoluteTarget: " + params);
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                "category=REQUEST status=ABSOLUTE_APPLIANCE_CONTROL_TARGET params=" + params.toString());
        BearerJsonRequest request = new BearerJsonRequest(Request.Method.PUT, url, params, getSuccessListener(), getErrorListener(),
                Request.Priority.IMMEDIATE);
        // The first timeout is 10 s, with two retries and a backoff of 2.0. Volley adds the
        // timeout times 2.0 to itself, so the attempts wait 10 s, 30 s and then 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

/*
 * Sends an IR button press for a device as a PUT to IrDeployment. buildRequest starts from the
 * device id and button value. It then copies each state entry that the remote settings do not mark
 * as single-option, rewriting a toggle entry on the way. Next it sets power and mode, and fills
 * defaults for a missing temperature or mode. The map is logged locally and remotely and sent at
 * immediate priority with two retries.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;
import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerJsonRequest;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.settings2.SettingValue;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class IrDeploymentRequest extends ApiRequest<JSONObject, Void> {
    private SettingValue button;
    private String deviceId;
    private ArrayList<Object> extras = new ArrayList<>();
    String power = "";
    private DeviceStatus2 remoteSettings;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    public IrDeploymentRequest(String deviceId, DeviceStatus2 remoteSettings, SettingValue button, String power) {
        this.deviceId = deviceId;
        this.remoteSettings = remoteSettings;
        this.button = button;
        this.power = power;
    }

    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("IrDeployment");
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();
        params.put("device_id", this.deviceId);
        params.put("button", this.button.getValue());
        // The explicit iterator lets the toggle entry be removed from the returned map while it is
        // being walked; a for-each loop would throw ConcurrentModificationException on that
        // removal.
        HashMap<String, String> currentState = this.remoteSettings.getCurrentState();
        Iterator<String> iterator = currentState.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = currentState.get(key);
            // Keys that the settings report as single-option are skipped and never reach params.
            if (!this.remoteSettings.hasSingleOption(key)) {
                // A toggle entry is sent with its value as the key and "toggle" as the value
                if (key.equalsIgnoreCase("toggle")) {
                    // For example, the entry toggle→swing is removed from the state map and sent
                    // as swing=toggle.
                    iterator.remove();
                    key = value;
                    value = "toggle";
                }
                params.put(key, value);
            }
        }
        // power and mode are written after the state loop, so they replace any state entries with
        // the same names.
        params.put("power", this.power);
        params.put("mode", this.remoteSettings.getCurrentMode());
        // containsKey short-circuits before isEmpty, so an absent temperature never dereferences
        // null; a missing or empty value becomes "unknown".
        if (!params.containsKey("temperature") || params.get("temperature").isEmpty()) {
            params.put("temperature", "unknown");
        }
        // When getCurrentMode gives null, mode falls back to cool and the gap is written to the
        // remote log.
        if (params.get("mode") == null) {
            params.put("mode", "cool");
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=ERROR status=IR_DEPLOYMENT reason=MODE_PARAM_MISSING");
        }
        Log.e("ambicontrols", "IRDeployment: " + params.toString());
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=REQUEST status=IR_DEPLOYMENT params=" + params.toString());
        BearerJsonRequest request = new BearerJsonRequest(Request.Method.PUT, url, params, getSuccessListener(), getErrorListener(),
                Request.Priority.IMMEDIATE);
        // Two retries with doubling backoff, so a button press can be sent up to three times.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

/*
 * Updates a device with a POST to Device/{id}. The two constructors fill the fields, and the
 * shorter one sets both offsets to empty strings. buildRequest always sends room_name and adds
 * each other field only when it is non-empty, so blank values are left out of the body.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;
import android.util.Log;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.braterix.remote.airconditioner.net.BearerJsonRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceUpdateRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;
    private String humidityOffset;
    private String roomName;
    private String startCondition;
    private String temperatureOffset;

    @Override
    public Request createRequest() {
        return buildRequest();
    }

    /**
     * Both offsets are set to empty strings, which buildRequest treats as absent.
     */
    public DeviceUpdateRequest(String deviceId, String roomName, String startCondition) {
        this.deviceId = deviceId;
        this.roomName = roomName;
        this.startCondition = startCondition;
        this.temperatureOffset = "";
        this.humidityOffset = "";
    }

    public DeviceUpdateRequest(String deviceId, String roomName, String startCondition, String temperatureOffset, String humidityOffset) {
        this.deviceId = deviceId;
        this.roomName = roomName;
        this.startCondition = startCondition;
        this.temperatureOffset = temperatureOffset;
        this.humidityOffset = humidityOffset;
    }

    public BearerJsonRequest buildRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("Device");
        builder.appendPath(this.deviceId);
        String url = builder.build().toString();
        Map<String, String> params = new HashMap<>();
        // room_name is added without any check, even when it is empty.
        params.put("room_name", this.roomName);
        // startCondition, temperatureOffset and humidityOffset must be non-null, because isEmpty
        // is called on each of them; an empty string drops that key.
        if (!this.startCondition.isEmpty()) {
            params.put("start_condition", this.startCondition);
        }
        if (!this.temperatureOffset.isEmpty()) {
            params.put("temperature_device_offset", this.temperatureOffset);
        }
        if (!this.humidityOffset.isEmpty()) {
            params.put("humidity_device_offset", this.humidityOffset);
        }
        Log.e("ambilog", url);
        Log.e("ambilog", params.toString());
        BearerJsonRequest request = new BearerJsonRequest(Request.Method.POST, url, params, getSuccessListener(), getErrorListener());
        // Two retries with doubling backoff (10 s, 30 s, 90 s), so the same update can be sent up
        // to three times.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2.0F));
        return request;
    }
}

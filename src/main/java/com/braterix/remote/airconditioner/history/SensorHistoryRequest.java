/*
 * Builds an authenticated GET for a device's sensor history over a time range. The constructor
 * keeps the device id and two dates. createRequest formats both dates in UTC into start and end
 * query parameters, and AmbiJsonObjectRequest hands the JSON reply to ApiRequest's listeners.
 */
package com.braterix.remote.airconditioner.history;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class SensorHistoryRequest extends ApiRequest<JSONObject, Void> {
    private String deviceId;
    private Date startDate;
    private Date endDate;

    public SensorHistoryRequest(String device_id, Date from_date, Date to_date) {
        this.deviceId = device_id;
        this.startDate = from_date;
        this.endDate = to_date;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("SensorHistory");
        builder.appendQueryParameter("device_id", deviceId);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. The formatted
        // string carries no zone, so the UTC setting on the next line decides which hour is
        // written.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Dates are shifted to UTC, so an instant shown locally as 14:30:05 at UTC+2 is sent as
        // 12:30:05. A null date throws when it is formatted, and the space and colons are
        // percent-encoded by appendQueryParameter.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        builder.appendQueryParameter("start", sdf.format(startDate));
        builder.appendQueryParameter("end", sdf.format(endDate));
        String url = builder.build().toString();

        android.util.Log.e("ambigraph", "fetching history " + deviceId);

        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null,
                getSuccessListener(), getErrorListener());
        // One 10 s attempt with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

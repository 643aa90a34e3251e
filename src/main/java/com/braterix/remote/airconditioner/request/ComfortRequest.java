/*
 * Fetches Comfort data for one or several devices over an optional time window. The id string
 * decides which query key is used. Each date that is present is formatted as UTC text and
 * appended, and a null date leaves that bound out of the URL.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ComfortRequest extends ApiRequest<JSONObject, Void> {
    private Date endDate;
    private String ids;
    private Date startDate;

    public ComfortRequest(String ids, Date startDate, Date endDate) {
        this.ids = ids;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("Comfort");
        // ids must be non-null. A comma marks a list such as "a,b", which is sent as device_ids; a
        // single id goes as device_id.
        if (this.ids.contains(",")) {
            builder.appendQueryParameter("device_ids", this.ids);
        } else {
            builder.appendQueryParameter("device_id", this.ids);
        }
        // A new formatter is made on each call, so no formatter is shared between threads. ENGLISH
        // keeps the digits ASCII, and UTC makes the text independent of the phone's zone: 14:30 in
        // a UTC+2 zone is sent as 12:30:00.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (this.startDate != null) {
            builder.appendQueryParameter("start", dateFormat.format(this.startDate));
        }
        if (this.endDate != null) {
            builder.appendQueryParameter("end", dateFormat.format(this.endDate));
        }
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Request.Method.GET, url, null, getSuccessListener(), getErrorListener());
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0.0F));
        return request;
    }
}

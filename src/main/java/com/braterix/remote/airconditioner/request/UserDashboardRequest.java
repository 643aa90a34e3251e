/*
 * Fetches dashboard data for one user as a GET to UserDashboard, with user_id in the query and a
 * JSON reply parsed by AmbiJsonObjectRequest. The constructor's noRetry flag decides the retry
 * policy.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.AmbiJsonObjectRequest;
import com.braterix.remote.airconditioner.net.ApiRequest;

import org.json.JSONObject;

public class UserDashboardRequest extends ApiRequest<JSONObject, Void> {

    private String userId;
    /**
     * The initializer is always overwritten by the only constructor, so the caller's argument
     * alone decides the policy.
     */
    private boolean noRetry = true;

    public UserDashboardRequest(String userId, boolean noRetry) {
        this.userId = userId;
        this.noRetry = noRetry;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("UserDashboard");
        builder.appendQueryParameter("user_id", this.userId);
        String url = builder.build().toString();
        AmbiJsonObjectRequest request = new AmbiJsonObjectRequest(Method.GET, url, null, getSuccessListener(), getErrorListener());
        // true gives exactly one 10-second try. false gives up to three tries, with timeouts of 10
        // s, 30 s and 90 s.
        if (noRetry) {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    0,
                    0.0F));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    2,
                    2.0F));
        }
        return request;
    }
}

/*
 * A Volley request that sends an optional form-parameter map with a Bearer token and returns the
 * raw response body as a String. It mirrors BearerJsonRequest and differs only in parsing: the
 * body is decoded but never rejected, so the parse step produces no error.
 */
package com.braterix.remote.airconditioner.net;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.login.AccountSession;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BearerStringRequest extends Request<String> {

    private AmbiApplication app;

    private final Response.Listener<String> successListener;
    /**
     * Null is accepted. GET callers pass null, and then no body is sent.
     */
    private final Map<String, String> params;
    private Request.Priority priority = Request.Priority.NORMAL;

    public BearerStringRequest(int method, String url, Map<String, String> params, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.successListener = successListener;
        this.params = params;
        this.priority = Request.Priority.NORMAL;
    }

    public BearerStringRequest(int method, String url, Map<String, String> params, Response.Listener<String> successListener, Response.ErrorListener errorListener, Request.Priority priority) {
        super(method, url, errorListener);
        this.successListener = successListener;
        this.params = params;
        this.priority = priority;
    }

    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        app = AmbiApplication.getInstance();
        // The session must exist, because its token is read without a check before the Bearer
        // prefix is added.
        AccountSession session = app.getLoginManager();
        Map headers = new HashMap();
        headers.put("Authorization", "Bearer " + session.getToken());
        Log.e("ambirequest", this.getUrl());
        return headers;
    }

    @Override
    protected void deliverResponse(String response) {
        // The listener must be non-null, because it is called without a check. The callers in this
        // document pass ApiRequest's internal listener.
        successListener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from Content-Type, and Volley defaults to ISO-8859-1. An
            // unsupported charset name falls back to the platform default instead of failing.
            parsed = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }
}

/*
 * A Volley request that sends an optional form-parameter map with a Bearer token and parses the
 * reply as a JSON object augmented with the HTTP status and the headers. Volley calls getParams
 * and getHeaders while sending, and it calls parseNetworkResponse on a dispatcher thread.
 * deliverResponse passes the parsed object straight to the success listener, and errors go to the
 * listener given to the Request constructor.
 */
package com.braterix.remote.airconditioner.net;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.login.AccountSession;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BearerJsonRequest extends Request<JSONObject> {

    private AmbiApplication app;

    private final Response.Listener<JSONObject> successListener;
    /**
     * These are form parameters. Volley's default getBody encodes them as
     * application/x-www-form-urlencoded, and a null or empty map sends no body.
     */
    private final Map<String, String> params;
    private Request.Priority priority = Request.Priority.NORMAL;

    public BearerJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.successListener = successListener;
        this.params = params;
        this.priority = Request.Priority.NORMAL;
    }

    public BearerJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, Request.Priority priority) {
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
        // Precondition: getLoginManager must return a session, because its token is read directly.
        AccountSession session = app.getLoginManager();
        // Built fresh on each call, kept apart from the constructor map returned by getParams().
        Map headers = new HashMap();
        // The header reads Bearer followed by the token, so token abc gives Bearer abc.
        headers.put("Authorization", "Bearer " + session.getToken());
        Log.e("ambirequest", this.getUrl());
        return headers;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        successListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(jsonString);
            // Same augmentation as AmbiJsonObjectRequest: status_code and headers overwrite any
            // body keys of those names. A body that is not a JSON object yields a ParseError.
            jsonObject.put("status_code", response.statusCode);
            jsonObject.put("headers", new JSONObject(response.headers));

            return Response.success(jsonObject, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }
}

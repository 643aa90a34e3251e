/*
 * Extends Volley's JsonObjectRequest so that each JSON request carries the session token and
 * returns a JSON object enriched with the HTTP status and the response headers. getHeaders reads
 * the current session from the application singleton each time Volley asks for headers.
 * parseNetworkResponse decodes and augments the body, and getPriority gives the request queue the
 * priority chosen at construction.
 */
package com.braterix.remote.airconditioner.net;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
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

public class AmbiJsonObjectRequest extends JsonObjectRequest {
    private AmbiApplication app;
    private Request.Priority priority = Request.Priority.NORMAL;

    private boolean useCache = false;

    /**
     * Priority stays NORMAL. When the JSONObject argument is not null, JsonObjectRequest sends it
     * as the request body.
     */
    public AmbiJsonObjectRequest(int method, String url, JSONObject request,
                                 Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, request, responseListener, errorListener);
        this.priority = Request.Priority.NORMAL;
        this.useCache = false;
    }

    public AmbiJsonObjectRequest(int method, String url, JSONObject request,
                                 Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener, Request.Priority priority) {
        super(method, url, request, responseListener, errorListener);
        this.priority = priority;
        this.useCache = false;
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        // The token goes in as-is with no Bearer prefix, unlike BearerJsonRequest and
        // BearerStringRequest. Without a session the map stays empty and the request goes out with
        // no Authorization header.
        Map<String, String> headers = new HashMap<String, String>();
        app = AmbiApplication.getInstance();
        AccountSession session = app.getLoginManager();
        if (session != null) {
            headers.put("Authorization", session.getToken());
        } else {
            Log.e("ambirequest", "Cannot access the user");
        }
        Log.e("ambirequest", this.getUrl());

        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from Content-Type, and Volley falls back to ISO-8859-1. An empty
            // or non-JSON body throws JSONException, which becomes a ParseError and reaches the
            // error listener.
            String jsonString = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(jsonString);
            // Adds two keys and overwrites any the server sent under those names. A body {"a":1}
            // with status 200 becomes {"a":1,"status_code":200,"headers":{...}}.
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

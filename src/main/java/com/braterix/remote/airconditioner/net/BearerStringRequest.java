package com.braterix.remote.airconditioner.net;

import android.util.Log;

import com.a.a.i;
import com.a.a.l;
import com.a.a.n;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.login.AccountSession;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A string request that sends the session token as "Bearer <token>".
 */
public class BearerStringRequest extends l<String> {

    private AmbiApplication app;

    private final n.b_2<String> successListener;
    private final Map<String, String> headers;
    private l.a_2 priority = l.a_2.NORMAL;

    public BearerStringRequest(int method, String url, Map<String, String> headers, n.b_2<String> successListener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.successListener = successListener;
        this.headers = headers;
        this.priority = l.a_2.NORMAL;
    }

    public BearerStringRequest(int method, String url, Map<String, String> headers, n.b_2<String> successListener, n.a_2 errorListener, l.a_2 priority) {
        super(method, url, errorListener);
        this.successListener = successListener;
        this.headers = headers;
        this.priority = priority;
    }

    /**
     * Returns the map given to the constructor. Callers pass form parameters here, and the map may
     * be null.
     */
    @Override
    protected Map<String, String> c() throws com.a.a.a_2 {
        return headers;
    }

    @Override
    public Map<String, String> a() throws com.a.a.a_2 {
        app = AmbiApplication.getInstance();
        AccountSession session = app.getLoginManager();
        // A fresh map on each call, so the constructor's map never gets the Authorization entry.
        Map headers = new HashMap();
        headers.put("Authorization", "Bearer " + session.getToken());
        Log.e("ambirequest", this.g());
        return headers;
    }

    @Override
    protected void a(String response) {
        successListener.a(response);
    }

    @Override
    protected n<String> a(i response) {
        String parsed;
        try {
            parsed = new String(response.b, com.a.a.a.e.a(response.c));
        } catch (UnsupportedEncodingException e) {
            // If the charset named in the response headers is unknown, the body is decoded with
            // the platform default charset instead of failing.
            parsed = new String(response.b);
        }
        return n.a(parsed, com.a.a.a.e.a(response));
    }

    @Override
    public l.a_2 b() {
        return priority;
    }
}

package com.braterix.remote.airconditioner.net;

import android.util.Log;

import com.a.a.a.h;
import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.login.AccountSession;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request whose parsed body also carries the HTTP status and the response headers.
 */
public class AmbiJsonObjectRequest extends h {
    private AmbiApplication app;
    private l.a_2 priority = l.a_2.NORMAL;

    private boolean useCache = false;

    public AmbiJsonObjectRequest(int method, String url, JSONObject request,
                                 n.b_2<JSONObject> responseListener, n.a_2 errorListener) {
        super(method, url, request, responseListener, errorListener);
        this.priority = l.a_2.NORMAL;
        this.useCache = false;
    }

    public AmbiJsonObjectRequest(int method, String url, JSONObject request,
                                 n.b_2<JSONObject> responseListener, n.a_2 errorListener, l.a_2 priority) {
        super(method, url, request, responseListener, errorListener);
        this.priority = priority;
        this.useCache = false;
    }

    @Override
    public Map<String, String> a() throws com.a.a.a_2 {
        Map<String, String> headers = new HashMap<String, String>();
        app = AmbiApplication.getInstance();
        AccountSession session = app.getLoginManager();
        // With no session the request still goes out, just without Authorization. The token is
        // sent as it is, without the "Bearer " prefix the Bearer classes add.
        if (session != null) {
            headers.put("Authorization", session.getToken());
        } else {
            Log.e("ambirequest", "Cannot access the user");
        }
        Log.e("ambirequest", this.g());

        return headers;
    }

    @Override
    protected n<JSONObject> a(i response) {
        try {
            String jsonString = new String(response.b, com.a.a.a.e.a(response.c));
            JSONObject jsonObject = new JSONObject(jsonString);
            // Both keys overwrite any body field of the same name. For example, {"a":1} with
            // status 200 becomes {"a":1,"status_code":200,"headers":{...}}.
            jsonObject.put("status_code", response.a);
            jsonObject.put("headers", new JSONObject(response.c));

            return n.a(jsonObject, com.a.a.a.e.a(response));
        } catch (UnsupportedEncodingException e) {
            return n.a(new k(e));
        } catch (JSONException e) {
            return n.a(new k(e));
        }
    }

    @Override
    public l.a_2 b() {
        return priority;
    }
}

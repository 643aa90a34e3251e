package com.braterix.remote.airconditioner.net;

import android.util.Log;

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
 * The JSON counterpart of BearerStringRequest. It uses the same "Bearer <token>" header and the
 * same constructor map, and extends the parsed body the way AmbiJsonObjectRequest does.
 */
public class BearerJsonRequest extends l<JSONObject> {

    private AmbiApplication app;

    private final n.b_2<JSONObject> successListener;
    private final Map<String, String> headers;
    private l.a_2 priority = l.a_2.NORMAL;

    public BearerJsonRequest(int method, String url, Map<String, String> headers, n.b_2<JSONObject> successListener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.successListener = successListener;
        this.headers = headers;
        this.priority = l.a_2.NORMAL;
    }

    public BearerJsonRequest(int method, String url, Map<String, String> headers, n.b_2<JSONObject> successListener, n.a_2 errorListener, l.a_2 priority) {
        super(method, url, errorListener);
        this.successListener = successListener;
        this.headers = headers;
        this.priority = priority;
    }

    /**
     * Returns the constructor map unchanged. StatusRequest passes null here.
     */
    @Override
    protected Map<String, String> c() throws com.a.a.a_2 {
        return headers;
    }

    @Override
    public Map<String, String> a() throws com.a.a.a_2 {
        app = AmbiApplication.getInstance();
        AccountSession session = app.getLoginManager();
        // Built fresh on each call, kept apart from the constructor map returned by c().
        Map headers = new HashMap();
        headers.put("Authorization", "Bearer " + session.getToken());
        Log.e("ambirequest", this.g());
        return headers;
    }

    @Override
    protected void a(JSONObject response) {
        successListener.a(response);
    }

    @Override
    protected n<JSONObject> a(i response) {
        try {
            String jsonString = new String(response.b, com.a.a.a.e.a(response.c));
            JSONObject jsonObject = new JSONObject(jsonString);
            // status_code and headers overwrite body fields of the same names. For example, a 200
            // reply {"ok":true} becomes {"ok":true,"status_code":200,"headers":{...}}.
            jsonObject.put("status_code", response.a);
            jsonObject.put("headers", new JSONObject(response.c));

            return n.a(jsonObject, com.a.a.a.e.a(response));
        } catch (UnsupportedEncodingException e) {
            // An array, non-JSON text or an unknown charset ends as an error response, never a
            // success.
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

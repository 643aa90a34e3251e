package com.braterix.remote.airconditioner.net;

import com.android.volley.Request;
import com.braterix.remote.airconditioner.AmbiApplication;

/**
 * Sends ApiRequests through the app's Volley queue: the callback is set on the request, and the
 * Volley request it builds is tagged and queued.
 */
public class ApiClient {
    private static ApiClient instance;

    private final AmbiApplication app;
    private final RequestManager requestManager = new RequestManager();

    private ApiClient(AmbiApplication app) {
        this.app = app;
    }

    /**
     * Runs before the app's prefs exist and reads none.
     */
    public static void init(AmbiApplication app) {
        instance = new ApiClient(app);
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public class RequestManager {

        public <R, T> void addRequest(ApiRequest<R, T> request, ResponseCallback<R, T> callback) {
            addRequest(request, callback, null);
        }

        public <R, T> void addRequest(ApiRequest<R, T> request, ResponseCallback<R, T> callback, String tag) {
            request.setCallback(callback);
            Request<?> volleyRequest = request.createRequest();
            if (tag != null) {
                volleyRequest.setTag(tag);
            }
            app.getClientManager().add(volleyRequest);
        }

        public void cancelRequests(String tag) {
            app.getClientManager().cancelAll(tag);
        }
    }
}

/*
 * Base for the app's API calls. A subclass builds a Volley request in createRequest and passes it
 * the two internal listeners, which route each outcome either to a raw Volley listener or to a
 * ResponseCallback. Only code in this package can attach a callback, because setCallback is
 * package-private. Callback results are handed to the main thread through mainHandler.
 */
package com.braterix.remote.airconditioner.net;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ApiRequest<ResponseType, ResultType> {
    private ResponseCallback<ResponseType, ResultType> callback;
    private Response.Listener<ResponseType> successListener;
    private Response.ErrorListener errorListener;

    /**
     * A raw listener takes precedence. Otherwise parseResponse runs on the delivering thread and
     * onResult is posted to the main thread. With neither set, the response is dropped.
     */
    private Response.Listener<ResponseType> internalSuccessListener = new Response.Listener<ResponseType>() {
        @Override
        public void onResponse(ResponseType response) {
            if (successListener != null) {
                successListener.onResponse(response);
            } else if (callback != null) {
                final ResultType result = callback.parseResponse(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // delivered on the main thread
                        callback.onResult(result);
                    }
                });
            }
        }
    };

    private Response.ErrorListener internalErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (errorListener != null) {
                errorListener.onErrorResponse(error);
            } else if (callback != null) {
                // onError runs at once on the delivering thread and onFailed is posted afterwards,
                // so onError always comes first.
                callback.onError(error);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // delivered on the main thread
                        callback.onFailed();
                    }
                });
            }
        }
    };

    /**
     * The listeners read this only when they fire, so its place after them in field order does not
     * matter. Binding it to the main looper lets the object be built on any thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    public final Response.Listener<ResponseType> getSuccessListener() {
        return internalSuccessListener;
    }

    public final Response.ErrorListener getErrorListener() {
        return internalErrorListener;
    }

    public abstract Request createRequest();

    final void setCallback(ResponseCallback<ResponseType, ResultType> callback) {
        this.callback = callback;
    }
}

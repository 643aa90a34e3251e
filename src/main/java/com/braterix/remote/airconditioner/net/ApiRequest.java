package com.braterix.remote.airconditioner.net;

import android.os.Handler;
import android.os.Looper;

import com.a.a.l;
import com.a.a.n;
import com.a.a.s;

/**
 * Subclasses pass getSuccessListener and getErrorListener into the request they build, so every
 * reply goes through the routing below.
 */
public abstract class ApiRequest<ResponseType, ResultType> {
    private ResponseCallback<ResponseType, ResultType> callback;
    private n.b_2<ResponseType> successListener;
    private n.a_2 errorListener;

    private n.b_2<ResponseType> internalSuccessListener = new n.b_2<ResponseType>() {
        @Override
        public void a(ResponseType response) {
            // A direct listener takes precedence over callback. With neither set, the response is
            // dropped.
            if (successListener != null) {
                successListener.a(response);
            } else if (callback != null) {
                // parseResponse runs on the thread that delivers the response. Only onResult is
                // posted to the main thread.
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

    private n.a_2 internalErrorListener = new n.a_2() {
        @Override
        public void a(s error) {
            if (errorListener != null) {
                errorListener.a(error);
            } else if (callback != null) {
                // onError runs on the delivering thread, and onFailed follows later on the main
                // thread.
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
     * Bound to the main looper, so an ApiRequest can be created on any thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    public final n.b_2<ResponseType> getSuccessListener() {
        return internalSuccessListener;
    }

    public final n.a_2 getErrorListener() {
        return internalErrorListener;
    }

    public abstract l createRequest();

    /**
     * callback is read only when a response arrives, so it must be set before then to take effect.
     */
    final void setCallback(ResponseCallback<ResponseType, ResultType> callback) {
        this.callback = callback;
    }
}

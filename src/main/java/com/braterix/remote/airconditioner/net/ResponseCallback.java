/*
 * No-op hooks that ApiRequest calls. Subclasses override the ones they need, and a parseResponse
 * left as is hands null to onResult.
 */
package com.braterix.remote.airconditioner.net;

import com.android.volley.VolleyError;

public class ResponseCallback<ResponseType, ResultType> {
    public ResultType parseResponse(ResponseType response) {
        return null;
    }

    public void onResult(ResultType result) {

    }

    public void onError(VolleyError error) {

    }

    public void onFailed() {

    }
}

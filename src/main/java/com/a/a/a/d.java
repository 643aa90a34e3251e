/*
 * Sends one request through an Apache HttpClient. The public a first asks b for a method-specific
 * HttpUriRequest, built from the request's d() code, the string from g() and the body bytes. It
 * then copies headers from the given map and then from the request's own a() map, runs the
 * subclass hook, sets the timeouts and executes. Headers are applied with setHeader, so a later
 * source replaces an earlier header of the same name, including the Content-Type that b added. The
 * nested a_2 supplies a PATCH request built on the library's entity-enclosing base.
 */
package com.a.a.a;

import com.a.a.l;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class d implements f {

    /**
     * Client shared by every call on this instance; each execute goes through it.
     */
    protected final HttpClient a;

    public d(HttpClient httpClient) {
        this.a = httpClient;
    }

    /**
     * setHeader replaces all existing headers with that name, so running this twice gives the
     * second map priority for any name in both.
     */
    private static void a(HttpUriRequest httpUriRequest, Map<String, String> map) {
        for (String name : map.keySet()) {
            httpUriRequest.setHeader(name, map.get(name));
        }
    }

    @Override // com.a.a.a.f
    public HttpResponse a(l<?> request, Map<String, String> map) throws IOException, com.a.a.a_2 {
        // Order matters: the request's own headers are applied after the passed map, so they win
        // on name clashes, and the hook runs last and sees the final header set.
        HttpUriRequest httpRequest = b(request, map);
        a(httpRequest, map);
        a(httpRequest, request.a());
        a(httpRequest);
        HttpParams params = httpRequest.getParams();
        int timeoutMs = request.t();
        // Connection timeout is fixed at 5000 ms; the socket read timeout comes from t(), e.g. t()
        // = 2500 lets each read wait up to 2.5 s.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        // Blocks until the response arrives; an IOException from the client propagates to the
        // caller.
        return this.a.execute(httpRequest);
    }

    /**
     * Maps the integer code from d() to a request class: -1 through 7 are handled and any other
     * code throws IllegalStateException.
     */
    static HttpUriRequest b(l<?> request, Map<String, String> map) throws com.a.a.a_2 {
        switch (request.d()) {
            case -1:
                // Method -1: POST when the request has a body, GET otherwise.
                byte[] body = request.o();
                if (body == null) {
                    return new HttpGet(request.g());
                }
                HttpPost httpPost = new HttpPost(request.g());
                httpPost.addHeader("Content-Type", request.n());
                httpPost.setEntity(new ByteArrayEntity(body));
                return httpPost;
            // GET, DELETE, HEAD, OPTIONS and TRACE get no entity even if the request has body
            // bytes.
            case 0:
                return new HttpGet(request.g());
            // POST, PUT and PATCH share one path: a Content-Type header from q() and an entity
            // from r() when it is non-null.
            case 1:
                HttpPost httpPost2 = new HttpPost(request.g());
                httpPost2.addHeader("Content-Type", request.q());
                a(httpPost2, request);
                return httpPost2;
            case 2:
                HttpPut httpPut = new HttpPut(request.g());
                httpPut.addHeader("Content-Type", request.q());
                a(httpPut, request);
                return httpPut;
            case 3:
                return new HttpDelete(request.g());
            case 4:
                return new HttpHead(request.g());
            case 5:
                return new HttpOptions(request.g());
            case 6:
                return new HttpTrace(request.g());
            case 7:
                a_2 patchRequest = new a_2(request.g());
                patchRequest.addHeader("Content-Type", request.q());
                a(patchRequest, request);
                return patchRequest;
            default:
                throw new IllegalStateException("Unknown request method.");
        }
    }

    /**
     * When r() returns null, no entity is attached, but the Content-Type header set by the caller
     * stays on the request.
     */
    private static void a(HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase, l<?> request) throws com.a.a.a_2 {
        byte[] body = request.r();
        if (body != null) {
            httpEntityEnclosingRequestBase.setEntity(new ByteArrayEntity(body));
        }
    }

    // Hook for subclasses to adjust the request before it is sent.
    protected void a(HttpUriRequest httpUriRequest) throws IOException {
    }

    // HttpClient request for the PATCH method.
    public static final class a_2 extends HttpEntityEnclosingRequestBase {
        /**
         * Leaves the URI unset, so setURI must be called before the request is executed.
         */
        public a_2() {
        }

        /**
         * URI.create throws IllegalArgumentException for a string that is not a valid URI.
         */
        public a_2(String uri) {
            setURI(URI.create(uri));
        }

        /**
         * This string is sent as the method on the request line.
         */
        @Override // org.apache.http.client.methods.HttpRequestBase, org.apache.http.client.methods.HttpUriRequest
        public String getMethod() {
            return "PATCH";
        }
    }
}

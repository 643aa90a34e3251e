/*
 * Base for requests whose body is a string sent as UTF-8 JSON. It holds the body and a success
 * listener, and routes both content-type accessors (n, q) and both body accessors (o, r) to the
 * same values. Subclasses supply the response-parsing step.
 */
package com.a.a.a;

import com.a.a.l;
import com.a.a.n;
import com.a.a.t;

import java.io.UnsupportedEncodingException;

public abstract class i<T> extends l<T> {

    /**
     * Formats to "application/json; charset=utf-8".
     */
    private static final String a = String.format("application/json; charset=%s", "utf-8");

    private final n.b_2<T> b;

    /**
     * Raw body string; null means the request is sent with no body.
     */
    private final String c;

    @Override // com.a.a.l
    protected abstract n<T> a(com.a.a.i response);

    public i(int method, String url, String body, n.b_2<T> listener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.b = listener;
        this.c = body;
    }

    /**
     * Passes a delivered result straight to the listener given at construction.
     */
    @Override // com.a.a.l
    protected void a(T t) {
        this.b.a(t);
    }

    /**
     * n and o delegate to q and r, so either accessor pair gives the same type and bytes.
     */
    @Override // com.a.a.l
    public String n() {
        return q();
    }

    @Override // com.a.a.l
    public byte[] o() {
        return r();
    }

    @Override // com.a.a.l
    public String q() {
        return a;
    }

    /**
     * Encodes the body to UTF-8, e.g. "é" becomes 2 bytes. A null body gives null, and an encoding
     * failure is logged and also gives null.
     */
    @Override // com.a.a.l
    public byte[] r() {
        byte[] bytes = null;
        try {
            if (this.c == null) {
                return bytes;
            }
            return this.c.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            t.d("Unsupported Encoding while trying to get the bytes of %s using %s", this.c, "utf-8");
            return null;
        }
    }
}

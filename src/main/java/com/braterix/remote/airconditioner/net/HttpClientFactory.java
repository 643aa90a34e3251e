/*
 * Builds the network pieces shared by the app's HTTP clients and reports API results to remote
 * logging. createSslSocketFactory loads one X.509 certificate from a raw resource into an
 * in-memory key store, so TLS connections accept only server chains that verify against it.
 * ApiClient and the Volley stack both use that factory, together with the platform hostname check.
 * createDownloader picks the TLS stack or a plain one from the base URL, and createRequestQueue
 * hands that choice to Volley. logApiSuccess and logApiError build one message with status, trace
 * id and elapsed time.
 */
package com.braterix.remote.airconditioner.net;

import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientFactory {


    public static com.android.volley.toolbox.HttpStack createSslDownloader(final Context context) {


        return new com.android.volley.toolbox.HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                // Expects an https URL, because the cast fails for any other connection type. If
                // building the socket factory throws, the trace is printed and the connection
                // keeps the platform defaults.
                HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                try {
                    connection.setSSLSocketFactory(createSslSocketFactory(context));
                    connection.setHostnameVerifier(createHostnameVerifier());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return connection;
            }
        };

    }

    public static com.android.volley.toolbox.HttpStack createPlainDownloader(final Context context) {

        return new com.android.volley.toolbox.HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                return super.createConnection(url);
            }
        };
    }

    public static com.android.volley.toolbox.HttpStack createDownloader(final Context context) {
        // Matches https anywhere in the base URL, not only as its scheme. An https base URL
        // selects the certificate-bound stack, and anything else selects the plain one.
        if (AppConfig.getBaseUrl().contains("https")) {
            return createSslDownloader(context);
        } else {
            return createPlainDownloader(context);
        }
    }

    public static RequestQueue createRequestQueue(Context context) {
        return Volley.newRequestQueue(context, createDownloader(context));
    }

    public static HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                // The platform default verifier is fetched at each check, so hostnames are matched
                // just as HttpsURLConnection does by default.
                HostnameVerifier hv =
                        HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(hostname, session);
            }
        };
    }

    public static TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        // Only the first manager is kept, and it must be an X509TrustManager. The returned wrapper
        // passes the issuer list and both checks straight to it.
        final X509TrustManager delegate = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return delegate.getAcceptedIssuers();
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        delegate.checkClientTrusted(certs, authType);
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        delegate.checkServerTrusted(certs, authType);
                    }
                }
        };
    }

    /**
     * Read certificate from res/raw/my_cert and create SSLSocketFactory
     */
    public static SSLSocketFactory createSslSocketFactory(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getResources().openRawResource(R.raw.my_cert);
        Certificate ca;
        ca = cf.generateCertificate(caInput);
        caInput.close();

        // An empty BKS store, loaded with a null stream and password, holds only this certificate
        // under the alias ca. The factory built from it therefore accepts only chains that end at
        // this certificate.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        TrustManager[] trustManagers = tmf.getTrustManagers();
        trustManagers = wrapTrustManagers(trustManagers);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are passed and randomness is left at its default, so the context
        // presents no client certificate.
        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    public static void logApiSuccess(JSONObject obj, String tag, long time, String method, String api, String deviceId) {
        try {
            // A missing headers object or trace id throws JSONException, which is printed, and
            // nothing is logged.
            String traceId = obj.getJSONObject("headers").getString("X-Ambi-Context-Id");

            // result_code wins over status_code, and 200 is assumed when neither is present. For
            // example, a result_code of 404 returns before logging, while a body with neither
            // field is logged as 200.
            int status = 200;
            if (obj.has("result_code")) {
                status = obj.getInt("result_code");
            } else if (obj.has("status_code")) {
                status = obj.getInt("status_code");
            }

            if (status < 200 || status >= 300) {
                return;
            }

            // time is the request start in milliseconds, so the elapsed value is now minus time. A
            // start of 1000 read at 1350 logs 350.
            String message = AmbiApplication.buildLogMessage("API_SUCCESS", String.valueOf(status), tag, traceId, time, String.valueOf(System.currentTimeMillis() - time), method, api, deviceId);
            AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, message);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void logApiError(VolleyError error, long time, String method, String api, String deviceId) {

        String status = "";
        String traceId = "";
        // When error.networkResponse is null, status and trace id stay empty strings in the message. The trace
        // id also stays empty when the headers lack X-Ambi-Context-Id.
        if (error.networkResponse != null) {
            Map<String, String> headers = error.networkResponse.headers;
            if (headers != null && headers.containsKey("X-Ambi-Context-Id")) {
                traceId = headers.get("X-Ambi-Context-Id");
            }
            status = String.valueOf(error.networkResponse.statusCode);
        }

        // The error message fills the argument slot that logApiSuccess uses for its tag.
        String message = AmbiApplication.buildLogMessage("API_ERROR", status, error.getMessage(), traceId, time, String.valueOf(System.currentTimeMillis() - time), method, api, deviceId);
        AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, message);
    }

}

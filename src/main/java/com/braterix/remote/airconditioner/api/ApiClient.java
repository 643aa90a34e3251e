/*
 * Builds one shared ApiService through Retrofit. Its OkHttp client accepts server chains that
 * verify against the certificate from HttpClientFactory, uses the given connect and read timeouts
 * in seconds, and sends the login token as an Authorization header when one exists. getService
 * creates the instance on its first call and returns the same service after that. Timeouts passed
 * on later calls therefore have no effect. Each request passes through the interceptor, which
 * attaches the token and logs the URL, the response and the body. Gson then converts the body into
 * the ApiService return type.
 */
package com.braterix.remote.airconditioner.api;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import android.util.Log;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.HttpClientFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static ApiClient instance;

    private Retrofit retrofit;
    private ApiService apiService;
    /**
     * The application is captured once, at construction. The token itself is read again on every
     * request inside the interceptor, so a later login takes effect without rebuilding the client.
     */
    private AmbiApplication application = AmbiApplication.getInstance();

    private ApiClient(int readTO, int connectTO) throws Exception {

        SSLSocketFactory sslSocketFactory = HttpClientFactory.createSslSocketFactory(application);

        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory)
                .hostnameVerifier(HttpClientFactory.createHostnameVerifier())
                .connectTimeout(connectTO, TimeUnit.SECONDS)
                .readTimeout(readTO, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();

                        Response response;
                        // Adds the Authorization header when a token is available
                        if (application.getLoginManager() != null && application.getLoginManager().getToken() != null) {
                            request = request.newBuilder().addHeader("Authorization", application.getLoginManager().getToken()).build();
                            response = chain.proceed(request);
                            Log.e("ambiretro", request.url().toString());
                            Log.e("ambiretro", response.toString());
                            // peekBody buffers up to the given byte count without consuming the
                            // body, so Retrofit can still read it after it is logged.
                            Log.e("ambiretro", response.peekBody(10000000L).string());
                        } else {
                            response = chain.proceed(request);
                        }

                        return response;
                    }
                })
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();


        apiService = retrofit.create(ApiService.class);

    }

    private static ApiClient createInstance(int readTO, int connectTO) {
        if (instance == null) {
            try {
                // If construction throws, the trace is printed, null is returned and instance
                // stays null, so the next call tries again. getService() passes 15 seconds for
                // both timeouts.
                instance = new ApiClient(readTO, connectTO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    public static ApiService getService(int readTO, int connectTO) {
        return createInstance(readTO, connectTO).apiService;
    }

    public static ApiService getService() {
        return createInstance(15, 15).apiService;
    }


}

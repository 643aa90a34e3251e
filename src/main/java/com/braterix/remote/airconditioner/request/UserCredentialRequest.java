/*
 * Builds a POST to UserCredential in which the email rides in the query string and the password is
 * form-encoded into the body. The body belongs to an anonymous JsonObjectRequest whose JSON reply
 * goes to the inherited listeners. The noRetry flag picks between a single 10-second attempt and
 * the three-attempt backoff used by the other requests.
 */
package com.braterix.remote.airconditioner.request;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.toolbox.JsonObjectRequest;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.net.ApiRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class UserCredentialRequest extends ApiRequest<JSONObject, Void> {

    private String email;
    private String password;
    private boolean noRetry = true;

    public UserCredentialRequest(String email, String password, boolean noRetry) {
        this.email = email;
        this.password = password;
        this.noRetry = noRetry;
    }

    @Override
    public Request createRequest() {
        Uri.Builder builder = Uri.parse(AppConfig.getBaseUrl()).buildUpon();
        builder.path("UserCredential");
        builder.appendQueryParameter("email", this.email);

        String url = builder.build().toString();
        // The password goes in a form body, out of the URL.
        final String body = new Uri.Builder().appendQueryParameter("pwd", this.password).build().getEncodedQuery();
        // The (JSONObject) null cast picks the JSONObject constructor overload. The two overrides
        // then replace Volley's JSON content type and null body with the form string, encoded as
        // UTF-8 bytes.
        JsonObjectRequest request = new JsonObjectRequest(Method.POST, url, (JSONObject) null, getSuccessListener(), getErrorListener()) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }
        };

        if (noRetry) {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    0,
                    0.0F));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    2,
                    2.0F));
        }

        return request;
    }

}

package com.braterix.remote.airconditioner.retrofitobjects;

/**
 * Payload under "data" of a /UserSignup answer. message defaults to an empty string when the
 * response omits it.
 */
public class UserSignupResponse {
    private String message = "";

    public String getMessage() {
        return message;
    }
}

/*
 * Holds one message string, empty by default, exposed only through its getter.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

public class UserMessageResponse {
    private String message = "";

    public String getMessage() {
        return message;
    }
}

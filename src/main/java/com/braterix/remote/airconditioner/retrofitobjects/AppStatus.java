/*
 * Holds three status strings and reduces them to one health check. isOK is true only when none of
 * the three is null and each equals OK, ignoring case. toString prints the three values separated
 * by spaces, or error if any is null.
 */
package com.braterix.remote.airconditioner.retrofitobjects;

/**
 * Container class for application status for the application specific requests.
 */

public class AppStatus {

    private String connector;
    private String rest;
    private String db;

    /**
     * For example, connector ok, rest OK and db Ok pass, while a single FAIL or a null fails.
     */
    public boolean isOK() {
        if (connector == null || rest == null || db == null) {
            return false;
        }

        return connector.equalsIgnoreCase(rest)
                && db.equalsIgnoreCase(rest)
                && rest.equalsIgnoreCase("OK");
    }

    public String toString() {
        if (connector == null || rest == null || db == null) {
            return "error";
        }
        return connector + " " + rest + " " + db;
    }

    /**
     * Writes one value into all three fields, so set("OK") makes isOK true and set(null) makes
     * toString return error.
     */
    public void set(String state) {
        connector = state;
        rest = state;
        db = state;
    }
}

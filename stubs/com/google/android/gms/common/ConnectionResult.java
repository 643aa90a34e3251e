// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (play-services-basement). This is a stand-in, not Google's library: the stand-in never fails
// to connect, so no result is ever made; only the success code is used.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

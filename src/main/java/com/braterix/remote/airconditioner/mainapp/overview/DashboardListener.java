/*
 * Callback contract for dashboard loading: a success notice, or a credential error that carries
 * the auto-login flag.
 */
package com.braterix.remote.airconditioner.mainapp.overview;

public interface DashboardListener {
    void onDashboardReceived();
    void onUserCredentialError(final boolean autoLogin);
}

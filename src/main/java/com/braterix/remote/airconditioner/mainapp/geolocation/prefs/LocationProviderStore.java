/*
 * Persists one network-enabled flag in its own private SharedPreferences file through a
 * synchronized getter and setter.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationProviderStore {

    private final SharedPreferences preferences;

    public LocationProviderStore(Context context) {
        this.preferences = context.getSharedPreferences("SHARED_PREFERENCE_GEO_LOC_PROVIDER_CHANGED", Context.MODE_PRIVATE);
    }

    public synchronized boolean isNetworkEnabled() {
        // Returns false until setNetworkEnabled has stored a value.
        return preferences.getBoolean("NETWORK_ENABLED", false);
    }

    public synchronized void setNetworkEnabled(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NETWORK_ENABLED", value);
        // commit writes synchronously before the method returns.
        editor.commit();
    }
}

// Stand-in for Google Play services' com.google.android.gms.common.api.Api (an API a
// GoogleApiClient is built with, e.g. LocationServices.API). This is a stand-in, not Google's
// library: it only carries a name.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for Google Play services' com.google.android.gms.common.api.Api (an API a
// GoogleApiClient is built with, e.g. LocationServices.API). This is a stand-in, not Google's
// library: the stand-in client connects to no service, so an Api carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}

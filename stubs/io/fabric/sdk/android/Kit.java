// Stand-in for Fabric's io.fabric.sdk.android.Kit (the base type of a Fabric kit such as
// Crashlytics). This is a stand-in, not the vendor's SDK.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}

// Stand-in for com.crashlytics.android.Crashlytics (the Fabric crash-reporting kit).
// This is a stand-in, not the vendor's SDK: it is a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}

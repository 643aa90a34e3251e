// Stand-in for Fabric's io.fabric.sdk.android.Fabric (the kit loader behind Crashlytics crash
// reporting). This is a stand-in, not the vendor's SDK: with() records the kits it is given and
// starts no service.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit<?>> kits;

    private Fabric(List<Kit<?>> kits) {
        this.kits = kits;
    }

    /** Records the kits the first time; later calls keep the first instance, as a one-time start. */
    public static synchronized Fabric with(Context context, Kit<?>... kits) {
        if (singleton == null) {
            List<Kit<?>> list = kits == null
                    ? new ArrayList<Kit<?>>()
                    : new ArrayList<Kit<?>>(Arrays.asList(kits));
            singleton = new Fabric(Collections.unmodifiableList(list));
        }
        return singleton;
    }
}

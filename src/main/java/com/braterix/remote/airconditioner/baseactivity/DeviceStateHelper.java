/*
 * Saves and restores a BaseDeviceActivity's device id in a Bundle under the key mDeviceId. A null
 * id is saved as null and restored as null.
 */
package com.braterix.remote.airconditioner.baseactivity;

import android.os.Bundle;

import com.google.gson.Gson;

public class DeviceStateHelper {

    final static Gson gson = new Gson();

    static void saveDeviceId(BaseDeviceActivity activity, Bundle bundle) {
        bundle.putString("mDeviceId", activity.mDeviceId);
    }

    static void restoreDeviceId(BaseDeviceActivity activity, Bundle bundle) {
        activity.mDeviceId = bundle.getString("mDeviceId");
    }

}

/*
 * Keeps a device fragment's device id across state saves under the key "mDeviceId". If the bundle
 * lacks the key, restoreState sets the id to null.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.os.Bundle;

import com.google.gson.Gson;

public class DeviceFragmentStateSaver {
    static final Gson gson = new Gson();

    static void saveState(DeviceFragment fragment, Bundle outState) {

        outState.putString("mDeviceId", fragment.deviceId);

    }

    static void restoreState(DeviceFragment fragment, Bundle savedInstanceState) {
        fragment.deviceId = savedInstanceState.getString("mDeviceId");
    }
}

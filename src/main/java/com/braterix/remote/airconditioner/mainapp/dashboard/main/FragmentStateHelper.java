/*
 * Saves the fragment's device id into the Bundle under "mDeviceId" and reads it back into the
 * fragment on restore.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard.main;

import android.os.Bundle;

import com.google.gson.Gson;

public class FragmentStateHelper {

  static final Gson gson = new Gson();

  static void saveState(DashboardMainFragment fragment, Bundle outState) {
    outState.putString("mDeviceId", fragment.deviceId);
  }

  static void restoreState(DashboardMainFragment fragment, Bundle savedInstanceState) {
    // If the key is absent, getString returns null and deviceId becomes null.
    fragment.deviceId = savedInstanceState.getString("mDeviceId");
  }

}

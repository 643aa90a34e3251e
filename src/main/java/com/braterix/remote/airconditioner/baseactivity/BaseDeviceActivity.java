/*
 * Base for screens tied to one device. mDeviceId is kept across recreation through
 * DeviceStateHelper, and otherwise comes from the launching intent's device_id extra.
 */
package com.braterix.remote.airconditioner.baseactivity;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class BaseDeviceActivity extends BaseAppCompatActivity {

    private static boolean __prototype_z_enable_save_state = true;
    public static final String ARG_DEVICE_ID = "device_id";
    public static final String ARG_SCROLL = "scroll";

    protected String mDeviceId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // A restored id takes precedence. The intent extra is read only when mDeviceId is still
        // null after the restore.
        if (__prototype_z_enable_save_state) {
            if (savedInstanceState != null) {
                DeviceStateHelper.restoreDeviceId(this, savedInstanceState);
            }
        }
        super.onCreate(savedInstanceState);

        if (mDeviceId == null && getIntent() != null) {
            mDeviceId = getIntent().getStringExtra(ARG_DEVICE_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DeviceStateHelper.saveDeviceId(this, outState);
        super.onSaveInstanceState(outState);
    }

}

/*
 * Hosts the user-management screens for one device in a single container, swapping fragments by
 * replacement. onCreate registers a one-shot sync listener and then asks the device syncer for the
 * device's users. When sync completes, DeviceManagementFragment is shown with the intent extras.
 * From there startInviteFragment shows InviteUserFragment, and startShareFragment shows
 * ShareCodeFragment with the code. Both fragments cast getActivity() to this class to call these
 * methods.
 */
package com.braterix.remote.airconditioner.mainapp.usermanagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;
import com.braterix.remote.airconditioner.mainapp.core.DeviceSyncer;

public class UserManagementActivity extends BaseAppCompatActivity {

    String deviceId;

    /**
     * The "device_id" extra set here is read in onCreate, and the same extras become
     * DeviceManagementFragment's arguments.
     */
    public static void startActivity(Activity context, String deviceId) {
        Intent intent = new Intent(context, UserManagementActivity.class);
        intent.putExtra("device_id", deviceId);
        context.startActivity(intent);
    }

    public void startInviteFragment() {
        InviteUserFragment userFragment = new InviteUserFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_activity_container, userFragment, "INVITE_MANAGEMENT")
                .commit();

        setTitle(getString(R.string.UserManagement_InviteUserTitle));
    }

    /**
     * Passes the code under ARG_CODE, the key ShareCodeFragment reads. It reuses the
     * "INVITE_MANAGEMENT" tag of the invite screen it replaces.
     */
    public void startShareFragment(String code) {
        ShareCodeFragment userFragment = new ShareCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CODE, code);
        userFragment.setArguments(bundle);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_activity_container, userFragment, "INVITE_MANAGEMENT")
                .commit();

        setTitle(getString(R.string.UserManagement_InviteUserTitle));
    }

    void setTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(getString(R.string.DeviceSettings_UserManagementCellTitle));
        deviceId = (getIntent() != null) ? getIntent().getExtras().getString("device_id", "") : "";

        final Bundle args = (getIntent() != null)? getIntent().getExtras() : new Bundle();

        // Show the user list only once the device's users have been fetched
        AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().setSyncListener(new DeviceSyncer.SyncListener() {
            @Override
            public void onSyncComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A finishing activity skips the transaction. commitAllowingStateLoss lets
                        // the commit go ahead even when the sync ends after the state has been
                        // saved.
                        if (!isFinishing()) {
                            Fragment deviceManagementFragment = new DeviceManagementFragment();
                            deviceManagementFragment.setArguments(args);
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.settings_activity_container, deviceManagementFragment, "DEVICE_MANAGEMENT")
                                    .commitAllowingStateLoss();
                        }
                    }
                });
                // The listener is cleared after its first call, so later syncs do not rebuild the
                // list.
                AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().setSyncListener(null);
            }
        });
        AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().fetchDeviceUsers(deviceId, false);
    }

    /**
     * Bundle key shared by startShareFragment and ShareCodeFragment for the share code.
     */
    public static final String ARG_CODE = "code";
}

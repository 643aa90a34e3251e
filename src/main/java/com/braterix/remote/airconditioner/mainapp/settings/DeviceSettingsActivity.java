/*
 * Hosts the device settings fragment and, while resumed, polls device status through the shared
 * DeviceSyncer. onResume registers a sync listener and fetches at once. Each completed sync
 * refreshes the fragment on the UI thread and schedules the next fetch ten seconds later. onPause
 * cancels the pending fetch and clears the listener. A RESULT_OK from request code 1 is passed on
 * to the caller when the user presses back.
 */
package com.braterix.remote.airconditioner.mainapp.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;
import com.braterix.remote.airconditioner.mainapp.core.DeviceSyncer;

public class DeviceSettingsActivity extends BaseAppCompatActivity {

    Bundle mBundle;

    String mDeviceId = "";

    boolean update = false;

    private Handler updateLooper = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().fetchDeviceStatus(mDeviceId);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        DeviceSettingsFragment settingsFragment = new DeviceSettingsFragment();
        // Fragment arguments come from the intent extras, else from the bundle saved in
        // onSaveInstanceState, else an empty bundle; the device id is always read from the intent.
        mBundle = getIntent().getExtras();
        if (mBundle == null) {
            if (savedInstanceState != null) {

                mBundle = savedInstanceState.getBundle("bundle");
            } else {
                mBundle = new Bundle();
            }
        }

        mDeviceId = getIntent().getStringExtra("arg_id");

        settingsFragment.setArguments(mBundle);
        // This tag must match the lookup in onSyncComplete.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_activity_container,
            settingsFragment, "SETTINGS_ACTIVITY").commit();
        setTitle(getString(R.string.DeviceSettings_DeviceSettingsTitle));
        setV2ActionBarStyle("");
    }

    @Override
    public void onResume() {
        super.onResume();
        AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().setSyncListener(new DeviceSyncer.SyncListener() {
            @Override
            public void onSyncComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceSettingsFragment fragment = (DeviceSettingsFragment) getSupportFragmentManager().findFragmentByTag("SETTINGS_ACTIVITY");
                        fragment.refreshSettings();
                    }
                });
                // Removing first keeps at most one fetch pending, even if syncs complete back to
                // back.
                updateLooper.removeCallbacks(runnable);
                updateLooper.postDelayed(runnable, 10000);
            }
        });
        updateLooper.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateLooper.removeCallbacks(runnable);
        AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer()
            .setSyncListener((DeviceSyncer.SyncListener) null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("bundle", mBundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 with RESULT_OK sets the flag; any other result leaves it as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

            update = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Without an earlier successful result the activity finishes with no result set, which the
        // caller receives as RESULT_CANCELED.
        if (update) {
            setResult(Activity.RESULT_OK, getIntent());
        }
        finish();
    }

}

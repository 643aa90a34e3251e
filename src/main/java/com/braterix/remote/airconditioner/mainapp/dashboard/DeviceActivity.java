/*
 * Hosts the dashboard for one device, given by mDeviceId, by placing a DeviceFragment in the
 * layout and bridging it to the app's per-device data. Control changes from the fragment update
 * the device settings or modes, start the poller's transmit timer, and redraw the fragment. Poller
 * events come back through the EventCallback and UpdateListener methods. While the activity is
 * resumed, a Handler loop redraws the whole fragment every 2.5 seconds, and onPause undoes what
 * onResume sets up. Demo devices skip the device syncer, start an intro on first creation and sign
 * the user out when the screen finishes.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.UiEvent;
import com.braterix.remote.airconditioner.baseactivity.BaseDeviceActivity;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control2.ControlEvent;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.core.ApplianceController;
import com.braterix.remote.airconditioner.mainapp.core.Device;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.DashboardListener;
import com.braterix.remote.airconditioner.mainapp.dashboard.main.FeedbackController;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.logs.LogsActivity;
import com.braterix.remote.airconditioner.mainapp.newhistory.NewHistoryActivity;
import com.braterix.remote.airconditioner.mainapp.settings.DeviceSettingsActivity;
import com.braterix.remote.airconditioner.mainapp.settings2.SettingValue;
import com.braterix.remote.airconditioner.mainapp.timer.TimerListActivity;
import com.braterix.remote.airconditioner.mainapp.ui.InsightsActivity;

public class DeviceActivity extends BaseDeviceActivity implements DashboardListener, ApplianceController.EventCallback, ApplianceController.UpdateListener {

    public static final int REQUEST_CODE_DEMO_INTRO = 100;

    enum ConnectionState {
        OK,
        ERROR
    }

    interface Refreshable {
        void refresh();
    }

    /**
     * Starts as ERROR and becomes OK in onCreate only when a device id is present. In the ERROR
     * state no fragment or provider is created, so mFragment and mProvider stay null.
     */
    private ConnectionState mState = ConnectionState.ERROR;
    private DeviceFragment mFragment;

    private DashboardDataProvider mProvider;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.new_device_activity);
        hideActionBar();

        mState = mDeviceId == null ? ConnectionState.ERROR : ConnectionState.OK;

        if (mState == ConnectionState.OK) {
            Bundle bundle = new Bundle();
            // The fragment gets the device under the same "device_id" key that the intents below
            // use.
            bundle.putString("device_id", mDeviceId);


            // One provider serves every fragment update in this activity.
            mProvider = new DashboardDataProvider(mDeviceId);

            initFragment(bundle);

            // A dashboard recreated after a rotation does not show the intro again.
            if (savedInstanceState == null && DemoUtils.isDemoId(mDeviceId)) {
                DemoUtils.startDemo(this);
            }
            setTitle(AmbiApplication.getInstance().getAppDataManager().getController(mDeviceId).getHost());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only leaving the demo signs out; a rotation destroys the screen too, without finishing it.
        if (isFinishing() && DemoUtils.isDemoId(mDeviceId)) {
            AmbiApplication.getInstance().logout(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("ambidash", "ON RESUME FRAGMENT " + mDeviceId);

        // Marks this device as the app's current location key; onPause clears it again.
        AmbiApplication.getInstance().setLocationKey(mDeviceId);

        // Demo devices never start the device syncer, and onPause makes the same check before
        // stopping it.
        if (!DemoUtils.isDemoId(mDeviceId)) {
            AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().start();
        }
        // Registers this activity for poller events and updates. onPause unregisters both, so a
        // paused screen receives neither.
        AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).setEventCallback(this);
        AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).setUpdateListener(this);

        // Runs the first refresh at once; after that, the runnable reschedules itself.
        testLooper.post(runnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("ambidash", "ON PAUSE FRAGMENT " + mDeviceId);
        // Removing the pending run stops the loop, because each run does nothing more than repost
        // itself.
        testLooper.removeCallbacks(runnable);
        if (!DemoUtils.isDemoId(mDeviceId)) {
            AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().stopPolling();
        }
        AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).setEventCallback(null);
        AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).setUpdateListener(null);
        AmbiApplication.getInstance().clearLocationKey();
    }

    private void initFragment(Bundle bundle) {
        mFragment = new DeviceFragment();
        mFragment.setArguments(bundle);
        // replace drops any fragment already in the container, such as one the fragment manager
        // restored after a rotation, so mFragment is the fragment on screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.device_activity_root, mFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at the back key; the activity handles it only when
        // the fragment returns false.
        if (mFragment != null && mFragment.handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onControlChanged(ControlEvent event) {
        Log.e("ambiirdeploy", event.getKey() + " " + event.getValue());

        DeviceStatus2 deviceStatus = AmbiApplication.getInstance().getAppDataManager().getSettings(mDeviceId);

        // Keys are matched ignoring case. "mode" and "mode_feedback" store the mode, "mode_pref"
        // stores nothing here, and any other key stores its value.
        if (event.getKey().equalsIgnoreCase("mode")) {
            deviceStatus.setMode(event.getValue());
            AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).startTransmitTimer(new SettingValue(event.getKey()));

        } else if (event.getKey().equalsIgnoreCase("mode_pref")) {
            // This branch starts no timer; the value and this activity are passed to the poller's
            // changeModeWithDialog.
            AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).changeModeWithDialog(DeviceActivity.this, event.getValue());
        } else if (event.getKey().equalsIgnoreCase("mode_feedback")) {
            deviceStatus.setMode(event.getValue());
            AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).sendModeFeedback(DeviceActivity.this, event.getValue());
        } else if (!event.isSingleValue()) {

            // A multi-value control with key k and value v is stored as k → v, while a
            // single-value control below is stored as "toggle" → k.
            deviceStatus.setCurrentValue(event.getKey(), event.getValue());

            AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).startTransmitTimer(new SettingValue(event.getKey()));

        } else {
            // Single-value controls are stored under "toggle" with the control key as value
            deviceStatus.setCurrentValue("toggle", event.getKey());
            AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).startTransmitTimer(new SettingValue(event.getKey()));

        }
        // Redraws the controls at once rather than waiting for the next run of the refresh loop.
        mFragment.updateControls(mProvider);
    }

    @Override
    public void onControlModeChanged(ControlMode controlMode) {
        // The modes are marked changed before the new mode is set. The timer gets an empty key
        // because no single control key applies.
        AmbiApplication.getInstance().getAppDataManager().getModes(mDeviceId).markChanged();
        AmbiApplication.getInstance().getAppDataManager().getModes(mDeviceId).setMode(controlMode);

        AmbiApplication.getInstance().getAppDataManager().getPoller(mDeviceId).startTransmitTimer(new SettingValue(""));

        // This passes true, as onComfortFeedback does, while the refresh loop passes false.
        mFragment.updateDashboardState(mProvider, true);
    }

    @Override
    public void onControlChanged(UiEvent what) {
        // A changed appliance state refreshes the fragment at once instead of waiting up to 2.5 s
        // for the loop, which goes on from this run.
        testLooper.removeCallbacks(runnable);
        testLooper.post(runnable);
    }

    public void onWidgetChange(float value) {

    }

    public void onComfortFeedback(int value) {
        Log.e("ambidash", "feedback " + value);

        String uid = AmbiApplication.getInstance().getLoginManager().getUserId();

        ControlMode mode = AmbiApplication.getInstance().getAppDataManager().getModes(mDeviceId).getMode();

        FeedbackController.FeedbackCallback feedbackCallback = new FeedbackController.FeedbackCallback() {
            @Override
            public void onResult(boolean b) {

            }
        };

        // HUMIDEX submits the rating as it is. Any other mode is switched to COMFORT first when
        // needed, and needChange tells sendFeedback whether that switch happened; it is false when
        // the mode is already COMFORT.
        if (mode == ControlMode.HUMIDEX) {
            new FeedbackController().submitFeedback(this, value, uid, mDeviceId, feedbackCallback);
        } else {
            boolean needChange = false;
            if (mode != ControlMode.COMFORT) {
                AmbiApplication.getInstance().getAppDataManager().getModes(mDeviceId).setMode(ControlMode.COMFORT);
                needChange = true;
            }
            new FeedbackController().sendFeedback(this, value, uid, mDeviceId, feedbackCallback, needChange);
        }
        mFragment.updateDashboardState(mProvider, true);
    }

    @Override
    public void onRoomChanged(String newRoomId) {
        // Opens the dashboard for the new room and finishes this one. Because finish() makes
        // isFinishing() true in onDestroy, leaving a demo device this way also signs the user out.
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("device_id", newRoomId);
        startActivity(intent);
        finish();

    }

    @Override
    public void onHistoryStart() {
        Intent intent = new Intent(this, NewHistoryActivity.class);
        intent.putExtra("device_id", mDeviceId);
        startActivity(intent);
    }

    @Override
    public void onLogsStart() {
        Intent intent = new Intent(this, LogsActivity.class);
        intent.putExtra("device_id", mDeviceId);
        startActivity(intent);
    }

    @Override
    public void onInsightsStart() {
        Device remoteInfo = AmbiApplication.getInstance().getAppDataManager().getController(mDeviceId);
        // Insights are given the device's product name, region and host from the controller
        // record, not just the id.
        InsightsActivity.startActivity(this, mDeviceId, remoteInfo.getProductName(), remoteInfo.getRegion(), remoteInfo.getHost());

    }

    @Override
    public void onDeviceSettingsStart() {
        Device remoteInfo = AmbiApplication.getInstance().getAppDataManager().getController(mDeviceId);
        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        // This screen gets "arg_name" (the host) and "arg_id" instead of the "device_id" extra
        // that the other screens get.
        intent.putExtra("arg_name", remoteInfo.getHost());
        intent.putExtra("arg_id", mDeviceId);

        startActivity(intent);
    }

    @Override
    public void onTimerSettingsStart() {
        Intent intent = new Intent(this, TimerListActivity.class);
        intent.putExtra("device_id", mDeviceId);
        startActivity(intent);
    }

    /**
     * Created together with the activity on the main thread, so its runs execute there and may
     * touch the fragment's views.
     */
    private Handler testLooper = new Handler();
    // Refreshes the fragment every 2.5 seconds while the activity is resumed
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            Log.e("ambidash", "Updating Activity");

            // isAdded skips runs that come before the fragment's commit has been carried out or
            // after the fragment is detached.
            if (mFragment != null && mFragment.isAdded()) {
                Log.e("ambidash", "Updating Fragment");

                mFragment.updateControls(mProvider);
                mFragment.updateRoomList(mProvider);
                mFragment.updateStatusBar(mProvider);
                mFragment.onStatusCleared(mProvider);
                mFragment.updateDashboardState(mProvider, false);
                mFragment.updateNavigationButtons();
            }

            // Reposts itself even when the fragment is not ready. The loop keeps going until
            // onPause or onControlChanged removes it.
            testLooper.postDelayed(runnable, 2500);
        }
    };

    @Override
    public int onEventStart(String event) {
        // Runs directly on the caller's thread and returns -1 when there is no fragment.
        if (mFragment != null) {
            return mFragment.onEventStart(event);
        }
        return -1;
    }

    @Override
    public void onEventSuccess(final int result) {
        if (mFragment != null) {
            // Unlike onEventStart, success and error are moved to the main thread before they
            // reach the fragment.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFragment.onEventSuccess(result);
                }
            });
        }

    }

    @Override
    public void onEventError(final int result) {
        if (mFragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFragment.onEventError(result);
                }
            });
        }
    }

}

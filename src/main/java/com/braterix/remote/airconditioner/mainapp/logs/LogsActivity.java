/*
 * Shows the device logs for one device in a list under a title bar whose dropdown switches rooms.
 * While the activity is resumed it polls by asking the DeviceSyncer to sync the device. Each
 * completed sync reveals the list once synced, hands the provider's logs to DeviceLogsAdapter
 * through updateLogs and schedules the next sync. onPause stops the polling, and choosing a room
 * restarts the activity for that room.
 */
package com.braterix.remote.airconditioner.mainapp.logs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.baseactivity.BaseDeviceActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.DashboardDataProvider;
import com.braterix.remote.airconditioner.mainapp.dashboard.TitleViewHolder;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.DashboardState;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownAdapter;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownModel;
import com.braterix.remote.airconditioner.mainapp.core.DeviceSyncer;
import com.braterix.remote.airconditioner.mainapp.util.ThemeColors;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;

public class LogsActivity extends BaseDeviceActivity implements DropdownModel.OnRoomSelectedListener {

    @BindView(R.id.new_device_logs_dialog_list) RecyclerView mLogsList;
    @BindView(R.id.dropdown) RecyclerView mDropdown;
    @BindView(R.id.new_device_actionbar) ViewGroup mActionBar;
    @BindView(R.id.new_device_logs_progress_linearlayout) LinearLayout mProgressBar;
    private TitleViewHolder mTitle;
    DashboardDataProvider mProvider;

    private DeviceLogsAdapter mLogsAdapter;
    private DropdownAdapter mDropdownAdapter = new DropdownAdapter(this);
    private boolean mDropdownExpanded = false;
    /**
     * Log count last handed to the adapter. -1 means none yet, so the first non-empty list is
     * always applied.
     */
    int last_log_size = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logs_activity);
        ButterKnife.bind(this);

        setTitle(getString(R.string.CommonString_Deployments));

        hideActionBar();

        mLogsAdapter = new DeviceLogsAdapter(mDeviceId);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mLogsList.setLayoutManager(llm);
        mLogsList.setAdapter(mLogsAdapter);

        mProvider = new DashboardDataProvider(mDeviceId);
        // setTitle creates mTitle, which updateTitle uses, so it must run first.
        setTitle();
        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset so the first sync after resuming refreshes the list even if the log count is
        // unchanged.
        last_log_size = -1;
        // View work inside the listener is posted with runOnUiThread, so it runs on the main
        // thread whichever thread reports completion.
        AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().setSyncListener(new DeviceSyncer.SyncListener() {
            @Override
            public void onSyncComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLogsList.getVisibility() != View.VISIBLE && AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().isSynced()) {
                            mProgressBar.setVisibility(View.GONE);
                            mLogsList.setVisibility(View.VISIBLE);
                        }
                        updateLogs(mProvider);
                    }
                });
                // Drops a pending run before rescheduling, so only one sync stays queued. Nothing
                // else re-posts runnable, so polling lasts only while each sync reports
                // completion.
                updateLooper.removeCallbacks(runnable);
                // poll slowly once synced, quickly until then
                if (AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().isSynced()) {
                    updateLooper.postDelayed(runnable, 30000);
                } else {
                    updateLooper.postDelayed(runnable, 2500);
                }
            }
        });
        // Starts the first sync at once.
        updateLooper.post(runnable);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the cycle and unregisters this listener while paused.
        updateLooper.removeCallbacks(runnable);
        AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().setSyncListener(null);
    }

    /**
     * Created during construction on the main thread, so runnable runs there.
     */
    private Handler updateLooper = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Only starts a sync; rescheduling happens in onSyncComplete.
            AmbiApplication.getInstance().getAppDataManager().getDeviceSyncer().syncDevice(mDeviceId);
        }
    };

    /**
     * Refreshes the title text and the dropdown's room options from mProvider, and blanks the date
     * line.
     */
    public void updateTitle() {
        mTitle.setTitle(mProvider.getRoomName());
        mDropdownAdapter.setItems(mProvider.getRoomOptions());
        mTitle.setDate("");
    }

    private void setTitle() {
        mTitle = new TitleViewHolder(mActionBar);
        mTitle.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDropdownExpanded tracks the toggle. The dropdown starts invisible and collapsed
                // and is made visible before expanding.
                if (mDropdownExpanded) {
                    AmbiUtils.collapseView(mDropdown);
                } else {
                    mDropdown.setVisibility(View.VISIBLE);
                    AmbiUtils.expandView(mDropdown);
                }
                mDropdownExpanded = !mDropdownExpanded;
            }
        });

        mActionBar.setBackgroundColor(new ThemeColors(this).getPrimaryColor(false));

        mDropdown.setBackgroundColor(new ThemeColors(this).getSecondaryColor());
        mDropdown.setVisibility(View.INVISIBLE);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        AmbiUtils.collapseView(mDropdown);
        mDropdown.setLayoutManager(llm);
        mDropdown.setAdapter(mDropdownAdapter);
    }

    public void updateLogs(DashboardState state) {
        // Only a non-empty list whose size differs from the last one reaches the adapter. Going
        // from 20 to 20 logs is skipped and 20 to 21 is applied, so changes that keep the count
        // are not shown.
        if (state.getDeviceLogs().size() > 0 && last_log_size != state.getDeviceLogs().size()) {
            last_log_size = state.getDeviceLogs().size();
            mLogsAdapter.setLogs(state.getDeviceLogs());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRoomSelected(DropdownModel.Room room) {
        // Switches rooms by starting a new LogsActivity with the room id under "device_id" and
        // finishing this one.
        Intent showIntent = new Intent(this, LogsActivity.class);
        showIntent.putExtra("device_id", room.getRoomId());
        startActivity(showIntent);
        finish();
    }
}

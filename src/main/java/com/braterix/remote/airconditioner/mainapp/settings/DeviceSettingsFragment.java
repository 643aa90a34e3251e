package com.braterix.remote.airconditioner.mainapp.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.api.ApiClient;
import com.braterix.remote.airconditioner.baseactivity.BaseFragment;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.core.Device;
import com.braterix.remote.airconditioner.mainapp.geolocation.GeolocationActivity;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.sensorcompensation.SensorCompensationActivity;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.ui.OnlySeekableSeekBar;
import com.braterix.remote.airconditioner.mainapp.usermanagement.UserManagementActivity;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceSettings;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings of one unit, hosted by DeviceSettingsActivity, which passes "arg_id" (device id) and
 * "arg_name" (room name). Rows open the setup flows (location, Wi-Fi, AC remote), the wallpaper,
 * sensor compensation, user and smart event screens, and a seek bar sets the LED brightness.
 */
public class DeviceSettingsFragment extends BaseFragment {
    // Row indices in rows, in display order.
    static final int ROW_LOCATION = 0;
    static final int ROW_WIFI = 1;
    static final int ROW_REMOTE = 2;
    static final int ROW_WALLPAPER = 3;
    static final int ROW_SENSOR_COMPENSATION = 4;
    static final int ROW_USER_MANAGEMENT = 5;
    static final int ROW_SMART_EVENTS = 6;
    static final int ROW_LED_BRIGHTNESS = 7;

    // Setup flow types of ConfigActivity.
    private static final int SETUP_LOCATION = 0;
    private static final int SETUP_REMOTE = 3;
    private static final int SETUP_WIFI = 4;

    private static final int TYPE_ROW = 0;
    private static final int TYPE_SEEKBAR = 2;

    private final List<SettingsRowData> rows = new ArrayList<>();
    private final List<Integer> hiddenPositions = new ArrayList<>();
    private DeviceSettingsAdapter adapter;

    private String deviceId = "";
    private String deviceName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_settings_fragment, container, false);
        if (getArguments() != null) {
            deviceId = getArguments().getString("arg_id", "");
            deviceName = getArguments().getString("arg_name", "");
        }

        rows.clear();
        addRow(ROW_LOCATION, R.string.DeviceSettings_DeviceLocationCellTitle, TYPE_ROW);
        addRow(ROW_WIFI, R.string.DeviceSettings_WifiSettingsCellTitle, TYPE_ROW);
        addRow(ROW_REMOTE, R.string.DeviceSettings_AcRemoteCellTitle, TYPE_ROW);
        addRow(ROW_WALLPAPER, R.string.DeviceSettings_ChangeWallpaperCellTitle, TYPE_ROW);
        addRow(ROW_SENSOR_COMPENSATION, R.string.DeviceSettings_SensorCompensationCellTitle, TYPE_ROW);
        addRow(ROW_USER_MANAGEMENT, R.string.DeviceSettings_UserManagementCellTitle, TYPE_ROW);
        addRow(ROW_SMART_EVENTS, R.string.Geolocation_GeolocationTitle, TYPE_ROW);
        addRow(ROW_LED_BRIGHTNESS, R.string.DeviceSettings_LEDBrightnessCellTitle, TYPE_SEEKBAR);
        updateHiddenPositions();

        ListView listView = (ListView) view.findViewById(R.id.main_list);
        View headerView = inflater.inflate(R.layout.overview_header, listView, false);
        ((TextView) headerView.findViewById(R.id.header_textview)).setText(
                deviceName.isEmpty() ? getString(R.string.DeviceSettings_DeviceSettingsTitle) : deviceName);
        listView.addHeaderView(headerView, null, false);

        adapter = new DeviceSettingsAdapter(getActivity(), this, rows, hiddenPositions);
        listView.setAdapter(adapter);
        return view;
    }

    private void addRow(int index, int titleRes, int type) {
        // Seek bar rows take no clicks and show no arrow.
        boolean navigable = type != TYPE_SEEKBAR;
        rows.add(new SettingsRowData(getString(titleRes), R.drawable.img_empty, type, index, navigable, navigable, true));
    }

    /**
     * Only admins manage users and the unit's network, place and remote. The brightness row waits
     * for the unit's settings, which the dashboard's polling loads.
     */
    private void updateHiddenPositions() {
        hiddenPositions.clear();
        Device device = AmbiApplication.getInstance().getAppDataManager().getController(deviceId);
        boolean admin = device.isAdmin();
        if (!admin) {
            hiddenPositions.add(ROW_LOCATION);
            hiddenPositions.add(ROW_WIFI);
            hiddenPositions.add(ROW_REMOTE);
            hiddenPositions.add(ROW_USER_MANAGEMENT);
        }
        if (device.getSettings() == null) {
            hiddenPositions.add(ROW_LED_BRIGHTNESS);
        }
    }

    /** Called after each device status sync: the role and settings may have arrived. */
    public void refreshSettings() {
        if (adapter == null) {
            return;
        }
        updateHiddenPositions();
        adapter.notifyDataSetChanged();
    }

    /** dataPos is the row's index in rows, not its visible position. */
    public void onItemClick(int dataPos) {
        Bundle args = new Bundle();
        args.putString("arg_id", deviceId);
        args.putString("arg_name", deviceName);
        switch (dataPos) {
            case ROW_LOCATION:
                ConfigActivity.start(getActivity(), SETUP_LOCATION, args);
                break;
            case ROW_WIFI:
                ConfigActivity.start(getActivity(), SETUP_WIFI, args);
                break;
            case ROW_REMOTE:
                ConfigActivity.start(getActivity(), SETUP_REMOTE, args);
                break;
            case ROW_WALLPAPER:
                // Request code 1 lets DeviceSettingsActivity note that the wallpaper changed.
                getActivity().startActivityForResult(BackgroundPickerActivity.createActivity(getActivity(), deviceId), 1);
                break;
            case ROW_SENSOR_COMPENSATION:
                SensorCompensationActivity.startActivity(getActivity(), deviceId);
                break;
            case ROW_USER_MANAGEMENT:
                UserManagementActivity.startActivity(getActivity(), deviceId);
                break;
            case ROW_SMART_EVENTS:
                // Smart events belong to the unit's location: the device item holds its id in
                // model and its name in roomName (Constants fills them so).
                Constants devices = AmbiApplication.getInstance().getDeviceManager();
                DeviceItem item = devices.getDevice(devices.getDevicePosition(deviceId));
                Intent intent = new Intent(getActivity(), GeolocationActivity.class);
                intent.putExtra(GeolocationActivity.ARG_LOCATION_ID, item.model);
                intent.putExtra(GeolocationActivity.ARG_LOCATION_NAME, item.getRoomName());
                startActivity(intent);
                break;
        }
    }

    /**
     * The LED brightness bar runs 0..100 over the unit's brightness range and is sent when the
     * finger lifts.
     */
    public void setupSeekBar(OnlySeekableSeekBar seekBar, int dataPos) {
        final DeviceSettings settings = AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getSettings();
        if (dataPos != ROW_LED_BRIGHTNESS || settings == null) {
            return;
        }
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(100);
        seekBar.setProgress(Math.round(settings.getLED() * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                final int brightness = settings.convertLED_brightness(bar.getProgress() / 100f);
                ApiClient.getService().setLedBrightness(deviceId, brightness).enqueue(new Callback<DeviceSettings>() {
                    @Override
                    public void onResponse(Call<DeviceSettings> call, Response<DeviceSettings> response) {
                        if (response.isSuccessful()) {
                            settings.setLed_brightness(brightness);
                        } else {
                            resetBrightnessBar();
                        }
                    }

                    @Override
                    public void onFailure(Call<DeviceSettings> call, Throwable t) {
                        resetBrightnessBar();
                    }
                });
            }
        });
    }

    /** Puts the bar back to the stored brightness after a failed update. */
    private void resetBrightnessBar() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}

/*
 * Supplies the dashboard for one device by reading that device's controller, modes, settings and
 * preferences from the application's data manager, and turns them into dropdown control items.
 * getPrimaryControls builds one control per option key of the current status mode, sorts them by
 * key, then puts a mode control at the head. getSecondaryControls adds a mode-preference control,
 * but only for modes in AppConfig.comfortMetrics. The lazily filled modeOptions table limits which
 * operating modes addModeControls offers, so initModeOptions must run before any call to
 * addModeControls.
 */
package com.braterix.remote.airconditioner.mainapp.dashboard;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.AwayMode;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.mainapp.core.ClimateSettings;
import com.braterix.remote.airconditioner.mainapp.core.ModePreferences;
import com.braterix.remote.airconditioner.mainapp.dashboard.callbacks.DashboardState;
import com.braterix.remote.airconditioner.mainapp.dashboard.controls.ControlFormatter;
import com.braterix.remote.airconditioner.mainapp.dashboard.dropwdown.DropdownModel;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DashboardDataProvider implements DashboardState {
    /**
     * Device id passed to every data-manager lookup in this class.
     */
    String deviceId;

    /**
     * Maps a lowercased mode label to the operating modes allowed under it; it stays empty until
     * initModeOptions fills it.
     */
    Map<String, List<String>> modeOptions = new HashMap<>();

    public DashboardDataProvider(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public List<DropdownModel.Room> getRoomOptions() {
        // Builds one entry per device, in the device manager's order, so two devices in the same
        // room give two entries.
        List<DropdownModel.Room> roomList = new ArrayList<>();
        for (DeviceItem item : AmbiApplication.getInstance().getDeviceManager().getDevices()) {
            // A device not at start gets an entry from its room name with the flag true; otherwise
            // the entry is built from the device name and address.
            if (!item.isAtStart()) {
                roomList.add(new DropdownModel.Room(item.getRoomName(), true));
            } else {
                roomList.add(new DropdownModel.Room(item.getName(), item.address));
            }
        }
        return roomList;
    }

    @Override
    public List<DeviceLog> getDeviceLogs() {
        // The logs come from the controller's schedule, not from the status settings.
        return AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getSchedule().getLogs();
    }

    @Override
    public String getRoomName() {
        // The room name shown is the controller's host value.
        return AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getHost();
    }

    /**
     * The status bar shows these two as the sensor's temperature and humidity
     * (StatusViewHolder.updateSensorValues), so they hand on the unit's readings.
     */
    @Override
    public double getTargetTemperature() {
        return AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getTemperature();
    }

    @Override
    public double getCurrentTemperature() {
        return AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getHumidity();
    }

    @Override
    public int getSelectedModeIndex() {
        // The selected dropdown index is the comfort step of the device's modes.
        return AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getComfortStep();
    }

    /**
     * Fills the table once; the isEmpty guard makes later calls do nothing. Comfort and
     * temperature allow all five modes, the two upper away limits allow auto, cool and dry, and
     * the lower temperature limit allows auto and heat. Away keys are lowercased so that they
     * match the lowercased lookup in addModeControls.
     */
    private void initModeOptions() {
        if (modeOptions.isEmpty()) {
            modeOptions.put(ControlMode.COMFORT.toString(),
                    Arrays.asList("auto", "cool", "heat", "dry", "fan"));
            modeOptions.put(ControlMode.TEMPERATURE.toString(),
                    Arrays.asList("auto", "cool", "heat", "dry", "fan"));
            modeOptions.put(ClimateSettings.formatAwayMode(AwayMode.HUMIDITY_UPPER).toLowerCase(),
                    Arrays.asList("auto", "cool", "dry"));
            modeOptions.put(ClimateSettings.formatAwayMode(AwayMode.TEMPERATURE_UPPER).toLowerCase(),
                    Arrays.asList("auto", "cool", "dry"));
            modeOptions.put(ClimateSettings.formatAwayMode(AwayMode.TEMPERATURE_LOWER).toLowerCase(),
                    Arrays.asList("auto", "heat"));
        }
    }

    @Override
    public List<ControlFormatter.ControlItem> getPrimaryControls() {
        List<ControlFormatter.ControlItem> controls = new ArrayList<>();

        // Holds this instance's lock while it reads the mode and status and builds the list.
        synchronized (this) {
            ControlMode mode = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getMode();
            DeviceStatus2 status = AmbiApplication.getInstance().getAppDataManager().getSettings(deviceId);


            // When the status has not loaded yet or the mode is OFF, the method returns an empty
            // list.
            if (!status.isLoaded() || mode == ControlMode.OFF) {
                /*
                 * No status available or the device is off: no controls.
                 */
            } else {
                ControlFormatter.ControlItem item;
                // Each option key of the current status mode becomes one control, except
                // "temperature", which is skipped whatever its case.
                Set<String> statusModeOptions = status.getModeOptions(status.getCurrentMode()).keySet();

                for (String key : statusModeOptions) {
                    if (key.equalsIgnoreCase("temperature"))
                        continue;

                    // Inside this branch the mode is not OFF, so each item takes
                    // status.getValue(key) as its selection and is enabled.
                    item = new ControlFormatter.ControlItem(
                            /**
                             * Header string
                             */
                            key,
                            /**
                             * Key
                             */
                            key,
                            /**
                             * Selected value
                             */
                            mode == ControlMode.OFF ? "" : status.getValue(key),
                            /**
                             * Options
                             */
                            status.getOptions(key),
                            /**
                             * enabledFlag
                             */
                            mode != ControlMode.OFF,
                            /**
                             * icon button
                             */
                            -1);
                    controls.add(item);
                }

                /**
                 * Sort alphabetically by the key.
                 */
                Collections.sort(controls, new Comparator<ControlFormatter.ControlItem>() {
                    @Override
                    public int compare(ControlFormatter.ControlItem lhs, ControlFormatter.ControlItem rhs) {
                        // String.compareTo is case-sensitive, so "Swing" sorts before "fan".
                        // Sorting happens before the mode control is inserted, so the mode control
                        // stays first.
                        return lhs.key.compareTo(rhs.key);
                    }
                });

                if (mode == ControlMode.OFF) {

                } else if (!AppConfig.comfortMetrics.contains(mode)) {
                    // Modes outside comfortMetrics get a plain mode selector at index 0 that
                    // offers every mode of the status, with the current one selected.
                    controls.add(0, new ControlFormatter.ControlItem(
                            /**
                             * Header string
                             */
                            AmbiApplication.getInstance().getResources().getString(R.string.CommonString_Modes),
                            /**
                             * Key
                             */
                            "mode",
                            /**
                             * Selected value
                             */
                            status.getCurrentMode(),
                            /**
                             * Options
                             */
                            status.getModes(),
                            /**
                             * enabledFlag
                             */
                            true,
                            /**
                             * icon button
                             */
                            -1)
                    );

                    /**
                     * Set all selected flags to true.
                     */
                    for (int i = 0; i < status.getModes().size(); i++) {
                        // Marks every mode as allowed. Index i follows the order of
                        // status.getModes(), and the flags array must be at least that long.
                        controls.get(0).selectedFlags[i] = true;
                    }
                } else if (mode == ControlMode.COMFORT) {
                    // Comfort mode shows the mode-feedback control with action resource 0 instead.
                    // The table is filled first because addModeControls reads it. Other
                    // comfortMetrics modes get no mode control here.
                    initModeOptions();
                    addModeControls(controls,
                            mode,
                            AmbiApplication.getInstance().getResources().getString(R.string.ACSettings_ModeFeedbackTitle),
                            "mode_feedback",
                            0);
                }
            }
        }
        return controls;
    }

    @Override
    public List<ControlFormatter.ControlItem> getSecondaryControls() {
        // addModeControls needs this table filled.
        initModeOptions();
        // Stays empty when the mode is not a comfort metric.
        List<ControlFormatter.ControlItem> controls = new ArrayList<>();
        ControlMode mode = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getMode();

        /* Return NO secondary control items if not in a Comfort mode.*/
        if (!AppConfig.comfortMetrics.contains(mode)) return controls;

        // The list is empty here, so the preference control becomes its only item.
        addModeControls(controls, mode, AmbiApplication.getInstance().getResources().getString(R.string.CommonString_Modes), "mode_pref", -1);
        return controls;
    }

    /**
     * Puts one mode control at index 0 of controls. It offers only the status's modes that
     * modeOptions allows for the mode's label, and each option's flag comes from the device's
     * ModePreferences.
     */
    private void addModeControls(List<ControlFormatter.ControlItem> controls, ControlMode mode, String name, String key, int actionButtonResId) {
        DeviceStatus2 status = AmbiApplication.getInstance().getAppDataManager().getSettings(deviceId);
        ModePreferences modePrefs = AmbiApplication.getInstance().getAppDataManager().getPreferences(deviceId);
        String currentMode = status.getCurrentMode();

        // Away mode is looked up by its type label; every other mode uses its capitalized name.
        // Both are lowercased before the table lookup.
        String modeType = mode == ControlMode.AWAY ?
                AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getTypeLabel() :
                AmbiUtils.capitalize(mode.toString());
        // The away limit type is passed through to isModeAllowed.
        AwayMode awayMode = AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).getTemperatureType();

        /*
         * Only display modes allowed in the currently configured modes.
         */
        List<String> allModes = new ArrayList<>(status.getModes());
        // Removing shifts later items left, so i-- checks the same index again. With [auto, cool,
        // heat, fan] and allowed [auto, cool, dry], heat is removed at index 2, fan moves into
        // index 2 and is checked next and removed, leaving [auto, cool]. A label with no table
        // entry removes every option.
        for (int i = 0; i < allModes.size(); i++) {
            //If its not currently an available options(modeType), then remove.
            if (modeOptions.get(modeType.toLowerCase()) == null || !modeOptions.get(modeType.toLowerCase()).contains(allModes.get(i))) {
                allModes.remove(i);
                i--;
            }
        }

        // Inserting at index 0 makes controls.get(0) below refer to this item.
        controls.add(0,
                new ControlFormatter.ControlItem(
                        /**
                         * Header string
                         */
                        name,
                        /**
                         * Key
                         */
                        key,
                        /**
                         * Selected value
                         */
                        currentMode,
                        /**
                         * Options
                         */
                        allModes,
                        /**
                         * enabledFlag
                         */
                        true,
                        /**
                         * icon button
                         */
                        actionButtonResId));

        // Flags follow the order of the filtered list. Each option is judged together with the
        // whole filtered list.
        int i = 0;
        for (String option : allModes) {
            boolean itemChecked = modePrefs.isModeAllowed(modeType, option, mode, awayMode, allModes);
            controls.get(0).selectedFlags[i] = itemChecked;
            i++;
        }
    }
}

/*
 * Drives a two-page setup step that lets the user rename a device and pick its location from a
 * single-choice list, then sends the change to the device. The hosting ConfigActivity must call
 * setup first, because it supplies the resources, the activity and the LocationSetupController
 * that most methods rely on. fillMainView builds the list and its adapter. isPageValid checks the
 * name and chosen location before page 0 can be left. getPageBundle packs the choice into a Bundle
 * and hands it to submitLocation, which either fetches a time zone or updates the device directly,
 * depending on what findRoomName returns.
 */
package com.braterix.remote.airconditioner.mainapp.setup.pages;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.setup.LocationListAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.LocationSetupController;
import com.braterix.remote.airconditioner.mainapp.tutorial.TutorialHelper;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LocationSetupPage implements ConfigActivity.PageController {
    static int firstPageIndex = 1;
    static int pageCount = 0;
    /**
     * Built in setup with this page's device id and null until then, so every method that uses it
     * depends on setup having run.
     */
    LocationSetupController locationHelper;
    String deviceId = "";
    Resources resources = null;
    ConfigActivity activity = null;
    LocationListAdapter choiceAdapter;
    /**
     * Backs choiceAdapter, so an adapter position indexes straight into this list; getPageBundle
     * relies on that when it reads the selected id.
     */
    ArrayList<String> locationIds;
    ArrayList<String> locationNames;
    String roomName = "";
    AmbiApplication app;

    /**
     * Stores only the arguments and the application singleton; anything that needs resources or
     * the activity waits for setup.
     */
    public LocationSetupPage(String roomName, String deviceId) {
        this.roomName = roomName;
        this.deviceId = deviceId;

        app = AmbiApplication.getInstance();
    }

    @Override
    public int getHelpLayoutResId(int page) {
        return 0;
    }

    @Override
    public String getHelpTitle(int page) {
        return "";
    }

    @Override
    public String getPositiveText(int page) {
        // Page 1 shows no positive button; every other page offers Done.
        if (page == 1) {
            return "";
        }

        return resources.getString(R.string.CommonString_Done);
    }

    @Override
    public String getWebUrl() {
        return deviceId;
    }

    @Override
    public String getNegativeText(int page) {
        return resources.getString(R.string.CommonString_Cancel);
    }

    @Override
    public String getNeutralText(int page) {
        return "";
    }

    @Override
    public void fillMainView(View page, final SetupStepCallback next, Bundle prevBundle, int pageID) {

        // Page -1 gets a list with nothing selected, and page 0 also runs the controller's
        // location step; other page ids leave the view, choiceAdapter and roomNameEdit untouched.
        if ((pageID == -1) || (pageID == 0)) {
            FakeListView list = (FakeListView) page.findViewById(R.id.config_location_list);

            locationIds = new ArrayList<String>();
            locationNames = new ArrayList<String>();
            choiceAdapter = new LocationListAdapter(page.getContext(), locationIds, list, R.layout.config_multiple_choice_item, LocationListAdapter.ChoiceMode.SINGLE_CHOICE);
            choiceAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The step can go forward only while a row is selected, since
                    // getSelectedPosition reports -1 for no selection.
                    next.isReady(choiceAdapter.getSelectedPosition() != -1);
                }
            });

            // Stays -1 on page -1, so selectPosition below leaves no row selected.
            int selectedId = -1;

            // Page 0 holds the room name field and the location list
            if (pageID == 0) {
                app.logIntercomEvent("AN_SETUP_LOCATION");

                boolean urlShown = (new TutorialHelper(activity)).showLocationPermissionTutorial(false, false, false);

                roomNameEdit = (EditText) page.findViewById(R.id.config_location_rename_edit);
                // Gets the adapter and the id list together with the negated tutorial flag, and
                // returns the position to preselect.
                selectedId = locationHelper.initLocationStep(page, next, prevBundle, roomNameEdit, locationIds, choiceAdapter, roomName, !urlShown);
            }

            list.setAdapter(choiceAdapter);
            // Selection is applied only after the adapter is attached to the list.
            choiceAdapter.selectPosition(selectedId);
        }
    }

    @Override
    public void fillAdditionalView(View content, int pageID) {
    }

    @Override
    public boolean canCancel(int page) {
        // Logs a cancel event each time it is asked and never blocks cancelling.
        app.logIntercomEvent("AN_SETUP_CANCEL");

        return true;
    }

    @Override
    public boolean canGoBack(int page) {
        // Back is disabled only on page 1, the end page.
        return (page != 1);
    }

    @Override
    public int getBackTargetPage(int page) {
        return -1;
    }

    @Override
    public int getPageCount() {
        return 2;
    }

    @Override
    public int getStartPage() {
        return -13;
    }

    @Override
    public boolean isPageValid(int page) {
        // Only page 0 is checked, and the three conditions are tried in order so only the first
        // failure shows a dialog; for example, an empty name with no location reports just the
        // missing name.
        if (page == 0) {
            if (!locationHelper.isNameEntered()) {
                activity
                        .display(AppDialog
                                .newMessageDialog(
                                        (activity.getResources()
                                                .getString(R.string.LocationSetup_LocationSetupEnterRoomName)),
                                        (activity.getResources()
                                                .getString(R.string.LocationSetup_NoRoomNameErrorMessage)),
                                        (activity.getResources()
                                                .getString(R.string.CommonString_OK))));
                return false;
            }
            else if (!locationHelper.isLocationSelected()) {
                activity
                        .display(AppDialog
                                .newMessageDialog(
                                        (activity.getResources()
                                                .getString(R.string.LocationSetup_LocationSetupChooseLocation)),
                                        (activity.getResources()
                                                .getString(R.string.LocationSetup_NoLocationErrorMessage)),
                                        (activity.getResources()
                                                .getString(R.string.CommonString_OK))));
                return false;
            }
            else if (locationHelper.hasPendingChanges()) {
                activity
                        .display(AppDialog
                                .newMessageDialog(
                                        (activity.getResources()
                                                .getString(R.string.LocationSetup_LocationSetupEnterRoomName)),
                                        (activity.getResources()
                                                .getString(R.string.LocationSetup_RoomNameUnavailableErrorMessage)),
                                        (activity.getResources()
                                                .getString(R.string.CommonString_OK))));
                return false;
            }
            else {
                return true;
            }
        }
        return true;
    }

    @Override
    public void setup(Resources resources, ConfigActivity activity) {
        // Must run before any method that touches resources, activity or locationHelper, since the
        // constructor leaves them unset.
        this.activity = activity;
        this.resources = resources;

        locationHelper = new LocationSetupController(app, resources, activity, this.deviceId);
    }


    @Override
    public void onHelpHidden(int page) {
    }

    @Override
    public int getAdditionalLayoutResId(int pageID) {
        return 0;
    }

    @Override
    public int getMainLayoutResId(int pageID) {
        // Any page id other than 0 or 1, such as -1, uses the device layout.
        int id = R.layout.config_location_device;

        switch (pageID) {
            case 0:
                id = R.layout.config_location_rename;
                break;
            case 1:
                id = R.layout.config_location_end;
                break;
        }
        return id;
    }

    @Override
    public String getPageTitle(int pageID) {
        return resources.getString(R.string.DeviceSettings_ChangeLocationTitle);

    }

    @Override
    public Bundle getPageBundle(int page) {
        // Stays empty for negative pages, for pages above 0, and when nothing is selected on page
        // 0.
        Bundle bundle = new Bundle();

        if (page >= 0) {
            if (page == 0) {
                // Reads choiceAdapter and roomNameEdit, so fillMainView must already have filled
                // page 0.
                if (choiceAdapter.getSelectedPosition() != -1) {
                    bundle.putString("arg_location_id", locationIds.get(choiceAdapter.getSelectedPosition()));
                    bundle.putInt("arg_location_idx", choiceAdapter.getSelectedPosition());
                    // Trimmed, so leading and trailing spaces never reach the device update.
                    bundle.putString("arg_device_name", roomNameEdit.getText().toString().trim());

                    // Building the bundle for page 0 also submits the location, so each call made
                    // while a row is selected sends another update.
                    submitLocation(bundle);
                }
            }
            Log.e("ambilog", bundle.toString());
            Log.e("ambilog", locationNames.toString());
        }
        return bundle;
    }

    void submitLocation(Bundle prevBundle) {
        Log.e("ambilog", prevBundle.toString());
        // The id and the device name both default to an empty string when missing from the bundle.
        String locationId = prevBundle.getString("arg_location_id", "");
        String locationName = findRoomName(locationId, app);
        // The AppConfig coordinates are used only when the activity has no location of its own.
        double latitude = AppConfig.latitude;
        double longitude = AppConfig.longitude;

        if (activity.getLocation() != null) {
            latitude = activity.getLocation().latitude;
            longitude = activity.getLocation().longitude;
        }
        Log.e("ambilog", "New location - lat:" + Double.toString(latitude) + " long:" + Double.toString(longitude));

        // A null, empty or default name from findRoomName sends the coordinates to fetchTimeZone;
        // otherwise the name found is passed straight to updateDevice with the same trailing
        // flags.
        if (locationName == null || locationName.isEmpty() || locationName.equals(Constants.DEFAULT_LOCATION_NAME)) {
            locationHelper.fetchTimeZone(new LatLng(latitude, longitude),
                    locationId,
                    deviceId,
                    prevBundle.getString("arg_device_name", ""),
                    false, 0, false, true, false);
        } else {
            locationHelper.updateDevice(deviceId,
                    locationName,
                    prevBundle.getString("arg_device_name", ""),
                    locationId,
                    false, 0, false, true, false);
        }
    }

    /**
     * Scans every device and returns the model of the last one whose room name equals roomID; with
     * no match, or no devices, it returns an empty string.
     */
    public static String findRoomName(String roomID, AmbiApplication app) {
        String ret = "";
        List<DeviceItem> items = app.getDeviceManager().getDevices();

        for (DeviceItem item : items) {
            // Devices whose address equals Constants.INVALID_ADDRESS are skipped.
            if (item.getAddress() != Constants.INVALID_ADDRESS) {
                if (item.getRoomName().compareTo(roomID) == 0) {
                    // No break, so a later match overwrites an earlier one.
                    ret = item.model;
                }
            }
        }

        return ret;
    }

    @Override
    public String getContentText(int page) {
        String text = "";
        // Page 1 has no instruction text; all other pages show the location setup instruction.
        if (page == 1) {
            return text;
        }
        text = resources.getString(R.string.LocationSetup_LocationSetupInstruction);

        return text;
    }

    @Override
    public void onLocationResult() {
        // Reuses the list and adapter built in fillMainView, so page -1 or 0 must have been filled
        // first.
        locationHelper.promptNewLocation(locationIds, choiceAdapter);
    }

    /**
     * Assigned only when page 0 is filled, and read by getPageBundle.
     */
    EditText roomNameEdit;

    @Override
    public void submitBundle(Bundle bundle) {

    }

    @Override
    public void release() {

    }

    @Override
    public int getPageAfterButton(int page, ButtonType type) {
        // Returns the same value for every page and button.
        return -10;
    }

    @Override
    public HelpButton[] getHelpButtons(int page) {
        return null;
    }

    @Override
    public HelpContent getHelpContent(int page) {
        return null;
    }
}

package com.braterix.remote.airconditioner.mainapp.setup.pairing;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.setup.LocationListAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.ui.LocationPickerActivity;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.DeviceUpdateRequest;
import com.braterix.remote.airconditioner.request.LocationCreateRequest;
import com.braterix.remote.airconditioner.request.LocationDeviceRequest;
import com.braterix.remote.airconditioner.request.TimezoneRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the location step of device setup. It fills and watches the location list and the name
 * field, then runs the server chain fetchTimeZone, createLocation, updateDevice, createDevice.
 * Each step starts the next with retries set to 0, so only the first call gets silent retries.
 */
public class LocationSetupController {

    LocationListAdapter locationAdapter;
    EditText nameInput;

    String deviceId = "";
    ConfigActivity configActivity;
    AmbiApplication application;
    Resources resources;

    /**
     * deviceId must not be null. hasPendingChanges calls isEmpty on it, and an empty id means
     * there is no stored device to compare against.
     */
    public LocationSetupController(AmbiApplication application, Resources resources, ConfigActivity configActivity, String deviceId) {
        this.resources = resources;
        this.configActivity = configActivity;
        this.application = application;
        this.deviceId = deviceId;
    }

    /**
     * Adds a user-typed location name to items and selects it. A name already in the adapter is
     * refused with an error dialog.
     */
    public void promptNewLocation(final ArrayList<String> items, final LocationListAdapter adapter) {

        final AppDialog dialog = AppDialog.newTwoButtonDialog(
                resources.getString(R.string.LocationSetup_NewLocationDialog_Title),
                resources.getString(R.string.LocationSetup_NewLocationDialog_Message),
                resources.getString(R.string.CommonString_Done),
                resources.getString(R.string.CommonString_Cancel));

        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction res, int index, String s1, String s2) {

                // Clears the listener before acting. The anonymous listener holds items, adapter
                // and this controller, so the dialog keeps no reference to them once it has
                // answered.
                dialog.setListener(null);

                if (res == AppDialog.DialogListener.ButtonAction.CONFIRM) {

                    for (int i = 0; i < adapter.getDataCount(); i++) {

                        // The match is exact and case-sensitive, so "Kitchen" and "kitchen" can
                        // both be added. An empty name is not refused here.
                        if (s1.equals(adapter.getItemText(i))) {
                            // Found an item with the same name
                            final AppDialog errorDialog = AppDialog.newMessageDialog(
                                    resources.getString(R.string.LocationSetup_NewLocationDialog_Title),
                                    resources.getString(R.string.LocationSetup_LocationNameUnavailableErrorMessage),
                                    resources.getString(R.string.CommonString_OK));

                            errorDialog.setListener(new AppDialog.DialogListener() {
                                @Override
                                public void onResult(ButtonAction res, int index, String s1, String s2) {
                                    errorDialog.setListener(null);
                                }
                            });

                            configActivity.displayNow(errorDialog);
                            return;
                        }
                    }

                    // The new name is appended last, so items.size() - 1 is its index when it is
                    // selected.
                    items.add(s1);
                    adapter.notifyDataSetChanged();
                    adapter.selectPosition(items.size() - 1);
                }
            }
        });

        configActivity.displayNow(dialog);
    }

    /**
     * Returns the list index to preselect, or -1 for none. The starting value comes from extras,
     * and prefillName must be non-null because compareToIgnoreCase is called with it.
     */
    public int initLocationStep(final View view, SetupStepCallback setupCallback, Bundle extras, EditText nameInput, final ArrayList<String> items, LocationListAdapter adapter, String prefillName, boolean existingDevice) {

        int locationMode = LocationUtils.getLocationMode(configActivity);

        // The dialog only informs the user. The step carries on below without waiting for it.
        if (existingDevice && (locationMode == 0 || locationMode == 2)) {
            configActivity.display(
                    AppDialog.newMessageDialog(
                            resources.getString(R.string.LocationSetup_TurnGPSOn_Title),
                            resources.getString(R.string.LocationSetup_TurnGPSOn_Message),
                            resources.getString(R.string.CommonString_OK)));
        }

        int idx = extras.getInt("arg_location_idx", -1);
        DeviceItem item;
        for (int i = 0; i < application.getDeviceManager().getDevices().size(); i++) {
            item = application.getDeviceManager().getDevices().get(i);

            // Items not at their start contribute room names. Items at their start are only
            // checked against prefillName.
            if (!item.isAtStart()) {
                // Collect each known room name once, skipping items without a set model
                if (items.indexOf(item.getRoomName()) == -1 && item.getModel()!= null && !item.getModel().equals(Constants.UNSET_MODEL)) {
                    items.add(item.getRoomName());
                }
            } else {
                // Points idx at the room name collected last so far. The result depends on item
                // order, a later match overrides an earlier one, and it is -1 if no name has been
                // collected yet.
                if (item.getName().compareToIgnoreCase(prefillName) == 0) {
                    idx = items.size() - 1;
                }
            }
        }

        this.locationAdapter = adapter;
        this.nameInput = nameInput;

        locationAdapter.setAddLayout(R.layout.config_location_additional_item);
        locationAdapter.setHeaderLayout(R.layout.config_location_list_title);
        // The step reports ready before any location is chosen. Completeness is checked through
        // isLocationSelected and isNameEntered.
        setupCallback.isReady(true);
        // The hint is kept as prefillName because hasPendingChanges reads it back as the original
        // name.
        this.nameInput.setHint(prefillName);

        // An empty or absent arg_device_name leaves the field empty with only the hint showing.
        if (!extras.getString("arg_device_name", "").isEmpty()) {
            this.nameInput.setText(extras.getString("arg_device_name", ""));
        }

        locationAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getCount covers every row, while getDataCount counts only location rows.
                if (i == locationAdapter.getCount() - 1) {
                    LocationSetupController.this.nameInput.clearFocus();
                    // The last row opens the location picker
                    LocationPickerActivity.startActivity(configActivity);
                }
            }
        });

        if (locationAdapter.getDataCount() == 0) {
            // No location yet, so go straight to the location picker
            this.nameInput.clearFocus();
            LocationPickerActivity.startActivity(configActivity);
        }

        return idx;
    }

    /**
     * Method that takes in deviceId, locationId, roomName and deviceName that need updating on backend
     * @param deviceId device's ID
     * @param locationId location id that needs to be updated
     * @param roomName roomName string to store for device
     * @param deviceName device name
     * @param isNewDevice whether this device is part of a new device setup
     * @param retries number of silent retries left
     * @param skipLocal immediately do the server update rather than updating locally first. Used when coming back from a retry.
     * @param advance whether to move to the next step when done
     * @param resetAppState for resetting App State.
     */
    public void updateDevice(final String deviceId, final String locationId, final String roomName, final String deviceName, final boolean isNewDevice, final int retries, boolean skipLocal, final boolean advance, final boolean resetAppState) {

        // The local copy is written only on the first attempt. Retries pass skipLocal as true, so
        // the local write happens once per chain.
        if (!skipLocal)
            this.application.getDeviceManager().updateDeviceLocation(deviceId, roomName, locationId, deviceName);

        Log.e("ambilog", "Request Device Update");
        ApiClient.getInstance().getRequestManager().addRequest(new DeviceUpdateRequest(deviceId, roomName, ""), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return null;
            }

            @Override
            public void onResult(Void timezone) {
                // Moves on to linking the device to the location with a fresh retry count of 0.
                createDevice(deviceId, locationId, roomName, deviceName, isNewDevice, 0, advance, resetAppState);
            }

            @Override
            public void onError(VolleyError error) {
                // Silent retries come first. For example, retries = 2 allows three attempts before
                // the dialog. If configActivity is null once they run out, the chain ends with
                // nothing shown.
                if (retries <= 0) {
                    if(configActivity != null) {
                        // Display user an error dialog which tells user to press Cancel or Try Again
                        final AppDialog retryDialog = AppDialog.newSingleButtonDialog(
                                resources.getString(R.string.DeviceSettings_DeviceLocationCellTitle),
                                resources.getString(R.string.LocationSetup_SetRoomNameErrorMessage),
                                resources.getString(R.string.CommonString_TryAgain),
                                resources.getString(R.string.CommonString_Cancel));
                        retryDialog.setListener(new AppDialog.DialogListener() {
                            @Override
                            public void onResult(ButtonAction res, int index, String s1, String s2) {
                                if (res == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                    // Try Again makes a single attempt with 0 retries, so another
                                    // failure shows this dialog again.
                                    updateDevice(deviceId, locationId, roomName, deviceName, isNewDevice, 0, true, advance, resetAppState);
                                } else {
                                    // Cancel ends the setup with a failed result.
                                    configActivity.onFinish(false);
                                }
                                retryDialog.setListener(null);
                            }
                        });
                        configActivity.display(retryDialog);
                    }
                } else {
                    // Retrying
                    updateDevice(deviceId, locationId, roomName, deviceName, isNewDevice, retries-1, true, advance, resetAppState);
                }
            }
        }, "DeviceOnline");
    }

    /**
     * Method that links the device to the location on backend
     * @param deviceId device's ID
     * @param locationId location id that needs to be updated
     * @param roomName roomName string to store for device
     * @param deviceName device name
     * @param isNewDevice whether this device is part of a new device setup
     * @param retries number of silent retries left
     * @param advance whether to move to the next step when done
     * @param resetAppState for resetting AppState
     */
    private void createDevice(final String deviceId, final String locationId, final String roomName, final String deviceName, final boolean isNewDevice, final int retries, final boolean advance, final boolean resetAppState) {

            // Local bookkeeping happens in parseResponse and only when the response parses. On a
            // JSON error it is skipped entirely, including resetAppState.
            Log.e("ambilog", "Request Location Device Create");
            ApiClient.getInstance().getRequestManager().addRequest(new LocationDeviceRequest(locationId, deviceId), new ResponseCallback<String, String>() {
                @Override
                public String parseResponse(String response) {
                    try {
                        JSONObject device = new JSONObject(response);
                        // The response must hold a "location" object. If it does not, the
                        // JSONException is caught below and the local updates are skipped.
                        device = device.getJSONObject("location");
                        Log.e("ambisetup", "Setup done !");

                        if(isNewDevice) {
                            Log.e("ambisetup", "Setup new device update !");

                            // For a new device the pending setup state is cleared and turned off.
                            application.getDeviceManager().clearPending();

                            application.getDeviceManager().setPending(false);
                        } else {
                            Log.e("ambisetup", "Setup old device update !");
                            // For an existing device the stored name comes from the server's
                            // location object, not from the deviceName argument.
                            application.getDeviceManager().updateDeviceLocation(deviceId, roomName, locationId, device.getString("name"));
                        }

                        // Runs after the device manager updates above, so a reset sees the final
                        // location.
                        if (resetAppState) {
                            application.resetAppState();
                        }
                        return locationId;
                    } catch(JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Null means the response could not be read as expected.
                    return null;
                }

                @Override
                public void onResult(String result) {
                    if (result == null) {
                        onError(new VolleyError("Missing location in response"));
                        return;
                    }
                    // Without advance the chain ends here and the setup stays on the current step.
                    if(configActivity != null && advance) {
                        configActivity.isNext();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (retries <= 0) {
                        if(configActivity != null) {
                            // Display user an error dialog which tells user to press Cancel or Try Again
                            final AppDialog retryDialog = AppDialog.newSingleButtonDialog(
                                    resources.getString(R.string.DeviceSettings_DeviceLocationCellTitle),
                                    resources.getString(R.string.LocationSetup_SetLocationErrorMessage),
                                    resources.getString(R.string.CommonString_TryAgain),
                                    resources.getString(R.string.CommonString_Cancel));
                            retryDialog.setListener(new AppDialog.DialogListener() {
                                @Override
                                public void onResult(ButtonAction res, int index, String s1, String s2) {
                                    if (res == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                        createDevice(deviceId, locationId, roomName, deviceName, isNewDevice, 0, advance, resetAppState);
                                    } else {
                                        configActivity.onFinish(false);
                                    }
                                    retryDialog.setListener(null);
                                }
                            });
                            configActivity.display(retryDialog);
                        }
                    } else {
                        // Retrying
                        createDevice(deviceId, locationId, roomName, deviceName, isNewDevice, retries-1, advance, resetAppState);
                    }
                }
            }, "DeviceOnline");
    }

    /**
     * Method that fetches the timezone of the selected location and then creates the location on backend
     * @param location User selected location object
     * @param name location name
     * @param deviceId device's ID
     * @param roomName roomName string to store for device
     * @param isNewDevice whether this device is part of a new device setup
     * @param retries number of silent retries left
     * @param advance whether to move to the next step when done
     * @param resetAppState for resetting App State
     */
    public void fetchTimeZone(final LatLng location, final String name, final String deviceId, final String roomName, final boolean isNewDevice, final int retries, boolean skipLocal, final boolean advance, final boolean resetAppState) {
        Log.e("ambilog", "Request New Location Get TimeZone");
        ApiClient.getInstance().getRequestManager().addRequest(new TimezoneRequest(location.latitude, location.longitude), new ResponseCallback<String, String>() {
            @Override
            public String parseResponse(String response) {
                // Stays empty when timeZoneId is missing or the response is not JSON. The chain
                // still continues with an empty timezone.
                String timezone = "";
                try {
                    JSONObject locationRes = new JSONObject(response);

                    if (locationRes.has("timeZoneId")) {
                        timezone = locationRes.getString("timeZoneId");
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return timezone;
            }

            @Override
            public void onResult(String result) {
                // Starts createLocation with skipLocal false, so the placeholder local write
                // happens once.
                createLocation(location, result, name, deviceId, roomName, isNewDevice, 0, false, advance, resetAppState);
            }

            @Override
            public void onError(VolleyError error) {
                if (retries <= 0) {
                    if(configActivity != null) {
                        // Display user an error dialog which tells user to press Cancel or Try Again
                        final AppDialog retryDialog = AppDialog.newSingleButtonDialog(
                                resources.getString(R.string.DeviceSettings_DeviceLocationCellTitle),
                                resources.getString(R.string.LocationSetup_CreateLocationErrorMessage),
                                resources.getString(R.string.CommonString_TryAgain),
                                resources.getString(R.string.CommonString_Cancel));
                        retryDialog.setListener(new AppDialog.DialogListener() {
                            @Override
                            public void onResult(ButtonAction res, int index, String s1, String s2) {
                                if (res == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                    // Try Again fetches the timezone again with 0 retries.
                                    fetchTimeZone(location, name, deviceId, roomName, isNewDevice, 0, true, advance, resetAppState);
                                } else {
                                    configActivity.onFinish(false);
                                }
                                retryDialog.setListener(null);
                            }
                        });
                        configActivity.display(retryDialog);
                    }
                } else {
                    // Retrying
                    fetchTimeZone(location, name, deviceId, roomName, isNewDevice, retries-1, true, advance, resetAppState);
                }
            }
        }, "DeviceOnline");
    }

    /**
     * Method that takes in location (name and lat and lng), timezone, device's ID and roomName that need creating on backend
     * @param location User selected location object
     * @param timezone Timezone fetched from backend
     * @param name location name
     * @param deviceId device's ID
     * @param roomName roomName string to store for device
     * @param isNewDevice whether this device is part of a new device setup
     * @param retries number of silent retries left
     * @param skipLocal immediately do the server update rather than updating locally first. Used when coming back from a retry.
     * @param advance whether to move to the next step when done
     * @param resetAppState for resetting App State
     */
    public void createLocation(final LatLng location, final String timezone, final String name, final String deviceId, final String roomName, final boolean isNewDevice, final int retries, boolean skipLocal, final boolean advance, final boolean resetAppState) {

        // The location id is set to "tmp" locally until the location is created
        if (!skipLocal)
            application.getDeviceManager().updateDeviceLocation(deviceId, roomName, "tmp", name);

        Log.e("ambilog", "Request New Location Create");
        // The timezone passed in goes straight into the request and may be empty.
        ApiClient.getInstance().getRequestManager().addRequest(new LocationCreateRequest(name, location.latitude, location.longitude, 1.0F, 0.0, timezone), new ResponseCallback<String, String>() {
            @Override
            public String parseResponse(String response) {
                String locationId = "";
                try {
                    JSONObject locationRes = new JSONObject(response);

                    if (locationRes.has("location_id")) {
                        locationId = locationRes.getString("location_id");
                        return locationId;
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Null means no location_id came back, either because the key is missing or the
                // response could not be parsed.
                return null;
            }

            @Override
            public void onResult(String result) {
                // With no id the request is handled as a failure, with retries or the dialog.
                if (result == null) {
                    onError(new VolleyError("Missing location_id in response"));
                    return;
                }
                // skipLocal is false here, so updateDevice overwrites the "tmp" id locally with
                // the server id.
                updateDevice(deviceId, result, roomName, name, isNewDevice, 0, false, advance, resetAppState);
            }

            @Override
            public void onError(VolleyError error) {
                if (retries <= 0) {
                    if(configActivity != null) {
                        // Display user an error dialog which tells user to press Cancel or Try Again
                        final AppDialog retryDialog = AppDialog.newSingleButtonDialog(
                                resources.getString(R.string.DeviceSettings_DeviceLocationCellTitle),
                                resources.getString(R.string.LocationSetup_CreateLocationErrorMessage),
                                resources.getString(R.string.CommonString_TryAgain),
                                resources.getString(R.string.CommonString_Cancel));
                        retryDialog.setListener(new AppDialog.DialogListener() {
                            @Override
                            public void onResult(ButtonAction res, int index, String s1, String s2) {
                                if (res == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                    // Try Again reuses the timezone already fetched, and skipLocal
                                    // stays true because "tmp" was already written.
                                    createLocation(location, timezone, name, deviceId, roomName, isNewDevice, 0, true, advance, resetAppState);
                                } else {
                                    configActivity.onFinish(false);
                                }
                                retryDialog.setListener(null);
                            }
                        });
                        configActivity.display(retryDialog);
                    }
                } else {
                    // Retrying
                    createLocation(location, timezone, name, deviceId, roomName, isNewDevice, retries-1, true, advance, resetAppState);
                }
            }
        }, "DeviceOnline");
    }

    /**
     * Returns true before initLocationStep has run, so this check cannot block an unused step.
     */
    public boolean isLocationSelected() {
        if(locationAdapter != null)
            return locationAdapter.getSelectedPosition() > -1;
        return true;
    }

    /**
     * Whitespace alone does not count as a name. Returns true before initLocationStep has run.
     */
    public boolean isNameEntered() {
        if(nameInput != null)
            return !nameInput.getText().toString().trim().isEmpty();
        return true;
    }

    /**
     * Needs initLocationStep to have run, because nameInput, its hint and locationAdapter are
     * dereferenced without null checks. The hint is compared untrimmed and the entered text
     * trimmed, so "Bedroom" matches "  Bedroom ".
     */
    public boolean hasPendingChanges(){
        String prefill = nameInput.getHint().toString();
        String enteredName = nameInput.getText().toString().trim();
        // Only a selected location row counts. No selection, or a position past the data rows,
        // ends in false.
        if(locationAdapter.getSelectedPosition() != -1 && locationAdapter.getSelectedPosition() < locationAdapter.getDataCount()){
            String selectedLocation = locationAdapter.getItemText(locationAdapter.getSelectedPosition());

            String oldLocation = "";
            // With an empty deviceId oldLocation stays empty, so the unchanged test below can
            // never return early.
            if(!deviceId.isEmpty()){
                oldLocation = application.getAppDataManager().getController(deviceId).getRegion();
            }

            // Neither the location nor the name was changed
            if (!oldLocation.isEmpty() && selectedLocation.equals(oldLocation) && !prefill.isEmpty() && prefill.equals(enteredName)) {
                return false;
            }

            // Only a location and name pair that matches a device item is pending. Any other pair
            // falls through to false.
            ArrayList<DeviceItem> items = application.getDeviceManager().getDevices();
            for (int i = 0; i < items.size(); i++) {
                DeviceItem item = items.get(i);
                // An existing device always counts as changed here. During new setup, the match
                // does not count when the item's address is UNSET_ADDRESS, and a null address does
                // count.
                if (item.getRoomName() != null && item.getRoomName().equals(selectedLocation) && item.getName() != null && item.getName().equals(enteredName)) {
                    // Location and name match an existing item
                    return !deviceId.isEmpty() || item.getAddress() == null || !item.getAddress().equals(Constants.UNSET_ADDRESS);
                }
            }
        }
        return false;
    }
}

/*
 * Drives the seventeen-page new-device setup wizard for a ConfigActivity: the activity asks it for
 * each page's layouts, titles, button labels and help, calls fillMainView to wire the views, and
 * collects getPageBundle when leaving a page. The flow passes through three hub pages built from
 * one steps layout (welcome, the Wi-Fi stage run by ConfigWifiHelper, and the AC pairing stage run
 * by RemotePairingPage and PairingTestHelper), then ends on a later-setup page or a finish page.
 * Navigation is shared through nextPage, which fillMainView resets to -10 and which dialogs and
 * canCancel overwrite so that getPageAfterButton returns their target. currentStep, written by
 * updateSteps, tells the start button and the later page which hub was last shown. setup must run
 * before the other calls, because it creates the references they use.
 */
package com.braterix.remote.airconditioner.mainapp.setup.pages;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.request.BetaApplianceRequest;
import com.braterix.remote.airconditioner.device.DeviceAuthorizationRequest;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.setup.LocationListAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.SetupDeviceStore;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.ConfigWifiHelper;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.LocationSetupController;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.PairingTestHelper;
import com.braterix.remote.airconditioner.mainapp.setup.pairing.RemotePairingPage;
import com.braterix.remote.airconditioner.mainapp.core.DeviceSyncer;
import com.braterix.remote.airconditioner.mainapp.tutorial.TutorialHelper;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.mainapp.util.AutoResizeTextView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONObject;

// Pages: 0 device version, 1 setup steps, 2 location, 3 Wi-Fi step, 4 device intro,
// 5-8 Wi-Fi setup, 9 AC pairing step, 10-11 AC pairing, 12-13 pairing test,
// 14 confirm profile, 15 setup later, 16 finish
public class NewDeviceSetupPages implements ConfigActivity.PageController {

    /**
     * activity, resources and app are assigned in setup, which has to run before any page method;
     * until then they are null.
     */
    ConfigActivity activity;
    Resources resources;
    AmbiApplication app;

    /**
     * Target page for the next transition. -10 is the reset value from fillMainView; canCancel
     * sets 3 or 9, the End Setup dialog sets 15 and the already-paired dialog sets 16.
     * getPageBundle on pages 10 and 11 treats any value other than -10 as a redirect and marks it
     * with validid -65.
     */
    int nextPage = -10;
    /**
     * Location ids shown on page 2; the adapter's selected position indexes into this list when
     * getPageBundle builds arg_location_id.
     */
    ArrayList<String> locationIds;
    LocationListAdapter locationAdapter;
    EditText roomNameEdit;
    /**
     * Wi-Fi setup helper created in setup; page 5 replaces it with the instance returned by
     * restartWithMode(1). Its role decides button labels on page 8, guest handling on page 9 and
     * how the finish hub ends, and its step index (1 or 2, chosen on page 0) picks the v1 or v2
     * instructions and help.
     */
    ConfigWifiHelper device;
    SetupStepCallback pager;
    PairingTestHelper testStep;
    /**
     * Set when the user picks Pair Again in the already-paired dialog; it stops that dialog from
     * showing again and makes a confirmed End Setup send the unpair request. Choosing Continue
     * clears it.
     */
    boolean unpairRequested = false;
    /**
     * Which hub the steps layout shows, written by updateSteps: 1 welcome, 3 Wi-Fi step, 9 AC
     * pairing step, 16 finished. nextListener, the later page and getPageBundle on page 9 all
     * branch on it.
     */
    int currentStep = 1;
    /**
     * True after End Setup is confirmed and reset by every fillMainView. While set, getPageBundle
     * adds ARG_CANCELLED and page 9 skips starting the pairing sync.
     */
    boolean setupCancelled = false;
    /**
     * Code passed to updateSteps; nextListener reads it on the finish hub to choose the onFinish
     * argument.
     */
    int resultCode = -1;
    int setupMode = 1;
    /**
     * Built on page 10 or, when absent, on page 11; onCancelPairing and submitBundle set it back
     * to null.
     */
    RemotePairingPage pairing;
    LocationSetupController locationHelper;

    /**
     * Any mode other than 2 is stored as 1, so getStartPage only ever sees these two values. The
     * pairing test helper is made once here because pages 12 to 14 share it.
     */
    public NewDeviceSetupPages(int setupMode) {
        testStep = new PairingTestHelper();
        if (setupMode == 2) {
            this.setupMode = 2;
        } else {
            this.setupMode = 1;
        }
    }

    @Override
    public int getPageCount() {
        // One page per index 0 to 16, matching the page list above.
        return 17;
    }

    /**
     * On pairing pages (10 and up) cancel returns to the AC pairing step hub, page 9. On pages 4
     * to 9 it returns to the Wi-Fi step hub, page 3. Only pages 0 to 3 return true. nextPage is
     * set before onPageChange so getPageAfterButton reports the same target. The cancel event is logged
     * for every page below 10.
     */
    @Override
    public boolean canCancel(int page) {
        if (page >= 10) {
            nextPage = 9;
            activity.onPageChange(nextPage);
            return false;
        } else if (page >= 4) {
            app.logIntercomEvent("AN_SETUP_NEW_DEVICE_CANCEL");
            nextPage = 3;
            activity.onPageChange(nextPage);
            return false;
        } else {
            app.logIntercomEvent("AN_SETUP_NEW_DEVICE_CANCEL");
        }
        return true;
    }

    @Override
    public boolean canGoBack(int page) {
        // The hubs 3 and 9 and the end pages 15 and 16 block Back; every other page allows it.
        return !((page == 3) || (page == 9) || page == 15 || page == 16);
    }

    @Override
    public int getBackTargetPage(int page) {
        // Back from the remote list on page 11 skips page 10 and returns to the AC pairing hub;
        // back from the confirm page 14 returns to page 10, skipping the test pages. Every other
        // page returns -1.
        if (page == 11) {
            return 9;
        } else if (page == 14) {
            return 10;
        }
        return -1;
    }

    /**
     * cleanup runs on every transition, before any early return. The help button on pages 4
     * and 5 maps to -12. Page 14 always moves to 16. Every other page returns nextPage, which
     * stays at -10 unless a dialog or canCancel has set it since the last fill.
     */
    @Override
    public int getPageAfterButton(int page, ButtonType button) {
        device.cleanup();
        if ((page == 4 || page == 5) && button == ButtonType.NEUTRAL) {
            return -12;
        }
        if (page == 14) {
            return 16;
        }
        return nextPage;
    }

    @Override
    public int getMainLayoutResId(int page) {
        int resId = 0;

        // Pages 1, 3 and 9 share one steps layout that updateSteps fills differently per hub. Page
        // 5 has no case and gets 0.
        switch (page) {
            case 0:
                resId = R.layout.config_new_device_select_ver;
                break;
            case 1:
                resId = R.layout.config_new_device_setup_steps;
                break;
            case 2:
                resId = R.layout.config_location_rename;
                break;
            case 3:
                resId = R.layout.config_new_device_setup_steps;
                break;
            case 4:
                resId = R.layout.config_new_device_intro;
                break;
            case 6:
            case 7:
            case 8:
                resId = R.layout.config_wifi_wifi;
                break;
            case 9:
                resId = R.layout.config_new_device_setup_steps;
                break;
            case 10:
                resId = R.layout.config_pairing_current_ap;
                break;
            case 11:
                resId = R.layout.config_pairing_new_remote;
                break;
            case 14:
                resId = R.layout.config_pairing_new_confirm_profile;
                break;
            case 15:
                resId = R.layout.config_new_device_later;
                break;
            case 16:
                int validid = getValidId();
                // Matches fillMainView for page 16: validid -65 or any value of 0 or more shows
                // the steps layout marked complete, while any other negative, including the
                // default -1 when none was stored, shows the last screen. Example: validid 42
                // gives the steps layout, validid -1 gives the last screen.
                resId = (validid < 0 && validid != -65) ? R.layout.config_last_screen : R.layout.config_new_device_setup_steps;
                break;
            case 12:
                resId = R.layout.config_testing_start;
                break;
            case 13:
                resId = R.layout.config_testing_first_try;
                break;
        }
        return resId;
    }

    @Override
    public int getAdditionalLayoutResId(int page) {
        int resId = 0;
        // Only page 7, the site survey, has an additional view; fillAdditionalView fills it with
        // the advanced settings.
        if (page == 7) {
            resId = R.layout.config_wifi_advanced_setting;
        }
        return resId;
    }

    @Override
    public String getPageTitle(int page) {
        String title = "";
        if (page == 1) {
            title = resources.getString(R.string.AddDevice_SetupStepsWelcomeTitle);
        } else if (page == 3) {
            title = resources.getString(R.string.AddDevice_SetupStep2Title);
        } else if (page == 9) {
            title = resources.getString(R.string.AddDevice_SetupStep3Title);
        } else if (page == 2) {
            title = resources.getString(R.string.DeviceSettings_DeviceLocationCellTitle);
        } else if (page >= 4 && page <= 8) {
            title = resources.getString(R.string.DeviceSettings_WifiSettingsCellTitle);
        } else if (page == 10 || page == 11) {
            title = resources.getString(R.string.CommonString_AcPairing);
        } else if (page == 13 || page == 12) {
            title = resources.getString(R.string.CommonString_TestPairing);
        } else if (page == 14) {
            title = resources.getString(R.string.ACPairingResult_ConfirmProfileTitle);
        } else if (page == 16) {
            title = resources.getString(R.string.ACPairingResult_EndRemoteTestSuccessTitle);
        } else if (page == 15) {
            title = resources.getString(R.string.AddDevice_EndRemoteTestFailedNewDevicePairing);
        } else {
            // Page 0 and any index not matched above fall through to the generic add-device title.
            title = resources.getString(R.string.CommonString_AddDevice);
        }
        return title;
    }

    @Override
    public String getContentText(int page) {
        String text = "";
        // Only pages 2 and 5 have body text; page 5 joins the connect and reset instructions with
        // a blank line between them.
        switch (page) {
            case 2:
                text = resources.getString(R.string.LocationSetup_LocationSetupInstruction);
                break;
            case 11:
                return "";
            case 5:
                text = resources.getString(R.string.DeviceSetupIntroduction_DeviceSetupIntroConnectAmbi) + "\n\n"
                        + resources.getString(R.string.DeviceSetupIntroduction_DeviceSetupIntroResetAmbi);
                break;
            case 14:
                return "";
            case 13:
                return "";
            case 15:
                return "";
            case 16:
                return "";
        }
        return text;
    }

    @Override
    public String getPositiveText(int page) {
        // Pages 2 and 4 to 7 get Next, page 8 depends on the helper's role, and every other page
        // gets an empty label.
        if (page == 14
                || page == 11) {
            return "";
        } else if (page == 15) {
            return "";
        } else if (page == 13) {
            return "";
        } else if (page == 12) {
            return "";
        } else if (page == 0) {
            return "";
        } else if (page == 9) {
            return "";
        } else if (page == 16) {
            return "";
        } else if (page == 1) {
            return "";
        } else if (page == 8) {
            // Installers see the not-keep choice here and Keep as the neutral button; guests see
            // Done; any other role sees Next.
            if (device.getRole().equals(AppConfig.AN_USER_INSTALLER_ID)) {
                return resources.getString(R.string.DeviceSetup_UserAdmin_NotKeep);
            } else if (device.getRole().equals(AppConfig.AN_USER_GUEST_ID)) {
                return resources.getString(R.string.CommonString_Done);
            } else {
                return resources.getString(R.string.CommonString_Next);
            }
        } else if (page == 3) {
            return "";
        } else if (page == 10) {
            return "";
        }
        return resources.getString(R.string.CommonString_Next);
    }

    @Override
    public String getNegativeText(int page) {
        // Cancel shows only on pages 2 and 4 to 7; for pages 4 to 7 canCancel sends the user back
        // to the Wi-Fi hub instead of closing.
        if (page == 0
                || page == 1
                || page == 9
                || page == 10
                || page == 15) {
            return "";
        } else if (page == 11) {
            return "";
        } else if (page == 14) {
            return "";
        } else if (page == 13 || page == 12) {
            return "";
        } else if (page == 8) {
            return "";
        } else if (page == 16 || page == 3) {
            return "";
        }
        return resources.getString(R.string.CommonString_Cancel);
    }

    @Override
    public String getNeutralText(int page) {
        // Only installers get the Keep choice on page 8. Pages 4 and 5 show help, which
        // getPageAfterButton maps to -12.
        if (page == 8) {
            if (device.getRole().equals(AppConfig.AN_USER_INSTALLER_ID)) {
                return resources.getString(R.string.DeviceSetup_UserAdmin_Keep);
            } else {
                return "";
            }
        } else if (page == 4 || page == 5) {
            return resources.getString(R.string.DeviceSetup_HelpButtonTitle);
        }
        return "";
    }


    @Override
    public int getHelpLayoutResId(int page) {
        if (page == 4) {
            // Step index 2, chosen on page 0, selects the version 2 help; a null helper or any
            // other index falls back to version 1.
            if (device != null && device.getStepIndex() == 2) {
                return R.layout.config_new_device_intro_help_v2;
            }
            return R.layout.config_new_device_intro_help_v1;
        }
        else if (page == 5) {
            if (device != null && device.getStepIndex() == 2) {
                return R.layout.config_new_device_help_v2;
            }
            return R.layout.config_new_device_help_v1;
        }
        else if (page == 11) {
            // Page 11 takes its help layout, buttons and content from the current pairing page;
            // with no pairing page it returns 0 like the other pages.
            if (null != pairing) {
                return pairing.getLayoutResId();
            }
        }
        return 0;
    }

    @Override
    public HelpButton[] getHelpButtons(int page) {
        if (page == 11 && null != pairing) {
            return pairing.getButtons();
        }
        return null;
    }

    @Override
    public HelpContent getHelpContent(int page) {
        if (page == 11 && null != pairing) {
            return pairing.getInstructionInfo();
        }
        return null;
    }

    @Override
    public void onHelpHidden(int page) {
        // Closing the help only matters on page 11, where the current pairing page's
        // cancelIfPairing is called.
        if (page == 11 && null != pairing) {
            pairing.cancelIfPairing();
        }
    }

    @Override
    public String getHelpTitle(int page) {
        // The page 11 help has no title; all other help dialogs share one title.
        if (page == 11) {
            return "";
        }
        return resources.getString(R.string.DeviceSetup_HelpDialogTitle);
    }

    @Override
    public boolean isPageValid(int page) {
        // Only page 2 is checked. The checks run in order (name, location, pending name changes)
        // and the first failure shows its message dialog and returns false, so one error is shown
        // at a time.
        if (page == 2) {
            // test new roomname
            if (!locationHelper.isNameEntered()) {
                activity.display(AppDialog.newMessageDialog(activity.getResources().getString(R.string.LocationSetup_LocationSetupEnterRoomName),
                        activity.getResources().getString(R.string.LocationSetup_NoRoomNameErrorMessage), activity.getResources()
                                .getString(R.string.CommonString_OK)));
                return false;
            }
            if (!locationHelper.isLocationSelected()) {
                activity.display(AppDialog.newMessageDialog(activity.getResources().getString(R.string.LocationSetup_LocationSetupChooseLocation),
                        activity.getResources().getString(R.string.LocationSetup_NoLocationErrorMessage), activity.getResources()
                                .getString(R.string.CommonString_OK)));
                return false;
            }

            if (locationHelper.hasPendingChanges()) {
                activity.display(AppDialog.newMessageDialog(activity.getResources().getString(R.string.LocationSetup_LocationSetupEnterRoomName),
                        activity.getResources().getString(R.string.LocationSetup_RoomNameUnavailableErrorMessage), activity
                                .getResources().getString(R.string.CommonString_OK)));
                return false;
            }
        }
        return true;
    }

    @Override
    public String getWebUrl() {
        // The web URL is the Wi-Fi helper's device id, or empty before setup has created the
        // helper.
        if (device != null) {
            return device.getDeviceId();
        }
        return "";
    }

    @Override
    public void setup(Resources resources, ConfigActivity activityRef) {
        // locationIds starts empty and is filled through initLocationStep on page 2. The target
        // device id comes from the activity's stacked bundle and is empty when absent.
        locationIds = new ArrayList<String>();
        this.resources = resources;
        this.activity = activityRef;
        this.app = AmbiApplication.getInstance();
        String targetDevice = activity.getStackedBundle().getString("device_id", "");
        device = new ConfigWifiHelper(app, activity, resources, 1, targetDevice, 3);
        locationHelper = new LocationSetupController(app, resources, activityRef, "");
    }

    @Override
    public Bundle getPageBundle(int page) {
        Bundle b = new Bundle();
        // ARG_CANCELLED is added to the bundle of whatever page is being left once End Setup has
        // been confirmed.
        if (setupCancelled) {
            b.putBoolean("ARG_CANCELLED", true);
        }
        switch (page) {
            case 7:
                b.putString("device_id", device.getDeviceId());
                break;
            case 8:
                // Page 8 rebuilds the location data from the temp_ prefs. Coordinates are stored
                // as strings and parsed back, defaulting to the AppConfig coordinates when absent;
                // a stored value that is not a number makes parseDouble throw
                // NumberFormatException.
                b.putString("arg_location_id", AmbiApplication.getInstance().getPrefs().getString("temp_location_name", ""));
                b.putString("arg_device_name", AmbiApplication.getInstance().getPrefs().getString("temp_room_name", ""));
                b.putDouble("arg_lat", Double.parseDouble(AmbiApplication.getInstance().getPrefs().getString("temp_location_latitude", String.valueOf(AppConfig.latitude))));
                b.putDouble("arg_lng", Double.parseDouble(AmbiApplication.getInstance().getPrefs().getString("temp_location_longitude", String.valueOf(AppConfig.longitude))));
                b.putString("device_id", device.getDeviceId());
                // Standard-role device ids are recorded in SetupDeviceStore before updateLocation
                // runs; updateLocation then marks the device manager pending for that role and
                // does nothing for guests.
                if (device.getRole().equals(AppConfig.AN_USER_STANDARD_ID)) {
                    SetupDeviceStore.addDeviceId(device.getDeviceId());
                }
                updateLocation(b);
                break;
            case 2:
                // Position -1 means nothing is selected: the location id key is left out but the
                // index is still stored, so page 2 reopens with no selection.
                if (locationAdapter.getSelectedPosition() != -1) {
                    b.putString("arg_location_id", locationIds.get(locationAdapter.getSelectedPosition()));
                }
                b.putInt("arg_location_idx", locationAdapter.getSelectedPosition());
                b.putString("arg_device_name", roomNameEdit.getText().toString().trim());
                saveTemporaryLocation(b);
                break;
            case 9:
                // currentStep 16 means page 9 showed the guest done hub, so no pairing sync
                // starts; a confirmed End Setup skips it as well through setupCancelled.
                if (currentStep != 16) {
                    // check if already paired
                    if (setupCancelled) {
                        // do nothing
                    } else {
                        startUserPairing();
                    }
                }
                break;
            case 11:
                // nextPage differs from -10 only when canCancel or a dialog redirected the flow,
                // and that redirect is stored as validid -65. The finish hub treats -65 as
                // complete, yet nextListener passes false to onFinish for it. A normal forward
                // move from page 11 logs the submit event instead.
                if (nextPage != -10) {
                    b.putInt("validid", -65);
                } else {
                    app.logIntercomEvent("AN_AC_PAIRING_SUBMIT_UPDATE");
                }
                break;
            case 10:
                if (nextPage != -10) {
                    b.putInt("validid", -65);
                }
                break;
            case 14:
                Log.e("ambipair", "working id: " + testStep.getConfirmedProfileId());
                // The profile id confirmed by the pairing test becomes validid; a value above 0
                // lets storeDevice queue the device and makes nextListener finish with true.
                b.putInt("validid", testStep.getConfirmedProfileId());
                app.logIntercomEvent("AN_AC_PAIRING_CONFIRM_PROFILE");
                break;
            case 13:
                // Page 13 passes the tested profile data into the bundle through the test helper.
                testStep.saveProfileBundle(b);
                break;
        }
        return b;
    }

    /**
     * A path that resolves to null, an empty string or DEFAULT_LOCATION_NAME creates a new location at
     * the bundle coordinates, which default when absent. Any other path updates the existing
     * device. Both paths do nothing if the room name or device id is empty.
     */
    void saveLocation(Bundle b) {
        String locationPath = b.getString("arg_location_id", "");
        // The location path is resolved with LocationSetupPage.findRoomName and the result chooses
        // between the create and update paths; the unresolved path is what both helper calls
        // receive.
        String locationId = LocationSetupPage.findRoomName(locationPath, app);
        String deviceId = b.getString("device_id", "");

        String roomName = b.getString("arg_device_name", "");

        Log.e("ambilog", "locationRequests: device_id:" + deviceId + ", newLoc:" + roomName + ", location_id:"
                + locationId);

        if (locationId == null || locationId.isEmpty() || locationId.equals(Constants.DEFAULT_LOCATION_NAME)) {
            double latitude = b.getDouble("arg_lat", AppConfig.latitude);
            double longitude = b.getDouble("arg_lng", AppConfig.longitude);
            Log.e("ambilog", "New location - lat:" + Double.toString(latitude) + " long:"
                    + Double.toString(longitude));

            if (!roomName.isEmpty() && !deviceId.isEmpty()) {
                locationHelper.fetchTimeZone(new LatLng(latitude, longitude), locationPath,
                        b.getString("device_id", ""), b.getString("arg_device_name", ""),
                        true, 0, false, false, true);
            }
        } else {
            Log.e("ambilog", "Update Device");
            if (!roomName.isEmpty() && !deviceId.isEmpty()) {
                locationHelper.updateDevice(b.getString("device_id", ""), locationId,
                        b.getString("arg_device_name", ""), locationPath,
                        true, 0, false, false, true);
            }
        }
    }

    private void storeDevice(Bundle b) {
        // Only a positive validid queues the device: the default -1, 0 and the redirect marker -65
        // all return early. Example: validid 42 adds the bundle's device id to the app's pending
        // items.
        if (b.getInt("validid", -1) <= 0) {
            return;
        }
        String deviceId = b.getString("device_id", "");
        Log.e("ambilog", b.toString());
        app.addPendingItem(b.getString("device_id", ""));
    }

    private void unpairDevice(final String deviceId) {
        // Sends a BetaApplianceRequest carrying the device id and the value 0 through the shared
        // request manager under the tag BetaAppliance. On success parseResponse sets the
        // controller's profile id to 0 and queues the device as pending; onResult has nothing
        // further to do.
        ApiClient.getInstance()
                .getRequestManager()
                .addRequest(new BetaApplianceRequest(deviceId, 0), new ResponseCallback<JSONObject, Void>() {

                    @Override
                    public void onResult(Void result) {

                    }

                    @Override
                    public Void parseResponse(JSONObject response) {
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=AC_UNPAIRING_BETA_APPLIANCE status=OK");
                        app.logIntercomEvent("setup-unpair-ok");
                        app.getAppDataManager()
                                .getController(deviceId)
                                .setProfileId(0);
                        app.addPendingItem(deviceId);
                        return null;
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A 403 response is logged as the unpairing limit; any other failure,
                        // including one with no network response, is logged as a generic failure.
                        // Neither case changes local state.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, "category=AC_UNPAIRING_LIMIT device_id=" + deviceId);
                            app.logIntercomEvent("setup-unpair-over-cap");
                        } else {
                            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                    "category=AC_UNPAIRING_BETA_APPLIANCE status=onError");
                            app.logIntercomEvent("setup-unpair-fail");
                        }
                    }

                }, "BetaAppliance");

    }

    @Override
    public void fillMainView(View v, final SetupStepCallback callback, Bundle bundle, int page) {
        // Each fill resets nextPage to the -10 sentinel and clears setupCancelled, so a redirect
        // or End Setup only affects the transition out of the page where it happened.
        nextPage = -10;
        setupCancelled = false;
        pager = callback;
        String targetDevice = activity.getStackedBundle().getString("device_id", "");

        // SOFT_INPUT_ADJUST_RESIZE is the default for every page. Page 0 switches to
        // SOFT_INPUT_ADJUST_PAN.
        activity.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        switch (page) {
            case 0:
                activity.getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                app.logIntercomEvent("AN_SETUP_SELECT_DEVICE_VER");
                View invite = v.findViewById(R.id.config_select_device_invite_layout);
                invite.setOnClickListener(inviteListener);
                View v2 = v.findViewById(R.id.config_select_device_v2_layout);
                // Picking a device version sets the Wi-Fi helper's step index (2 here, 1 below)
                // and advances; the index later selects the v1 or v2 intro text, image and help
                // layouts.
                v2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setStepIndex(2);
                        callback.isNext();
                    }
                });
                View v1 = v.findViewById(R.id.config_select_device_v1_layout);
                v1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        device.setStepIndex(1);
                        callback.isNext();
                    }
                });
                View buy = v.findViewById(R.id.config_new_device_buy);
                buy.setOnClickListener(buyListener);
                break;
            case 1:
                updateSteps(v, 1, -1);
                break;
            case 2:
                //Add Locations
                app.logIntercomEvent("AN_SETUP_LOCATION");
                app.logIntercomEvent("AN_SETUP_NEW_DEVICE_LOCATION");

                // The earlier selection comes back from the bundle built by getPageBundle for page
                // 2, with -1 meaning none. A new adapter is made on every fill over the shared
                // locationIds list, and the selection is applied after setAdapter.
                int selected = bundle.getInt("arg_location_idx", -1);
                FakeListView list = (FakeListView) v.findViewById(R.id.config_location_list);
                locationAdapter = new LocationListAdapter(v.getContext(), locationIds, list, R.layout.config_multiple_choice_item,
                        LocationListAdapter.ChoiceMode.SINGLE_CHOICE);
                roomNameEdit = (EditText) v.findViewById(R.id.config_location_rename_edit);
                locationHelper.initLocationStep(v, callback, bundle, roomNameEdit, locationIds, locationAdapter, "", true);
                list.setAdapter(locationAdapter);
                locationAdapter.selectPosition(selected);
                break;
            case 4:
                v.findViewById(R.id.config_new_device_buy)
                        .setVisibility(View.GONE);
                v.findViewById(R.id.config_new_device_invite)
                        .setVisibility(View.GONE);
                // Step index 2 shows the version 2 instructions and image; any other index shows
                // version 1. The page is marked ready at once.
                if (device.getStepIndex() == 2) {
                    final TextView textView = (TextView) v.findViewById(R.id.config_new_device_intro_content);
                    textView.setText(R.string.AddDevice_AddDeviceInstructionVersion2);
                    final ImageView imageView = (ImageView) v.findViewById(R.id.config_new_device_intro_imageview);
                    imageView.setImageResource(R.drawable.img_setup_device_v2_positioning);
                } else {
                    final TextView textView = (TextView) v.findViewById(R.id.config_new_device_intro_content);
                    textView.setText(R.string.AddDevice_AddDeviceInstructionVersion1);
                    final ImageView imageView = (ImageView) v.findViewById(R.id.config_new_device_intro_imageview);
                    imageView.setImageResource(R.drawable.img_setup_device_v1_positioning);
                }
                callback.isReady(true);
                break;
            case 3:
                updateSteps(v, 2, -1);
                break;
            case 5:
                // restartWithMode returns the helper to use from here on, so the field is replaced
                // before setDeviceAndStart is called on it; the page is then marked not ready.
                device = device.restartWithMode(1);
                app.logIntercomEvent("AN_SETUP_1_WIFI_INTRODUCTION");
                app.logIntercomEvent("AN_SETUP_1_NEW_DEVICE_WIFI");
                device.setDeviceAndStart(callback, "");
                callback.isReady(false);
                break;
            case 6:
                device.initOnlineSetup(v, callback, true);
                callback.isReady(false);
                break;
            case 7:
                device.initSiteSurvey(v, callback);
                callback.isReady(false);
                break;
            case 8:
                // Page 8 advances as soon as it is filled; its work happens in getPageBundle,
                // which saves the location.
                callback.isNext();
                break;
            case 9:
                // The guest role gets the guest done hub (currentStep 16) and the app is told
                // guest setup finished; other roles get the AC pairing hub (currentStep 9).
                if (device.getRole().equals(AppConfig.AN_USER_GUEST_ID)) {
                    updateSteps(v, 4, -1);
                    app.onGuestSetupFinished();
                } else {
                    updateSteps(v, 3, -1);
                }
                break;
            case 10:
                // Re-entering page 10 with a pairing page still open carries over its continue
                // level, cancels it and builds a fresh one starting at that level. The appliance
                // id is the controller's product name, or empty when no target device id was
                // given.
                int startLevel = 0;
                if (pairing != null) {
                    startLevel = pairing.getContinueLevel();
                    onCancelPairing();
                }
                String applianceId = "";
                if (targetDevice != null && !targetDevice.isEmpty()) {
                    applianceId = app.getAppDataManager()
                            .getController(targetDevice)
                            .getProductName();
                }
                pairing = new RemotePairingPage(activity, targetDevice, applianceId, callback, 1,
                        startLevel);
                pairing.bindWifiViews(v);
                break;
            case 11:
                // Page 11 reuses the pairing page built on page 10; if none exists it builds one
                // starting at level 0.
                if (pairing == null) {
                    String applianceId2 = "";
                    if (targetDevice != null && !targetDevice.isEmpty()) {
                        applianceId2 = app.getAppDataManager()
                                .getController(targetDevice)
                                .getProductName();
                    }
                    pairing = new RemotePairingPage(activity, targetDevice, applianceId2, callback,
                            1, 0);
                }
                pairing.bindViews(v);
                callback.isReady(false);
                break;
            case 12:
                testStep.bindTestInfo(v, callback, activity);
                break;
            case 13:
                // The test receives the selected remote's index as a one-item string list together
                // with its id and name, so pairing has to be non-null when page 13 is filled.
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(String.valueOf(pairing.getRemoteAdapter()
                        .getSelectedIndex()));
                Log.e("ambipair", pairing.getRemoteAdapter()
                        .getSelectedId() + " , " + pairing.getRemoteAdapter()
                        .getSelectedName());
                testStep.startPairingTest(true, targetDevice, v, ids, pairing.getRemoteAdapter()
                        .getSelectedId(), pairing.getRemoteAdapter()
                        .getSelectedName(), callback, activity, 0, true);
                break;
            case 14:
                testStep.setupConfirmView(v, callback, activity);
                break;
            case 15:
                // End Setup is only offered on hubs 3 and 9, so currentStep 9 gives the AC pairing
                // later screen (mode 3) and anything else the Wi-Fi one (mode 2). Example: ending
                // from page 3 leaves currentStep at 3 and shows mode 2.
                showLaterScreen(v, currentStep != 9 ? 2 : 3);
                break;
            case 16:
                callback.isReady(true);
                int returnCode = getValidId();
                // validid -65 or 0 and above shows the steps layout in mode 5, which stores the
                // code in resultCode for nextListener. Any other value goes to the result view,
                // whose success argument is therefore false in this branch, along with the stacked
                // ARG_CANCELLED flag.
                if (returnCode >= 0 || returnCode == -65) {
                    updateSteps(v, 5, returnCode);
                } else {
                    testStep.setupResultView(activity, v, returnCode >= 0 || returnCode == -65,
                            activity.getStackedBundle().getBoolean("ARG_CANCELLED"), callback);
                }
                break;
        }
    }

    private int getValidId() {
        // Reads validid from the activity's stacked bundle, giving -1 when none is stored.
        return activity.getStackedBundle().getInt("validid", -1);
    }

    // Setup Steps
    private void updateSteps(View v, int mode, int code) {
        // resultCode is kept so the start button on the finish hub can choose the onFinish
        // argument.
        resultCode = code;
        // mode: 1 welcome | 2 Wi-Fi step | 3 AC pairing step | 4 guest done | 5 setup complete
        final ImageView step1st = (ImageView) v.findViewById(R.id.config_select_setup_1st_step_circle);
        final ImageView step2nd = (ImageView) v.findViewById(R.id.config_select_setup_2nd_step_circle);
        final ImageView step3rd = (ImageView) v.findViewById(R.id.config_select_setup_3rd_step_circle);
        final ImageView step2nds = (ImageView) v.findViewById(R.id.config_select_setup_2nd_step_image);
        final ImageView step3rds = (ImageView) v.findViewById(R.id.config_select_setup_3rd_step_image);
        final TextView stepText = (TextView) v.findViewById(R.id.config_select_setup_steps_welcome_text);
        final AutoResizeTextView start = (AutoResizeTextView) v.findViewById(R.id.config_new_device_start);
        final AutoResizeTextView invite = (AutoResizeTextView) v.findViewById(R.id.config_new_device_invite);

        // The invite button is made visible first so modes 4 and 5 can hide it; in welcome mode it
        // opens the invite-code dialog and in modes 2 and 3 it ends setup.
        invite.setVisibility(View.VISIBLE);
        if (mode == 2) {
            step1st.setImageResource(R.drawable.icn_newsetup_step_checked);
            step2nds.setImageResource(R.drawable.icn_newsetup_step_wifi_full);
            stepText.setText(resources.getString(R.string.AddDevice_SetupStep2Message));
            start.setText(resources.getString(R.string.AddDevice_WifiSetupButtonLabel));
            invite.setText(resources.getString(R.string.AddDevice_EndSetupLabel));
            invite.setOnClickListener(endSetupListener);
            currentStep = 3;
        } else if (mode == 3) {
            step1st.setImageResource(R.drawable.icn_newsetup_step_checked);
            step2nd.setImageResource(R.drawable.icn_newsetup_step_checked);
            step2nds.setImageResource(R.drawable.icn_newsetup_step_wifi_full);
            step3rds.setImageResource(R.drawable.icn_newsetup_step_ac_full);
            stepText.setText(resources.getString(R.string.AddDevice_SetupStep3Message));
            start.setText(resources.getString(R.string.CommonString_AcPairing));
            invite.setText(resources.getString(R.string.AddDevice_EndSetupLabel));
            invite.setOnClickListener(endSetupListener);
            currentStep = 9;
        } else if (mode == 4) {
            step1st.setImageResource(R.drawable.icn_newsetup_step_checked);
            step2nd.setImageResource(R.drawable.icn_newsetup_step_checked);
            step3rd.setImageResource(R.drawable.icn_newsetup_step_checked);
            step2nds.setImageResource(R.drawable.icn_newsetup_step_wifi_full);
            step3rds.setImageResource(R.drawable.icn_newsetup_step_ac_full);
            stepText.setText(resources.getString(R.string.AddDevice_SetupStepGuestMessage));
            start.setText(resources.getString(R.string.CommonString_Done));
            invite.setVisibility(View.GONE);
            currentStep = 16;
        } else if (mode == 5) {
            step1st.setImageResource(R.drawable.icn_newsetup_step_checked);
            step2nd.setImageResource(R.drawable.icn_newsetup_step_checked);
            step3rd.setImageResource(R.drawable.icn_newsetup_step_checked);
            step2nds.setImageResource(R.drawable.icn_newsetup_step_wifi_full);
            step3rds.setImageResource(R.drawable.icn_newsetup_step_ac_full);
            stepText.setText(resources.getString(R.string.AddDevice_SetupStepCompleteMessage));
            start.setText(resources.getString(R.string.CommonString_Done));
            invite.setVisibility(View.GONE);
            currentStep = 16;
        } else {
            invite.setOnClickListener(inviteListener);
            currentStep = 1;
        }
        // The start button always uses nextListener, which acts on the currentStep set above.
        start.setOnClickListener(nextListener);
    }

    private void showLaterScreen(View v, int mode) {
        // Mode 3, for the AC pairing stage, swaps in the step-3 text and image and resets the
        // device syncer; mode 2 only logs the Wi-Fi event.
        if (mode == 3) {
            final TextView top = (TextView) v.findViewById(R.id.setup_later_top);
            top.setText(resources.getString(R.string.AddDevice_SetupLaterStep3Message));
            final ImageView screen = (ImageView) v.findViewById(R.id.setup_later_screen);
            screen.setImageResource(R.drawable.img_setup_later_step3);
            app.logIntercomEvent("AN_SETUP_LATER_AC_PAIR");
            app.logIntercomEvent("setup-incomplete-remote-pair");
            app.getAppDataManager()
                    .getDeviceSyncer()
                    .reset();
        } else {
            app.logIntercomEvent("AN_SETUP_LATER_WIFI");
        }

        final View finish = v.findViewById(R.id.setup_later_ok_button);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button reloads devices before finishing the activity with false.
                app.getDeviceManager()
                        .reloadDevices();
                activity.onFinish(false);
            }
        });
    }

    /**
     * Confirming sets the redirect target 15 and setupCancelled before activity.isNext(), so the
     * move goes to the later page and page 9 does not start the pairing sync. If Pair Again was
     * chosen earlier, the unpair request is sent as well. The dialog listener is cleared after
     * either answer.
     */
    View.OnClickListener endSetupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AppDialog dialog = AppDialog.newSingleButtonDialog(resources.getString(R.string.AddDevice_EndSetupLabel),
                    resources.getString(R.string.AddDevice_EndSetupAlertMessage), resources.getString(R.string.CommonString_OK),
                    resources.getString(R.string.CommonString_Cancel));
            dialog.setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(ButtonAction action, int requestCode, String editText, String passwordText) {
                    if (action == ButtonAction.CONFIRM) {
                        nextPage = 15;
                        setupCancelled = true;
                        activity.isNext();
                        if (null != device && unpairRequested) {
                            unpairDevice(device.getDeviceId());
                        }
                    }
                    dialog.setListener((AppDialog.DialogListener) null);
                }
            });
            dialog.attachActivity(activity);
        }
    };
    /**
     * The code typed in the password dialog is sent as a DeviceAuthorizationRequest under the tag
     * SEND_CODE. Success reloads devices and finishes setup with false; any error shows a message
     * and leaves the user on the page.
     */
    View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppDialog dialog = AppDialog.newPasswordDialog("",
                    activity.getString(R.string.AddDevice_AddDeviceByCodeTitle),
                    activity.getString(R.string.CommonString_OK), activity.getString(R.string.CommonString_Cancel));

            activity.display(dialog.setListener(new AppDialog.DialogListener() {

                @Override
                public void onResult(ButtonAction action, int requestCode, String editText, String passwordText) {
                    if (action == ButtonAction.CONFIRM) {
                        Log.e("ambishare", "tag:" + editText);
                        ApiClient.getInstance()
                                .getRequestManager()
                                .addRequest(new DeviceAuthorizationRequest(editText), new ResponseCallback<String, Void>() {

                                    @Override
                                    public void onResult(Void result) {
                                        app.logIntercomEvent("AN_SETUP_ADD_BY_INVITATION");
                                        app.logIntercomEvent("AN_SETUP_DEVICE_ADDED");
                                        app.getDeviceManager()
                                                .reloadDevices();
                                        activity.onFinish(false);
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        activity.display(AppDialog.newMessageDialog("",
                                                activity.getString(R.string.AddDevice_AddDeviceByCodeErrorMessage), activity.getString(R.string.CommonString_OK)));
                                    }
                                }, "SEND_CODE");
                    } else {
                        Log.e("ambishare", "canceled");
                    }
                }
            }));
        }
    };

    /**
     * On the welcome hub the location permission tutorial may show first, and when it returns true
     * nothing else happens here. On the finish hub non-guests finish with true only for a
     * resultCode of 0 or more other than -65; example: 42 gives true, -65 gives false. Guests
     * always finish with false. Other hubs just advance.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentStep == 1) {
                final TutorialHelper helper = new TutorialHelper(activity);
                if (helper.showLocationPermissionTutorial(false, false, false)) {
                    // handled by the tutorial
                } else {
                    activity.isNext();
                }
            } else if (currentStep == 16) {
                if (device == null || !device.getRole().equals(AppConfig.AN_USER_GUEST_ID)) {
                    app.logIntercomEvent("AN_SETUP_COMPLETE_END");
                    activity.onFinish(resultCode >= 0 && resultCode != -65);
                } else {
                    app.logIntercomEvent("AN_SETUP_GUEST_END");
                    activity.onFinish(false);
                }
            } else {
                activity.isNext();
            }
        }
    };

    /**
     * Opens the store page in a browser through an ACTION_VIEW intent.
     */
    View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store.example/"));
            activity.startActivity(browserIntent);
        }
    };

    private void showAlreadyPairedDialog() {
        String targetDevice = activity.getStackedBundle().getString("device_id", "");
        // Shown only when the target device's controller already has a profile id above 0 and Pair
        // Again has not been chosen. Continue sets nextPage 16 and advances; leaving page 10 or 11
        // this way stores validid -65. Pair Again sets unpairRequested and stays on the current
        // page.
        if (app.getAppDataManager().getController(targetDevice).getProfileId() > 0 && !unpairRequested) {
            final AppDialog dialog = AppDialog.newSingleButtonDialog("",
                    resources.getString(R.string.ACPairingMenu_AlreadyPairedAlertMessage),
                    resources.getString(R.string.ACPairingMenu_ContinueCurrentPairButtonTitle), resources.getString(R.string.ACPairingMenu_PairAgainButtonTitle));
            dialog.setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(ButtonAction action, int requestCode, String editText, String passwordText) {
                    if (action == ButtonAction.CONFIRM) {
                        nextPage = 16;
                        activity.isNext();
                        Log.e("ambires", "CONFIRM");
                        unpairRequested = false;
                    } else if (action == ButtonAction.CANCEL) {
                        Log.e("ambires", "CANCEL");
                        unpairRequested = true;
                    }
                    dialog.setListener((AppDialog.DialogListener) null);
                }
            });
            activity.display(dialog);
        }
    }


    // Location update
    public void updateLocation(Bundle b) {
        // Guests never save a location. Standard users mark the device manager pending before the
        // save; other roles save without it.
        if (device.getRole().equals(AppConfig.AN_USER_GUEST_ID)) {
            return;
        }
        Log.e("ambilog", "locationUpdate: " + b.toString());
        if (device.getRole().equals(AppConfig.AN_USER_STANDARD_ID)) {
            app.getDeviceManager()
                    .setPending(true);
        }
        saveLocation(b);
    }

    // Pairing help
    public void startUserPairing() {
        // Resets the device syncer and turns off silent mode before a fresh sync. When the sync
        // completes, the already-paired check runs only if the activity is still on page 9, 10 or
        // 11, so a late result on another page is ignored.
        Log.e("ambilog", "userPairing");
        app.getAppDataManager()
                .getDeviceSyncer()
                .reset();
        app.getAppDataManager()
                .getDeviceSyncer()
                .setSilent(false);
        app.getAppDataManager()
                .getDeviceSyncer()
                .startSync(new DeviceSyncer.SyncListener() {

                    @Override
                    public void onSyncComplete() {
                        if (activity.getCurrentPage() == 9
                                || activity.getCurrentPage() == 10
                                || activity.getCurrentPage() == 11) {
                            showAlreadyPairedDialog();
                        }
                    }
                });
    }

    public void saveTemporaryLocation(Bundle b) {
        String locationName = b.getString("arg_location_id", "");
        String locationId = LocationSetupPage.findRoomName(locationName, app);
        String roomName = b.getString("arg_device_name", "");
        // Coordinates come from the activity's current location or, when it has none, the
        // AppConfig defaults. Name, resolved id, room name, coordinates and the helper's step
        // index are saved through the app, then the name pair is sent as a command.
        double latitude = AppConfig.latitude;
        double longitude = AppConfig.longitude;
        if (activity.getLocation() != null) {
            latitude = activity.getLocation().latitude;
            longitude = activity.getLocation().longitude;
        }
        Log.e("ambilog",
                "saveTemporaryLocation: locationName:" + locationName + ", locatonId:" + locationId + ", roomName:" + roomName
                        + ", latitude:" + Double.toString(latitude) + ", longtitude:" + Double.toString(longitude));
        app.saveTempLocation(locationName, locationId, roomName, latitude, longitude, device.getStepIndex());
        app.getAppDataManager().sendCommand(locationName, roomName);
    }

    // When cancel or finish and so on.
    private void onCancelPairing() {
        // Cancels and drops the pairing page so the next visit to page 10 or 11 builds a new one.
        if (pairing != null) {
            pairing.onCancel();
            pairing = null;
        }
    }

    // For generic cancel
    @Override
    public void release() {
        // Generic cancel ends any pairing and restarts the Wi-Fi helper in mode 1.
        onCancelPairing();
        device.restartWithMode(1);
    }

    @Override
    public void fillAdditionalView(View v, int page) {
        if (page == 7) {
            device.initAdvSettings(v, page);
        }
    }

    @Override
    public void submitBundle(Bundle b) {
        Log.e("ambilog", "PAIRING DEVICE: " + b.toString());
        // Pairing is finished rather than cancelled here; storeDevice then queues the device only
        // for a positive validid, and the Wi-Fi helper restarts in mode 1.
        if (pairing != null) {
            pairing.finishPairing();
            pairing = null;
        }
        storeDevice(b);
        device.restartWithMode(1);
    }

    @Override
    public int getStartPage() {
        // Mode 2 resumes at the Wi-Fi hub, page 3, restoring the device version from the
        // temp_device_ver pref with 1 as default; mode 1 returns -13.
        if (setupMode == 2) {
            device.setStepIndex(AmbiApplication.getInstance()
                    .getPrefs()
                    .getInt("temp_device_ver", 1));
            return 3;
        }
        return -13;
    }

    @Override
    public void onLocationResult() {
        // Passes the shared id list and page 2's adapter to the location helper when a location
        // result arrives.
        locationHelper.promptNewLocation(locationIds, locationAdapter);
    }
}

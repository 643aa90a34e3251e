/*
 * Hosts the geolocation screen for one location, whose id and name arrive as intent extras. If the
 * app's geolocation manager says the location data is stale, it runs a chain of server requests
 * before showing the main fragment: the location's coordinates, then this user's zones, then each
 * zone's rules, then IR feature data for the location's devices. It swaps the main, rule,
 * edit-location and arrival/departure fragments and records the visible one in mShowingPage, which
 * back handling reads. Fragments call its create, update and delete request methods, and finishAPI
 * ends each of them. It also drives the permission and Wi-Fi scan prompts, and a GoogleApiClient
 * that supplies the last known location.
 */
package com.braterix.remote.airconditioner.mainapp.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.HttpClientFactory;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.IrFeatureRequest;
import com.braterix.remote.airconditioner.request.LocationByIdRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneBulkRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneCreateRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneQueryRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneRuleUpdateRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneRulesCreateRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneRulesRequest;
import com.braterix.remote.airconditioner.request.location.LocationZoneUpdateRequest;
import com.braterix.remote.airconditioner.baseactivity.BaseAppCompatActivity;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.core.Device;
import com.braterix.remote.airconditioner.mainapp.core.DeviceSession;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.geolocation.adapter.ChoiceItem;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.Zone;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.AppUtils;
import com.braterix.remote.airconditioner.mainapp.util.LocationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own connection and failure listener for the GoogleApiClient built in
 * onCreate, so the fused-location result arrives in onConnected below.
 */
public class GeolocationActivity extends BaseAppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final int MIN_ZOOM_PREFERENCE = 11;
    /**
     * Intent extra keys read in onCreate. A missing key leaves the matching field as an empty
     * string rather than null.
     */
    public static final String ARG_LOCATION_ID = "location_id";
    public static final String ARG_LOCATION_NAME = "location_name";

    /**
     * Starting retry count for every request method here. With the value 0, each onError skips the
     * recursive retry and shows the Try again dialog on the first failure. Try again passes this
     * same count, so each press sends exactly one more attempt.
     */
    public static final int API_FAIL_RETRY_CNT = 0;
    /**
     * Request code checked in onRequestPermissionsResult. The Wi-Fi code below is also passed to
     * startActivityForResult in wifiScanRequestDialog, and both result handlers only log it.
     */
    private static final int REQUESTCODE_LOCATION = 99;
    private static final int REQUESTCODE_WIFI_SCAN_ALWAYS_AVAILABLE = 100;

    /**
     * Set by GeolocationPermissionRequestDialog when the permission state is 1, and cleared by
     * startLocationController. onResume and the permission dialog's confirm handler start the
     * location controller only when location permission was missing before the dialog and is
     * present now.
     */
    private boolean mNoLocationPermissionB4 = false;

    /**
     * Page ids stored in mShowingPage. Only arrival and departure are public, because callers pass
     * them to goToArriveDepartFragment and isArrival compares against the departure value.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_RULE = 1;
    private static final int PAGE_EDIT_LOCATION = 2;
    public static final int PAGE_ARRIVAL_SETTING = 3;
    public static final int PAGE_DEPARTURE_SETTING = 4;

    /**
     * Bound by ButterKnife.bind in onCreate. Made visible by displayProcessing and hidden by
     * hideProcessing, which also control the window's touch blocking.
     */
    @BindView(R.id.geolocation_progressbar)
    ProgressBar mProgressBar;

    @BindView(R.id.geolocation_main_scrollview)
    ScrollView mScrollView;

    /**
     * Stays empty when the intent has no extras. onBackPressed skips the unsaved-changes check
     * when the id is empty.
     */
    private String mLocationId = "";
    private String mLocationName = "";
    /**
     * doBackPressed reads this to decide the page after a pop. It must be set before each fragment
     * transaction, as the goTo methods do, or back handling will map to the wrong page.
     */
    private int mShowingPage = PAGE_MAIN;
    /**
     * -1 means the rule page was opened for a new zone, so isRulePageEdit returns false. Any value
     * of 0 or more is the id of an existing zone being edited.
     */
    private int mRuleSeletedLocationZoneId = -1;
    /**
     * Rule and trigger choices are held by the activity rather than by a fragment, so they outlive
     * each fragment that a replace() transaction swaps out.
     */
    private ChoiceItem mArrivalRule;
    private ChoiceItem mArrivalTrigger;
    private ChoiceItem mDepartureRule;
    private ChoiceItem mDepartureTrigger;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled in onConnected from the fused provider and stays null until then. onStart reconnects
     * the client only while this is null.
     */
    private Location mLastLocation;
    /**
     * Only set when the intent has extras. It is taken from the geolocation manager's
     * getOrCreateLocation and overwritten with the server's latitude and longitude in
     * getLocationRequest.
     */
    private Location mDevicesLocation;

    /**
     * Set by displayProcessing and read once by finishAPI, which clears it before calling
     * onBackPressed.
     */
    private boolean mDoBackWhenFinish = false;
    /**
     * Ids of zones still waiting for their update response in an active-phone batch.
     * updateLocationZonesRequest removes each id as its response arrives and calls finishAPI only
     * when the list becomes empty.
     */
    private List<Integer> mActivePhoneUpdateList = new ArrayList<>();
    /**
     * Ids of this user's zones whose rules have not been fetched yet. The zones response fills it,
     * and each rule response removes one id. When it becomes empty, the load moves on to the IR
     * feature step.
     */
    private List<Integer> mRuleNotYetGetList = new ArrayList<>();
    /**
     * Keys of the devices still waiting for an IR feature response. The load finishes when the
     * last response empties this list.
     */
    private List<String> mIrFeatureYetGetList = new ArrayList<>();

    /**
     * The permission dialog while it is open. The field is non-null only between its creation and
     * its listener's first result, which sets it back to null.
     */
    private AppDialog mSmartEventPermissionDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geolocation_activity);
        // Binding has to follow setContentView, because the annotated views must already be
        // inflated.
        ButterKnife.bind(this);
        setTitle(getString(R.string.Geolocation_GeolocationTitle));
        setV2ActionBarStyle("");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mLocationId = extras.getString(ARG_LOCATION_ID, "");
            mLocationName = extras.getString(ARG_LOCATION_NAME, "");
            // Creates the location entry in the geolocation manager if it is missing, so the
            // coordinate setters in getLocationRequest have an object to write to.
            mDevicesLocation = AmbiApplication.getInstance().getGeolocationManager().getOrCreateLocation(mLocationId);
        }

        // Builds the client once per activity instance. onStart and onStop connect and disconnect
        // it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        initGeolocationData();
    }

    /**
     * Chooses between cached and fresh data. If the manager reports the location as fresh, the
     * main fragment is shown at once. Otherwise the touch-blocking overlay is raised and the load
     * chain starts. When the device is offline, a dialog is shown instead: Try again runs this
     * check again, and Cancel closes the activity, because the screen has no data to show.
     */
    private void initGeolocationData() {
        if (AmbiApplication.getInstance().getGeolocationManager().isLocationFresh(getLocationId())) {
            startMain();
        } else {
            // Passes false so that finishAPI, at the end of the load, only hides the overlay and
            // does not go back.
            displayProcessing(false);
            if (AmbiUtils.isNetworkConnected(this)) {
                getLocationRequest(mLocationId, API_FAIL_RETRY_CNT);
            } else {
                final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_NetworkConnectivityErrorMessage),
                        getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                dialog.setListener(new AppDialog.DialogListener() {
                    @Override
                    public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                        if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                            initGeolocationData();
                        } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                            finish();
                        }
                        // The listener is detached after its one answer, so the dialog no longer
                        // holds a reference to this activity.
                        dialog.setListener(null);
                    }
                });
                dialog.attachActivity(this);
            }
        }
    }

    public ScrollView getScollView() {
        return mScrollView;
    }

    public String getLocationId() {
        return mLocationId;
    }

    public String getLocationName() {
        return mLocationName;
    }

    /**
     * Returns true on every page except the departure setting, including the main and rule pages.
     */
    public boolean isArrival() {
        return mShowingPage != PAGE_DEPARTURE_SETTING;
    }

    public boolean isRulePageEdit() {
        return mRuleSeletedLocationZoneId >= 0;
    }

    public int getRuleSelectedLocationZoneId() {
        return mRuleSeletedLocationZoneId;
    }

    public ChoiceItem getArrivalRule() {
        return mArrivalRule;
    }

    public ChoiceItem getArrivalTrigger() {
        return mArrivalTrigger;
    }

    public ChoiceItem getDepartureRule() {
        return mDepartureRule;
    }

    public ChoiceItem getDepartureTrigger() {
        return mDepartureTrigger;
    }

    public void setArrivalRule(ChoiceItem item) {
        mArrivalRule = item;
    }

    public void setArrivalTrigger(ChoiceItem item) {
        mArrivalTrigger = item;
    }

    public void setDepartureRule(ChoiceItem item) {
        mDepartureRule = item;
    }

    public void setDepartureTrigger(ChoiceItem item) {
        mDepartureTrigger = item;
    }

    @Override
    public void onBackPressed() {
        // The tag "rule" matches the one given in goToRuleFragment. The cast below depends on that
        // fragment being a GeolocationFragmentRule.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("rule");
        // The unsaved-changes prompt only applies on the rule page when an existing zone, not yet
        // deleted, is being edited and a location is known. Every other case goes straight back.
        if (fragment != null && mShowingPage == PAGE_RULE && isRulePageEdit() && !getLocationId().isEmpty()
                && AmbiApplication.getInstance().getGeolocationManager().getZones(getLocationId()).containsKey(String.valueOf(getRuleSelectedLocationZoneId()))) {
            // The containsKey check just above has confirmed the zone exists, keyed by its id as a
            // string (zone 7 is stored under "7"), so this call returns the stored zone.
            Zone zone = AmbiApplication.getInstance().getGeolocationManager().getOrCreateZone(getLocationId(), getRuleSelectedLocationZoneId());
            // The prompt appears only when the fragment's current choices differ from the stored
            // zone. Otherwise back goes straight through.
            if (((GeolocationFragmentRule) fragment).isRuleChanged(zone)) {
                final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_ChangesNotYetSaveErrorMessage),
                        getString(R.string.CommonString_Confirm), getString(R.string.CommonString_Cancel));
                dialog.setListener(new AppDialog.DialogListener() {
                    @Override
                    public void onResult(AppDialog.DialogListener.ButtonAction action, int which, String value1, String value2) {
                        // Confirm saves through the fragment instead of leaving the page. Cancel
                        // throws the edits away and goes back.
                        if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                            ((GeolocationFragmentRule) fragment).submitRule();
                        } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                            doBackPressed();
                        }
                        dialog.setListener(null);
                    }
                });
                dialog.attachActivity(this);
                // Returns early so the default back step below does not run while the prompt is
                // still unanswered.
                return;
            }
        }
        doBackPressed();
    }

    /**
     * Pops the top fragment immediately, so it is gone before the page id is updated. Example:
     * from PAGE_DEPARTURE_SETTING (4) the page becomes PAGE_RULE (1), and from PAGE_EDIT_LOCATION
     * (2) it becomes PAGE_MAIN (0). With an empty back stack, the activity's default back handling
     * closes the screen.
     */
    private void doBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            mShowingPage = mShowingPage == PAGE_ARRIVAL_SETTING || mShowingPage == PAGE_DEPARTURE_SETTING ? PAGE_RULE : PAGE_MAIN;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE stops the window from taking touches while a request is running. It stays
     * set until hideProcessing clears it, which finishAPI does. Passing true makes finishAPI go
     * back once the work ends.
     */
    public void displayProcessing(boolean doBackWhenFinish) {
        mDoBackWhenFinish = doBackWhenFinish;
        mProgressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void hideProcessing() {
        mProgressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void startMain() {
        initMainFragment();
        AppDialog.resetFlags();
    }

    /**
     * Replaces the content with a new main fragment and does not add it to the back stack.
     * commitAllowingStateLoss is used because this runs from network response callbacks, which can
     * arrive after the activity state is saved. The isFinishing guard skips the transaction once
     * the activity is closing.
     */
    public void initMainFragment() {
        mShowingPage = PAGE_MAIN;
        if (!isFinishing()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.geolocation_content, new GeolocationFragment(), "main")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The rule fragment goes on the back stack above main, so back returns to main. Pass -1 to
     * create a zone, or an existing zone id to edit it.
     */
    public void goToRuleFragment(int locationZoneId) {
        mShowingPage = PAGE_RULE;
        mRuleSeletedLocationZoneId = locationZoneId;
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, R.anim.fragment_back_slide_in_right, R.anim.fragment_back_slide_out_left)
                .replace(R.id.geolocation_content, new GeolocationFragmentRule(), "rule")
                .addToBackStack("main")
                .commit();
    }

    public void goToEditLocationFragment() {
        mShowingPage = PAGE_EDIT_LOCATION;
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, R.anim.fragment_back_slide_in_right, R.anim.fragment_back_slide_out_left)
                .replace(R.id.geolocation_content, new GeolocationFragmentEditLocation(), "edit_location")
                .addToBackStack("main")
                .commit();
    }

    /**
     * Stacks on top of the rule fragment. PAGE should be PAGE_ARRIVAL_SETTING or
     * PAGE_DEPARTURE_SETTING, because isArrival and doBackPressed compare mShowingPage with
     * exactly those two values.
     */
    public void goToArriveDepartFragment(int PAGE) {
        mShowingPage = PAGE;
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, R.anim.fragment_back_slide_in_right, R.anim.fragment_back_slide_out_left)
                .replace(R.id.geolocation_content, new GeolocationFragmentArriveDeparture(), "Arrival_Departure")
                .addToBackStack("rule")
                .commit();
    }

    public void goToIntroActivity() {
        Intent intent = new Intent(this, GeolocationIntroActivity.class);
        startActivity(intent);
    }

    @SuppressWarnings("unused")
    private void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(0);
            fragmentManager.popBackStack(bse.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onResume() {
        // The AppDialog flags are static and set outside this activity's lifecycle, for example by
        // ShowLocationNeverAskAgainDialog. Each flag is cleared before it is acted on, so a single
        // setting is handled on a single resume.
        super.onResume();
        if (AppDialog.isLocationGranted()) {
            AppDialog.setLocationGranted(false);
            if (LocationUtils.hasLocationPermission(true, true)) {
                startLocationController();
            }
        }
        if (AppDialog.isPermissionGranted()) {
            AppDialog.setPermissionGranted(false);
            updateSmartEventPermissionDialog();
            if (mNoLocationPermissionB4 && LocationUtils.hasLocationPermission(true, true)) {
                startLocationController();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    /****** permission and settings *****/
    public void ShowLocationNeverAskAgainDialog(final Activity ac) {
        final AppDialog dlg = AppDialog.newSingleButtonDialog("", getString(R.string.Onboarding_LocationNeverAskAgain), getString(R.string.CommonString_OK), "");
        dlg.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction action, int which, String value1, String value2) {
                if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                    if (!AppDialog.isRationaleRequested() && LocationUtils.isLocationNeverAskAgain(ac)) {
                        AppDialog.setPermissionGranted(true);
                    }
                }
                dlg.setListener(null);
            }
        });
        dlg.attachActivity(ac);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission in the result is examined. If a rationale should be shown, the
        // user denied but can be asked again, so it only logs. Otherwise a granted permission
        // starts location work and updates the open permission dialog, and a refused one is
        // treated as never ask again.
        if (requestCode == REQUESTCODE_LOCATION) {
            // Android can deliver an empty array when the request is interrupted, so there is no
            // permission to read at index 0.
            if (permissions.length <= 0) {
                return;
            }
            String permission = permissions[0];

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Log.e("ambigeo", "permission deny");
            } else {
                if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("ambigeo", "permission allow");
                    startLocationController();
                    updateSmartEventPermissionDialog();
                } else {
                    Log.e("ambigeo", "permission set to never ask again");
                    ShowLocationNeverAskAgainDialog(this);
                }
            }
        } else if (requestCode == REQUESTCODE_WIFI_SCAN_ALWAYS_AVAILABLE) {
            Log.e("ambigeo", "wifi scan always: onRequestPermissionsResult");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the Wi-Fi scan result. Nothing else depends on what the user chose in that
        // system screen.
        if (requestCode == REQUESTCODE_WIFI_SCAN_ALWAYS_AVAILABLE) {
            Log.e("ambigeo", "wifi scan always: onActivityResult");
        }
    }

    // Show geolocation permission request dialog
    public void GeolocationPermissionRequestDialog() {
        // 0: everything granted, 1: location permission missing
        final int perm = LocationUtils.getLocationPermissionState(this);

        // The flag is reset on each call and set only for state 1, so an earlier dialog's state
        // does not carry over.
        mNoLocationPermissionB4 = false;
        if (perm == 1) {
            mNoLocationPermissionB4 = true;
        }
        // Any state other than 0 shows the dialog. If the dialog is already open, the method
        // returns so a second copy is not stacked on it. State 0 goes straight on to the Wi-Fi
        // scan prompt.
        if (perm != 0) {
            if (mSmartEventPermissionDialog != null && mSmartEventPermissionDialog.isDialogShowing()) {
                return;
            }

            // Each of the three items is paired with the key or settings action that AppDialog
            // uses for it: "location", "notification" and the battery optimization settings
            // screen.
            mSmartEventPermissionDialog = AppDialog.newPermissionDialog(getResources().getString(R.string.Geolocation_GeolocationTitle),
                    getResources().getString(R.string.SmartEvent_Permission_RequestTitle),
                    getResources().getString(R.string.CommonString_OK),
                    getResources().getString(R.string.SmartEvent_Permission_EnableLocation),
                    "location",
                    getResources().getString(R.string.SmartEvent_Permission_EnableNotification),
                    "notification",
                    getResources().getString(R.string.SmartEvent_Permission_IgnoreBatteryOptimization),
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

            mSmartEventPermissionDialog.setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(AppDialog.DialogListener.ButtonAction action, int which, String value1, String value2) {
                    // The null check stops a late callback from running after the field has been
                    // cleared. Every answer detaches the listener and clears the field, so the
                    // next call builds a new dialog.
                    if (mSmartEventPermissionDialog != null) {
                        if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                            // Starts the location controller only when permission was missing
                            // before the dialog and is present now. Then it continues to the Wi-Fi
                            // scan prompt.
                            if (mNoLocationPermissionB4 && LocationUtils.hasLocationPermission(true, true)) {
                                startLocationController();
                            }
                            wifiScanRequestDialog();
                        }
                        mSmartEventPermissionDialog.setListener(null);
                        mSmartEventPermissionDialog = null;
                    }
                }
            });
            mSmartEventPermissionDialog.attachActivity(this);
        } else {
            wifiScanRequestDialog();
        }
    }

    /**
     * Clears the flag first, so the checks in onResume and the dialog do not start the controller
     * a second time. Then it asks the application to restart its location handling.
     */
    private void startLocationController() {
        mNoLocationPermissionB4 = false;
        AmbiApplication.getInstance().resetRelocation(true);
    }

    /**
     * Only acts while the permission dialog is open. Once everything is granted (state 0), it logs
     * that fact, closes the dialog and moves to the Wi-Fi prompt. Otherwise it logs the dialog's
     * own description of which items are still off.
     */
    private void updateSmartEventPermissionDialog() {
        if (mSmartEventPermissionDialog != null && mSmartEventPermissionDialog.isDialogShowing()) {
            final int perm = LocationUtils.getLocationPermissionState(GeolocationActivity.this);
            if (perm == 0) {
                // The three values are literal true, because this branch runs only when the
                // permission state is 0.
                final Boolean locationGranted = true;
                final Boolean notificationGranted = true;
                final Boolean batteryGranted = true;
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                        "category=GEO_PERMISSION location=" + Boolean.toString(locationGranted) + " notification=" + Boolean.toString(notificationGranted) + " battery=" + Boolean
                                .toString(batteryGranted));
                mSmartEventPermissionDialog.dismissDialog();
                wifiScanRequestDialog();
            } else {
                final View dialogContent = mSmartEventPermissionDialog.getDialog().findViewById(R.id.smartEventPermissionRequestDialogId);
                final String report = mSmartEventPermissionDialog.describePermissions(dialogContent);
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GEO_PERMISSION " + report);
            }
        }
    }

    private void wifiScanRequestDialog() {
        // isScanAlwaysAvailable and its request intent exist from API 18 (JELLY_BEAN_MR2). The
        // prompt is sent only when scanning is not already always available. The catch covers
        // devices with no activity for the intent or without the method, and in that case the
        // prompt is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null && !wm.isScanAlwaysAvailable()) {
                try {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=GEO_PERMISSION status=REQUEST_WIFI_ALWAYS_SCAN");
                    startActivityForResult(new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE), REQUESTCODE_WIFI_SCAN_ALWAYS_AVAILABLE);
                } catch (ActivityNotFoundException | NoSuchMethodError e) {
                    // we've done what we can
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Connects only until a location has been received. After that, later starts reuse the
        // location they already have.
        if (mLastLocation == null) {
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Disconnects only a connected client, which is what onStart's conditional connect leaves
        // behind.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public synchronized void onConnected(Bundle connectionHint) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("edit_location");
            if (fragment != null) {
                ((GeolocationFragmentEditLocation) fragment).showLastLocation();
            }
        }
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public Location getDevicesLocation() {
        return mDevicesLocation;
    }

    public boolean isLastLocationReceived() {
        return mLastLocation != null;
    }

    /**
     * Every write request ends here, and so does a load that finishes. On success the manager's
     * location data is reset and location handling is restarted. The overlay is always hidden. A
     * pending go-back request is then used once, through onBackPressed, so the rule page's
     * unsaved-changes check still applies.
     */
    private void finishAPI(boolean success) {
        if(success){
            AmbiApplication.getInstance().getGeolocationManager().resetLocation();
            startLocationController();
        }
        hideProcessing();
        if (mDoBackWhenFinish) {
            mDoBackWhenFinish = false;
            onBackPressed();
        }
    }

    /**
     * First step of the load chain. startMs times the request for the error log. retry is how many
     * automatic repeats remain before the Try again dialog is shown.
     */
    public void getLocationRequest(final String locationId, final int retry) {
        final long startMs = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new LocationByIdRequest(locationId), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "getLocation: " + response);
                try {
                    // Coordinates are stored only when both keys are present. Otherwise the
                    // earlier values are kept. A JSON error is caught here, so parsing returns
                    // normally.
                    if (response.has("latitude") && response.has("longitude")) {
                        AmbiApplication.getInstance().getGeolocationManager().updateLocation(locationId, response.getDouble("latitude"), response.getDouble("longitude"));
                        mDevicesLocation.setLatitude(response.getDouble("latitude"));
                        mDevicesLocation.setLongitude(response.getDouble("longitude"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            public void handleResult(Void result) {
                // Always moves on to the zone list with a retry count of 0, whether or not
                // coordinates were found.
                getGeolocationLocationZonesRequest(locationId, 0);
            }

            @Override
            public void onError(VolleyError e) {
                HttpClientFactory.logApiError(e, startMs, "GET", "Location", locationId);
                // Example with retry 2: the request repeats with 1, then 0, and the next failure
                // shows the dialog. Cancel closes the activity, because the screen cannot be built
                // without this data.
                if (retry > 0) {
                    getLocationRequest(locationId, retry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_GetAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                getLocationRequest(locationId, API_FAIL_RETRY_CNT);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finish();
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }

    private void getGeolocationLocationZonesRequest(final String locationId, final int retry) {
        final long startMs = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneQueryRequest(locationId, false), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "LocationZones: " + response);
                int id;
                String user_id;
                // Cleared before parsing, so ids from an earlier load do not stay pending.
                mRuleNotYetGetList.clear();
                try {
                    JSONArray zoneArray = response.getJSONArray("data");
                    for (int i = 0; i < zoneArray.length(); i++) {
                        JSONObject zone = zoneArray.getJSONObject(i);
                        id = zone.getInt("id");
                        user_id = "";
                        // The owner id is read from a nested user object or from a flat user_id
                        // field. Example: {"id":5,"user":{"id":"u1"}} is stored when the logged-in
                        // user is "u1", and 5 is queued for its rules. Zones owned by no one or by
                        // other users are left out.
                        if (zone.has("user")) {
                            user_id = zone.getJSONObject("user").getString("id");
                        } else if (zone.has("user_id")) {
                            user_id = zone.getString("user_id");
                        }
                        if (!user_id.isEmpty()) {
                            if (user_id.equals(AmbiApplication.getInstance().getLoginManager().getUserId())) {
                                AmbiApplication.getInstance().getGeolocationManager().updateZone(locationId, id, zone, false);
                                mRuleNotYetGetList.add(id);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Drops the manager's zones for this location whose ids were not kept above. This
                // also runs after a JSON error, using only the ids parsed before the error.
                AmbiApplication.getInstance().getGeolocationManager().removeMissingZones(locationId, mRuleNotYetGetList);
                return null;
            }

            public void handleResult(Void result) {
                // Sends one rule request per zone, all at once. The last response to arrive
                // continues the chain. With no zones, the load finishes here and the IR feature
                // step is skipped.
                if (mRuleNotYetGetList.size() > 0) {
                    for (int i = 0; i < mRuleNotYetGetList.size(); i++) {
                        getGeolocationLocationZoneRulesRequest(locationId, mRuleNotYetGetList.get(i), 0);
                    }
                } else {
                    finishAPI(true);
                    startMain();
                }
            }

            @Override
            public void onError(VolleyError e) {
                HttpClientFactory.logApiError(e, startMs, "GET", "LocationZones", String.valueOf(locationId));
                if (retry > 0) {
                    getGeolocationLocationZonesRequest(locationId, retry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_GetAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                getGeolocationLocationZonesRequest(locationId, API_FAIL_RETRY_CNT);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finish();
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }

    /**
     * Fetches one zone's rules and stores each entry of "data" under that zone. It is called for
     * each queued zone during the load, and it can also be called from outside this class.
     */
    public void getGeolocationLocationZoneRulesRequest(final String locationId, final int zoneId, final int retry) {
        final long startMs = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneRulesRequest(zoneId), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "LocationZoneRules: " + response);
                try {
                    JSONArray rules = response.getJSONArray("data");
                    for (int i = 0; i < rules.length(); i++) {
                        JSONObject rule = rules.getJSONObject(i);
                        AmbiApplication.getInstance().getGeolocationManager().updateZoneRule(locationId, zoneId, rule);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            public void handleResult(Void result) {
                // The cast selects remove(Object), which removes by value. With the list [5, 9]
                // and zone 5, remove(5) as an int would mean index 5 and throw.
                mRuleNotYetGetList.remove((Integer) zoneId);
                // Only the response that empties the list starts the IR feature step. Earlier
                // responses return without doing anything more.
                if (mRuleNotYetGetList.size() == 0) {
                    doGetIrFeatureForAllDevices();
                }
            }

            @Override
            public void onError(VolleyError e) {
                HttpClientFactory.logApiError(e, startMs, "GET", "LocationZoneRules", String.valueOf(zoneId));
                if (retry > 0) {
                    getGeolocationLocationZoneRulesRequest(locationId, zoneId, retry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_GetAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                getGeolocationLocationZoneRulesRequest(locationId, zoneId, API_FAIL_RETRY_CNT);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finish();
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }

    /**
     * A device is queued only if it has position 0, its getModel() value equals this screen's
     * location id, its address is set, and its session has modes and a name. Each queued device
     * gets its own request. If none qualify, the load finishes at once.
     */
    private synchronized void doGetIrFeatureForAllDevices() {
        mIrFeatureYetGetList.clear();
        for (final DeviceItem bg : AmbiApplication.getInstance().getDeviceManager().getDevices()) {
            if (bg.getPosition() == 0) {
                if (bg.getModel() != null && bg.getModel().equals(getLocationId())) {
                    if (!bg.getAddress().equals(Constants.UNSET_ADDRESS)) {
                        DeviceSession session = AmbiApplication.getInstance().getAppDataManager().getDevice(bg.getAddress());
                        if (!session.getSettings().getModes().isEmpty() && session.getName() != null) {
                            mIrFeatureYetGetList.add(bg.getAddress());
                            getIrFeatureRequest(session.getController(), 0);
                        }
                    }
                }
            }
        }
        if (mIrFeatureYetGetList.size() == 0) {
            finishAPI(true);
            startMain();
        }
    }

    /**
     * Fetches IR feature data by the controller's product name. The response is parsed into the
     * settings of the session that the app data manager returns for the device id.
     */
    private void getIrFeatureRequest(final Device bg, final int nTry) {
        final long startMs = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new IrFeatureRequest(bg.getProductName(), true), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                AmbiApplication.getInstance().getAppDataManager().getDevice(bg.getId())
                        .getSettings().parseData(response, true);
                return null;
            }

            public void handleResult(Void result) {
                // Each response removes its device. The one that empties the list finishes the
                // load and shows the main fragment.
                mIrFeatureYetGetList.remove(bg.getId());
                if (mIrFeatureYetGetList.size() == 0) {
                    finishAPI(true);
                    startMain();
                }
            }

            @Override
            public void onError(VolleyError err) {
                HttpClientFactory.logApiError(err, startMs, "GET", "Geo_IrFeature", bg.getId());
                if (nTry > 0) {
                    getIrFeatureRequest(bg, nTry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_GetAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                getIrFeatureRequest(bg, API_FAIL_RETRY_CNT);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finish();
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "DeviceDetail");
    }

    /**
     * Both callbacks are empty. After a failed or suspended connection, mLastLocation simply stays
     * as it was.
     */
    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(ConnectionResult result) {}

    /**
     * Creates a zone for the location. Parsing returns the new id, or -1 if "data" or "id" is
     * missing. With hasRules the chain goes on to create the rule for that id. Otherwise it ends
     * in finishAPI(true). Cancel in the failure dialog ends with finishAPI(false), which hides the
     * overlay without resetting location data and does not close the activity.
     */
    public void newLocationZonesRequest(final String locationId, final String identifier, final boolean enable, final float radius,
                                        final boolean hasRules, final String ruleName, final JSONObject enter_trigger, final JSONObject leave_trigger, final String device_ids,
                                        final int retry) {
        final long startMs = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneCreateRequest(locationId, identifier, enable, radius), new ResponseCallback<JSONObject, Integer>() {
            @Override
            public Integer parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Integer result) {
                handleResult(result);
            }

            public Integer parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "CreateLocationZones: " + response);
                int id = -1;
                JSONObject data;
                try {
                    data = response.getJSONObject("data");
                    id = data.getInt("id");
                    AmbiApplication.getInstance().getGeolocationManager().updateZone(locationId, id, data, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpClientFactory.logApiSuccess(response, "enabled=" + Boolean.toString(enable) + " radius=" + radius, startMs, "CREATE", "LocationZones_" + locationId, AppUtils.getDeviceInfo());
                return id;
            }

            public void handleResult(Integer result) {
                if (hasRules) {
                    newLocationZoneRulesRequest(locationId, result, ruleName, enter_trigger, leave_trigger, device_ids, 0);
                } else {
                    finishAPI(true);
                }
            }

            @Override
            public void onError(VolleyError err) {
                HttpClientFactory.logApiError(err, startMs, "CREATE", "LocationZones_" + locationId, AppUtils.getDeviceInfo());
                if (retry > 0) {
                    newLocationZonesRequest(locationId, identifier, enable, radius, hasRules, ruleName, enter_trigger, leave_trigger, device_ids, retry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_SendAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                newLocationZonesRequest(locationId, identifier, enable, radius, hasRules, ruleName, enter_trigger, leave_trigger, device_ids, 0);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finishAPI(false);
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }

    /**
     * enter and leave must be non-null, because the log line calls toString on both. The created
     * rule is stored under zoneId from the response's "data".
     */
    public void newLocationZoneRulesRequest(final String locationId, final int zoneId, final String name, final JSONObject enter, final JSONObject leave,
                                            final String deviceIds, final int retry) {
        final long startMs = System.currentTimeMillis();
        Log.e("ambireq", "CreateLocationZoneRules: " + zoneId + " , " + name + " , " + enter.toString() + " , " + leave.toString() + " , " + deviceIds);
        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneRulesCreateRequest(zoneId, name, enter, leave, deviceIds), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "CreateLocationZoneRules: " + response);
                JSONObject data;
                try {
                    data = response.getJSONObject("data");
                    AmbiApplication.getInstance().getGeolocationManager().updateZoneRule(locationId, zoneId, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpClientFactory.logApiSuccess(response, "name=" + name + " device_ids=" + deviceIds, startMs, "CREATE", "LocationZoneRules_" + zoneId, AppUtils.getDeviceInfo());
                return null;
            }

            public void handleResult(Void result) {
                finishAPI(true);
            }

            @Override
            public void onError(VolleyError err) {
                HttpClientFactory.logApiError(err, startMs, "CREATE", "LocationZoneRules_" + zoneId, AppUtils.getDeviceInfo());
                if (retry > 0) {
                    newLocationZoneRulesRequest(locationId, zoneId, name, enter, leave, deviceIds, retry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_SendAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                newLocationZoneRulesRequest(locationId, zoneId, name, enter, leave, deviceIds, 0);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finishAPI(false);
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }

    /**
     * Joins the zone ids with commas. Example: zones 3, 8 and 12 give "3,8,12". An empty list
     * gives "", and the request is still sent.
     */
    public void updateLocationZonesActivePhone(final String identifier, final List<Zone> zones) {
        String IdList = "";
        for (int i = 0; i < zones.size(); i++) {
            if (IdList.isEmpty()) {
                IdList = String.valueOf(zones.get(i).getId());
            } else {
                IdList = IdList + "," + String.valueOf(zones.get(i).getId());
            }
        }
        updateLocationZonesActivePhoneRequest(identifier, IdList, zones, 0);
    }

    public void updateLocationZonesActivePhoneRequest(final String identifier, final String locationZoneIds, final List<Zone> zones, final int retry) {
        final long startMs = System.currentTimeMillis();

        // One bulk request carries all zone ids together with this phone's identifier.
        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneBulkRequest(locationZoneIds, AppUtils.getDeviceId()), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            // Every given zone is marked active for identifier once any response arrives. The body
            // of the response is only logged.
            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "UpdateLocationZonesActivePhone: " + response);
                for (int i = 0; i < zones.size(); i++) {
                    AmbiApplication.getInstance().getGeolocationManager().activateZone(identifier, zones.get(i).getId());
                }
                HttpClientFactory.logApiSuccess(response, "location_zone_ids=" + locationZoneIds, startMs, "UPDATE", "LocationZonesActivePhone", AppUtils.getDeviceInfo());
                return null;
            }

            public void handleResult(Void result) {
                finishAPI(true);
            }

            @Override
            public void onError(VolleyError err) {
                HttpClientFactory.logApiError(err, startMs, "UPDATE", "LocationZonesActivePhone_" + locationZoneIds, AppUtils.getDeviceInfo());
                if (retry > 0) {
                    updateLocationZonesActivePhoneRequest(identifier, locationZoneIds, zones, retry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_ErrorMessageSettingActivePhone),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                updateLocationZonesActivePhoneRequest(identifier, locationZoneIds, zones, 0);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finishAPI(false);
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }


    /**
     * Updates a zone's name, enabled state and radius, then picks how to continue. With hasRules,
     * it updates the rule when ruleIdId is 0 or more and creates one when it is negative. A zone
     * that is part of an active-phone batch finishes only when its id is the last one left in
     * mActivePhoneUpdateList. Any other update finishes at once.
     */
    public void updateLocationZonesRequest(final String locationId, final int zoneId, final String name, final boolean enable, final float radius,
                                           final boolean hasRules, final int ruleIdId, final String ruleName, final JSONObject enter_trigger, final JSONObject leave_trigger,
                                           final String device_ids, final int retry, final boolean isActivePhoneUpdated) {
        final long startMs = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneUpdateRequest(zoneId, name, enable, radius), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "UpdateLocationZones: " + response);
                JSONObject data;
                try {
                    data = response.getJSONObject("data");
                    AmbiApplication.getInstance().getGeolocationManager().updateZone(locationId, zoneId, data, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpClientFactory.logApiSuccess(response, "enabled=" + Boolean.toString(enable) + " radius=" + radius, startMs, "UPDATE", "LocationZones_" + zoneId, AppUtils.getDeviceInfo());
                return null;
            }

            public void handleResult(Void result) {
                if (hasRules) {
                    if (ruleIdId >= 0) {
                        updateLocationZoneRulesRequest(locationId, zoneId, ruleIdId, ruleName, enter_trigger, leave_trigger, device_ids, 0);
                    } else {
                        newLocationZoneRulesRequest(locationId, zoneId, ruleName, enter_trigger, leave_trigger, device_ids, 0);
                    }
                } else if (isActivePhoneUpdated) {
                    // The cast removes the zone id by value, not by index, as in the rules step.
                    mActivePhoneUpdateList.remove((Integer) zoneId);
                    if (mActivePhoneUpdateList.size() == 0) {
                        finishAPI(true);
                    }
                } else {
                    finishAPI(true);
                }
            }

            @Override
            public void onError(VolleyError err) {
                HttpClientFactory.logApiError(err, startMs, "UPDATE", "LocationZones_" + zoneId, AppUtils.getDeviceInfo());
                if (retry > 0) {
                    updateLocationZonesRequest(locationId, zoneId, name, enable, radius, hasRules, ruleIdId, ruleName, enter_trigger, leave_trigger, device_ids, retry - 1, isActivePhoneUpdated);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_SendAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                updateLocationZonesRequest(locationId, zoneId, name, enable, radius, hasRules, ruleIdId, ruleName, enter_trigger, leave_trigger, device_ids, 0, isActivePhoneUpdated);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finishAPI(false);
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }

    /**
     * The request is addressed by rule id, but the result is stored under zoneId. The caller must
     * pass the zone that owns the rule.
     */
    public void updateLocationZoneRulesRequest(final String locationId, final int zoneId, final int ruleId, final String name, final JSONObject enter, final JSONObject leave,
                                               final String deviceIds, final int retry) {
        final long startMs = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneRuleUpdateRequest(ruleId, name, enter, leave, deviceIds), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "UpdateLocationZoneRules: " + response);
                JSONObject data;
                try {
                    data = response.getJSONObject("data");
                    AmbiApplication.getInstance().getGeolocationManager().updateZoneRule(locationId, zoneId, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpClientFactory.logApiSuccess(response, "name=" + name + " device_ids=" + deviceIds, startMs, "UPDATE", "LocationZoneRules_" + ruleId, AppUtils.getDeviceInfo());
                return null;
            }

            public void handleResult(Void result) {
                finishAPI(true);
            }

            @Override
            public void onError(VolleyError err) {
                HttpClientFactory.logApiError(err, startMs, "UPDATE", "LocationZoneRules_" + ruleId, AppUtils.getDeviceInfo());
                if (retry > 0) {
                    updateLocationZoneRulesRequest(locationId, zoneId, ruleId, name, enter, leave, deviceIds, retry - 1);
                } else {
                    final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_SendAPIFailErrorMessage),
                            getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                            if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                updateLocationZoneRulesRequest(locationId, zoneId, ruleId, name, enter, leave, deviceIds, 0);
                            } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                finishAPI(false);
                            }
                            dialog.setListener(null);
                        }
                    });
                    dialog.attachActivity(GeolocationActivity.this);
                }
            }
        }, "Geolocation");
    }


    /**
     * Sends the zone request and, on success, removes the zone from the manager. It then ends in
     * finishAPI(true), which also resets the location data.
     */
    public void deleteZoneRequest(final String locationId, final int zoneId, final int retry) {
        final long startMs = System.currentTimeMillis();
        Log.e("ambireq", "DeleteZone: " + zoneId);
        ApiClient.getInstance().getRequestManager().addRequest(new LocationZoneRequest(zoneId), new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                return parseJsonResponse(response);
            }

            @Override
            public void onResult(Void result) {
                handleResult(result);
            }

            public Void parseJsonResponse(JSONObject response) {
                Log.e("ambireq", "DeleteZone: " + response);
                AmbiApplication.getInstance().getGeolocationManager().deleteZone(locationId, zoneId);
                HttpClientFactory.logApiSuccess(response, "", startMs, "DELETE", "LocationZones_" + zoneId, AppUtils.getDeviceInfo());
                return null;
            }

            public void handleResult(Void result) {
                finishAPI(true);
            }

            @Override
            public void onError(VolleyError err) {
                // zone already gone on the server
                if (err.networkResponse != null && err.networkResponse.statusCode == 404) {
                    // The local copy is dropped to match the server. finishAPI(false) ends the
                    // request without a retry, a dialog or an error log, and without resetting the
                    // location data.
                    AmbiApplication.getInstance().getGeolocationManager().deleteZone(locationId, zoneId);
                    finishAPI(false);
                } else {
                    HttpClientFactory.logApiError(err, startMs, "DELETE", "LocationZones_" + zoneId, AppUtils.getDeviceInfo());
                    // Any other error follows the usual pattern: retries while the count is above
                    // zero, then Try again or Cancel, where Cancel keeps the zone locally.
                    if (retry > 0) {
                        deleteZoneRequest(locationId, zoneId, retry - 1);
                    } else {
                        final AppDialog dialog = AppDialog.newSingleButtonDialog(getString(R.string.Geolocation_GeolocationTitle), getString(R.string.Geolocation_SendAPIFailErrorMessage),
                                getString(R.string.CommonString_TryAgain), getString(R.string.CommonString_Cancel));
                        dialog.setListener(new AppDialog.DialogListener() {
                            @Override
                            public void onResult(AppDialog.DialogListener.ButtonAction action, int type, String textFirst, String textSecond) {
                                if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                    deleteZoneRequest(locationId, zoneId, 0);
                                } else if (action == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                    finishAPI(false);
                                }
                                dialog.setListener(null);
                            }
                        });
                        dialog.attachActivity(GeolocationActivity.this);
                    }
                }
            }
        }, "Geolocation");
    }
}

/*
 * Runs the air-conditioner remote pairing test and builds the screens around it. startPairingTest
 * sends a trial IR signal for the candidate profile at the current index. If the user confirms the
 * unit reacted, uploadLastState, registerAppliance and loadApplianceProfile run as a chain of
 * callbacks, each step starting the next when it succeeds. A failure in any step opens
 * showFailureDialog with a code that chooses which step to retry. The fields hold state shared
 * across that chain and the later screens: the profile list, the chosen index, the last device
 * state, the appliance id and the loaded profile helper that saveProfileBundle summarizes for
 * setupConfirmView.
 */
package com.braterix.remote.airconditioner.mainapp.setup.pairing;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.mainapp.setup.SetupDeviceStore;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.control.ControlMode;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.control2.DeviceStatus2;
import com.braterix.remote.airconditioner.request.AbsoluteTargetRequest;
import com.braterix.remote.airconditioner.request.BetaApplianceRequest;
import com.braterix.remote.airconditioner.request.IrFeatureRequest;
import com.braterix.remote.airconditioner.request.TryRemoteRequest;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.HttpClientFactory;
import com.braterix.remote.airconditioner.net.ResponseCallback;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PairingTestHelper {

    /**
     * Candidate IR profile ids as strings; registerAppliance and getConfirmedProfileId parse them
     * with Integer.parseInt, so entries are expected to be numeric.
     */
    List<String> profileIds = new ArrayList<>();
    /**
     * Index into profileIds of the profile whose registration succeeded, or -1 until then; it is
     * copied from pendingIndex only after the appliance response parses.
     */
    int confirmedIndex = -1;
    /**
     * Index the user confirmed with the yes button, held until registration succeeds and moves it
     * into confirmedIndex.
     */
    int pendingIndex = -1;
    String deviceId;
    /**
     * Chooses where the no button and exitTest go: wizard pages when true, otherwise page 0 or
     * finishing the activity.
     */
    boolean fromSetupWizard = true;
    Resources resources;
    ConfigActivity activity;
    SetupStepCallback navigation;
    /**
     * Set from the failed-user-action flag; when true, onTestsFinished logs a failure and moves
     * forward instead of offering the recovery dialog.
     */
    boolean hasFailed;

    private String brand = "";
    private String remoteName = "";
    /**
     * Device state from the last successful try-remote reply, or null when that reply failed or
     * could not be parsed; uploadLastState skips the upload when it is null.
     */
    private JSONObject lastState;
    /**
     * Appliance id returned by registration and sent with the IR feature request; it stays empty
     * or keeps its old value if the registration reply lacks it.
     */
    private String applianceId = "";

    Button missingButton;
    Button confirmButton;
    ViewGroup container;

    /**
     * Created fresh on each loadApplianceProfile call and later read by saveProfileBundle; it
     * stays null until that call has run.
     */
    private DeviceStatus2 profileHelper;

    /**
     * Wires the intro screen: sets the title from a string resource (rendered as HTML where
     * possible) and makes the test button advance the setup flow.
     */
    public void bindTestInfo(View view, final SetupStepCallback navigation, ConfigActivity activity) {
        this.activity = activity;

        TextView title = (TextView) view.findViewById(R.id.test_title);
        AmbiUtils.setHtmlOrText(title, this.activity.getString(R.string.ACPairingTest_RemoteTestInfo));
        Button testButton = (Button) view.findViewById(R.id.test_button);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation.isNext();
            }
        });
    }

    /**
     * Resets confirmedIndex, stores the inputs for the whole test chain, binds the yes/no buttons
     * and sends the first signal for the profile at index. The listeners read the views fields
     * when clicked, so the progress bar and status text can be assigned after the listeners are
     * set.
     */
    public void startPairingTest(boolean fromFailedUserAction, String deviceId, View view, List<String> profileIds, String brand, String remoteName, SetupStepCallback navigation, ConfigActivity activity, int index, boolean fromSetupWizard) {
        this.deviceId = deviceId;
        this.activity = activity;
        this.navigation = navigation;
        this.hasFailed = fromFailedUserAction;
        this.fromSetupWizard = fromSetupWizard;

        final TestViews views = new TestViews();
        confirmedIndex = -1;
        this.profileIds = profileIds;
        this.brand = brand;
        this.remoteName = remoteName;

        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_PAIR_START_TEST"+" profileId="+this.profileIds.toString()+" Brand="+this.brand+" Remote="+this.remoteName);

        resources = view.getResources();
        views.imageView = (ImageView) view.findViewById(R.id.setup_testing_image);
        views.buttonsWrapper = view.findViewById(R.id.buttons_wrapper);
        views.yesButton = view.findViewById(R.id.button_yes);
        ((Button) views.yesButton).setText(AmbiUtils.capitalize(activity.getString(R.string.CommonString_Yes)));
        views.yesButton.setOnClickListener(

            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmbiApplication.getInstance().getAppDataManager().getController(PairingTestHelper.this.deviceId);

                    // Saves the list and the next index only when another candidate follows; with
                    // 5 profiles and index 3 it saves index 4, but at index 4 (the last) nothing
                    // is saved.
                    if (views.index < PairingTestHelper.this.profileIds.size() - 1) {
                        AmbiApplication.getInstance().getAppDataManager().getController(PairingTestHelper.this.deviceId).saveProfiles(PairingTestHelper.this.profileIds);
                        AmbiApplication.getInstance().getAppDataManager().getController(PairingTestHelper.this.deviceId).saveProfileIndex(views.index + 1);
                    }

                    // Starts the success chain with 3 retries for the state upload, so at most 4
                    // upload attempts are made.
                    uploadLastState(views, navigation, 3);
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, "category=PAIRING status=SUCCESS device_id=" + PairingTestHelper.this.deviceId);

                    // Remembered here and promoted to confirmedIndex only after registration
                    // succeeds, so a failed registration leaves getConfirmedProfileId at -1.
                    pendingIndex = views.index;

                    // Hides the result and buttons while the chain runs, so the user cannot
                    // confirm twice during the network calls.
                    views.imageView.setVisibility(View.GONE);
                    views.statusText.setVisibility(View.GONE);
                    views.buttonsWrapper.setVisibility(View.INVISIBLE);
                    views.progressBar.setVisibility(View.VISIBLE);
                }
            }

        );
        views.noButton = view.findViewById(R.id.button_no);
        ((Button) views.noButton).setText(AmbiUtils.capitalize(activity.getString(R.string.ACPairingTest_NoButtonTitle)));
        views.noButton.setOnClickListener(

            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the test for a different page depending on whether the flow started
                    // from the setup wizard.
                    if (PairingTestHelper.this.fromSetupWizard) {
                        PairingTestHelper.this.activity.onPageChange(10);
                    } else {
                        PairingTestHelper.this.activity.onPageChange(0);
                    }
                }
            }

        );
        // An indeterminate bar is used because the requests give no progress amount.
        views.progressBar = (ProgressBar) view.findViewById(R.id.setup_testing_progress);
        views.progressBar.setIndeterminate(true);
        views.statusText = (TextView) view.findViewById(R.id.setup_testing_test);

        views.index = index;

        // Sends the signal right away, so the screen starts in the sending state.
        sendTestSignal(views, navigation);
    }

    /**
     * Called when there is no profile to test. With hasFailed it logs and steps forward; otherwise
     * it clears the saved profiles and offers a dialog to go back and pick a remote another way.
     */
    public void onTestsFinished() {
        if (hasFailed) {
            AmbiApplication.getInstance().logIntercomEvent("setup-failed-remote-pair");
            AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, "category=PAIRING status=FAILED_ALL_TESTS device_id=" + deviceId);
            navigation.isNext();
            return;
        }

        // Clears the saved candidates so a later run does not resume from a stale list or index.
        AmbiApplication.getInstance().getAppDataManager().getController(deviceId).clearProfiles();
        Resources res = AmbiApplication.getInstance().getResources();

        final AppDialog dialog = AppDialog.newSingleButtonDialog(res.getString(R.string.ACPairingTest_DidNotReceivedSignalTitle), res.getString(R.string.ACPairingTest_DidNotReceivedSignalMessage), res.getString(R.string.ACPairingTest_AutoCaptureButtonTitle), res.getString(R.string.ACPairingTest_ListButtonTitle));
        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(ButtonAction action, int requestCode, String tag, String payload) {
                // The listener is removed first so the dialog does not keep a reference to this
                // helper.
                dialog.setListener((AppDialog.DialogListener) null);

                Bundle data = new Bundle();
                // arg_pick_mode is true only when the confirm button was pressed; any other action
                // passes false.
                data.putBoolean("arg_pick_mode", action == ButtonAction.CONFIRM);
                // The same bundle is passed to each of the four back steps, so the flow moves back
                // four pages carrying the choice.
                navigation.isPrevious(data);
                navigation.isPrevious(data);
                navigation.isPrevious(data);
                navigation.isPrevious(data);
            }
        });

        activity.display(dialog);
    }

    /**
     * Returns the confirmed profile as an int, or -1 when none is confirmed or the index is out of
     * range (for example after the list was replaced with a shorter one).
     */
    public int getConfirmedProfileId() {
        if (confirmedIndex == -1 || confirmedIndex >= profileIds.size()) return -1;
        return Integer.parseInt(profileIds.get(confirmedIndex));
    }

    /**
     * Views of one test screen plus the profile index being tested; one instance is shared by
     * every callback of a test run.
     */
    class TestViews {

        public View buttonsWrapper;
        public View yesButton;
        public View noButton;
        public ProgressBar progressBar;
        public TextView statusText;
        public ImageView imageView;

        int index = 0;
    }

    /**
     * Switches the screen to the received state: a beeping image, no spinner, and the yes/no
     * buttons shown through updateSignalStatus.
     */
    void showSignalReceived(final TestViews views) {
        ((TextView) views.statusText).setText(activity.getString(R.string.ACPairingTest_SignalReceived));
        views.imageView.setImageResource(R.drawable.graphic_autopair_ac_beeping);
        views.progressBar.setVisibility(View.GONE);
        updateSignalStatus(views, true);
    }

    /**
     * Shows the sending state, then asks the server to send the profile at views.index to the
     * device. A reply with a 2xx result_code yields the device state and shows the buttons; any
     * other reply, a parse error or a network error opens failure dialog code 0, whose retry calls
     * this method again.
     */
    void sendTestSignal(final TestViews views, final SetupStepCallback callback) {
        updateSignalStatus(views, false);
        views.progressBar.setVisibility(View.VISIBLE);

        // An empty list cannot be indexed, so the run ends through onTestsFinished instead of
        // sending anything.
        if (profileIds.isEmpty()) {
            onTestsFinished();
            return;
        }

        Map<String, String> extraProps = new HashMap<>();
        final String profileId = profileIds.get(views.index);
        extraProps.put("irp_id", profileId);
        AmbiApplication.getInstance().logIntercomEventWithData("AN_AC_PAIRING_TEST_REMOTE_PROFILE_ID", extraProps);

        ApiClient.getInstance().getRequestManager().addRequest(new TryRemoteRequest(deviceId, profileId), new ResponseCallback() {
            @Override
            public Object parseResponse(Object o) {
                // Parsing runs before onResult, which receives the JSONObject or null returned
                // here.
                return parseRemoteResponse((String) o);
            }

            @Override
            public void onResult(Object o) {
                handleRemoteResult((JSONObject) o);
            }

            public JSONObject parseRemoteResponse(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    int resultCode = jsonObject.getInt("result_code");
                    // result_code is checked apart from the HTTP status; for example 404 or 500 in
                    // the body makes the reply count as a failure even when the transport
                    // succeeded.
                    if (resultCode < 200 || resultCode >= 300) {
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_PAIRING_TRY_REMOTE_FAIL" + " result_code=" + Integer.toString(resultCode) + " irprofile_id=" + profileId + " DeviceId=" + deviceId);
                        return null;
                    }
                    // Only data.state is kept; it becomes lastState and is later uploaded as the
                    // deployment.
                    jsonObject = jsonObject.getJSONObject("data").getJSONObject("state");
                } catch (JSONException e) {
                    e.printStackTrace();
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_PAIRING_TRY_REMOTE_FAIL status=JSONException irprofile_id=" + profileId + " DeviceId=" + deviceId);
                    return null;
                }
                return jsonObject;
            }

            public void handleRemoteResult(JSONObject jsonObject) {
                // Assigned even when null, so a failed test clears any state left from an earlier
                // profile.
                lastState = jsonObject;
                if (jsonObject != null) {
                    // Posted to the progress bar's message queue so the view changes run on the UI
                    // thread that owns it.
                    views.progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            showSignalReceived(views);
                        }
                    });
                } else {
                    showFailureDialog(views, callback, 0);
                }
            }

            @Override
            public void onError(VolleyError apiError) {
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_PAIRING_TRY_REMOTE_FAIL status=onError irprofile_id=" + profileId + " DeviceId=" + deviceId);
                // Network errors share the code 0 dialog with bad replies, so retry sends the
                // signal again.
                showFailureDialog(views, callback, 0);
            }
        }, "DeviceDetail");
    }

    /**
     * Shows a retry/cancel dialog for a failed step. code picks the title, message and retry
     * target: 0 resends the signal, 1 re-uploads the state, 2 registers again, 3 reloads the IR
     * features. Cancel leaves the test through exitTest.
     */
    private void showFailureDialog(final TestViews views, final SetupStepCallback callback, final int code) {
        String title = "Test Remote";
        String msg = resources.getString(R.string.ACPairingTest_SendSignalFailedMessage);
        // Codes 0 and 1 share the send-signal failure message; only the title differs.
        if (code == 1) {
            title = "Deployment";
        } else if (code == 2) {
            title = "Appliance";
            msg = resources.getString(R.string.ACPairingTest_AcPairingFailedMessage);
        } else if (code == 3) {
            title = "IR Feature";
            msg = resources.getString(R.string.ACPairingTest_AcPairingSuccessButNoProfile);
        }
        final AppDialog dialog = AppDialog.newSingleButtonDialog(title, msg, resources.getString(R.string.CommonString_TryAgain), resources.getString(R.string.CommonString_Cancel));

        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction action, int requestCode, String tag, String payload) {
                if (action == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                    if (code == 1) {
                        // A deployment retry gets a fresh budget of 3 retries.
                        uploadLastState(views, callback, 3);
                    } else if (code == 2) {
                        registerAppliance(views, callback);
                    } else if (code == 3) {
                        loadApplianceProfile(views, callback);
                    } else {
                        sendTestSignal(views, callback);
                    }
                } else {
                    // Code 3 comes after registration has already succeeded, so only the earlier
                    // failures are logged as a pairing API error.
                    if (code != 3) {
                        AmbiApplication.getInstance().logIntercomEvent("setup-api-error-remote-pair");
                    }
                    exitTest();
                }
                dialog.setListener((AppDialog.DialogListener) null);
            }
        });

        activity.display(dialog);
    }

    /**
     * Leaves the test: a wizard page when started from setup, otherwise finishes the activity with
     * false.
     */
    private void exitTest() {
        if (fromSetupWizard) {
            activity.onPageChange(15);
        } else {
            activity.onFinish(false);
        }
    }

    /**
     * Asks the server to set the device to comfort mode with the current modes, and on success
     * marks comfort mode in the local modes so the app matches the device. The start time is
     * captured first so the success and error logs can report how long the call took.
     */
    private void setComfortMode() {
        final long startTime = System.currentTimeMillis();

        ApiClient.getInstance().getRequestManager().addRequest(new AbsoluteTargetRequest(deviceId, ControlMode.COMFORT, AmbiApplication.getInstance().getAppDataManager().getModes(deviceId)), new ResponseCallback() {
            public Void parseComfortResponse(JSONObject jsonObject) {
                Log.e("ambipair", "Change to Comfort Mode: OK");
                // Done in the parse step, which runs only for a successful reply, so the local
                // mode changes only after the server accepts it.
                AmbiApplication.getInstance().getAppDataManager().getModes(deviceId).setMode(ControlMode.COMFORT);

                HttpClientFactory.logApiSuccess(jsonObject, "", startTime, "PUT", "AbsoluteApplianceControlTarget_ACPair", deviceId);
                return null;
            }

            @Override
            public Object parseResponse(Object o) {
                return parseComfortResponse((JSONObject) o);
            }

            @Override
            public void onError(VolleyError apiError) {
                Log.e("ambipair", "Change to Comfort Mode: Fail");
                HttpClientFactory.logApiError(apiError, startTime, "PUT", "AbsoluteApplianceControlTarget_ACPair", deviceId);
            }

            // Nothing more is needed once the mode is set; the work is done in
            // parseComfortResponse.
            public void onComfortSet(Void aVoid) {

            }

            @Override
            public void onResult(Object o) {
                onComfortSet((Void) o);
            }
        }, "putApplianceControlTarget");
    }

    /**
     * Uploads lastState as the IR deployment and then registers the appliance. retry counts the
     * attempts left after this one: starting from 3, failures give calls with 3, 2, 1 and 0, and
     * the fourth failure opens failure dialog code 1. With no lastState the upload is skipped and
     * registration runs directly.
     */
    private void uploadLastState(final TestViews views, final SetupStepCallback callback, final int retry) {
        if (lastState == null) {
            registerAppliance(views, callback);
        } else {
            try {
                // The device id is added so the upload says which device the state belongs to;
                // normalizeState keeps this one value in its original case.
                lastState.put("device_id", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("ambipair", "lastState:" + lastState.toString());
            // Retrofit calls onResponse for any HTTP reply, including error codes, so only a
            // successful reply moves on to registration. Error replies and transport failures use
            // up the retry count.
            com.braterix.remote.airconditioner.api.ApiClient.getService().updateIrDeployment(normalizeState(lastState)).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        registerAppliance(views, callback);
                    } else if (retry > 0) {
                        uploadLastState(views, callback, retry - 1);
                    } else {
                        showFailureDialog(views, callback, 1);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (retry > 0) {
                        uploadLastState(views, callback, retry - 1);
                    } else {
                        showFailureDialog(views, callback, 1);
                    }
                }
            });
        }
    }

    /**
     * Flattens a JSON object into lower-case string pairs for the deployment upload. Values whose
     * text is empty or "null" in any case (JSONObject.NULL prints as "null") are dropped. Every
     * key is lower-cased, and every value except device_id is too:
     * {"Mode":"COOL","device_id":"AbC"} becomes {"mode":"cool","device_id":"AbC"}. Keys differing
     * only by case land on one entry, and the value kept depends on iteration order.
     */
    public Map<String, String> normalizeState(JSONObject deploy) {
        // map our object to Map<String, String>
        Iterator<String> iter = deploy.keys();
        Map<String, String> map = new HashMap<>();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                Object value = deploy.get(key);
                if (value != null) {
                    if (value.toString() != null
                        && !value.toString().isEmpty()
                        && !value.toString().equalsIgnoreCase("null")) {
                        String val = deploy.get(key).toString();
                        // Lower-casing the key first means DEVICE_ID or Device_Id also keep their
                        // value's case.
                        key = key.toLowerCase();
                        if (!key.equals("device_id")) {
                            val = val.toLowerCase();
                        }
                        map.put(key, val);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Registers the appliance for the device with the profile at views.index and stores the
     * returned appliance id. On success it goes on to loadApplianceProfile; a 403 shows the
     * pairing-limit message, and other errors open failure dialog code 2.
     */
    private void registerAppliance(final TestViews views, final SetupStepCallback callback) {
        // parseInt throws for a non-numeric profile id, before any request is sent.
        ApiClient.getInstance().getRequestManager().addRequest(new BetaApplianceRequest(deviceId, Integer.parseInt(profileIds.get(views.index))), new ResponseCallback() {
            public Void parseApplianceResponse(JSONObject response) {
                try {
                    // If the reply lacks appliance.appliance_id, the exception is caught below,
                    // applianceId and confirmedIndex stay unchanged, and onResult still runs with
                    // null, so loading the profile goes ahead.
                    applianceId = response.getJSONObject("appliance").getString("appliance_id");
                    AmbiApplication.getInstance().getAppDataManager().getController(deviceId).setProductName(applianceId);
                    // Promotes the index the user confirmed now that the server has accepted the
                    // profile.
                    confirmedIndex = pendingIndex;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            public void onRegistered(Void aVoid) {
                loadApplianceProfile(views, callback);
            }

            @Override
            public Object parseResponse(Object o) {
                return parseApplianceResponse((JSONObject) o);
            }

            @Override
            public void onResult(Object o) {
                onRegistered((Void) o);
            }

            @Override
            public void onError(VolleyError apiError) {
                // networkResponse is null for errors with no HTTP reply, such as timeouts, so
                // those fall through to the generic failure dialog.
                if (apiError.networkResponse != null && apiError.networkResponse.statusCode == 403) {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.ERROR, "category=AC_PAIRING_LIMIT device_id=" + deviceId);
                    AmbiApplication.getInstance().logIntercomEvent("setup-pair-over-cap");
                    final AppDialog dialog = AppDialog.newMessageDialog("", PairingTestHelper.this.activity.getString(R.string.ACPairingTest_ReachParingLimitAlertMessage), PairingTestHelper.this.activity.getString(R.string.ACPairingTest_ErrorMessage_ContactUsButtonTitle));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(ButtonAction action, int requestCode, String tag, String payload) {
                            // Any button on this dialog ends the test and opens a support message
                            // composer with a preset text.
                            exitTest();
                            Intercom.client().displayMessageComposer("E1406: AC Pairing daily limit reached");
                            dialog.setListener((AppDialog.DialogListener) null);
                        }
                    });

                    activity.display(dialog);
                } else {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_PAIRING_BETA_APPLIANCE_FAIL status=onError");
                    showFailureDialog(views, callback, 2);
                }
            }
        }, "BetaAppliance");
    }

    /**
     * Loads the IR feature set of the registered appliance into a new DeviceStatus2 bound to the
     * device, then hides the spinner and advances the flow. On error it opens failure dialog code
     * 3, whose retry comes back here.
     */
    private void loadApplianceProfile(final TestViews views, final SetupStepCallback callback) {
        // A fresh helper is created on each attempt so a retry does not reuse data from an earlier
        // load.
        profileHelper = new DeviceStatus2(deviceId);
        ApiClient.getInstance().getRequestManager().addRequest(new IrFeatureRequest(applianceId, true), new ResponseCallback() {
            @Override
            public Object parseResponse(Object o) {
                return parseIrFeature((JSONObject) o);
            }

            @Override
            public void onResult(Object o) {
                onSaved((Void) o);
            }

            public Void parseIrFeature(JSONObject jsonObject) {
                // Saved in the parse step, so profileHelper holds the features before onSaved
                // advances the flow and saveProfileBundle can read them.
                profileHelper.save(jsonObject);

                return null;
            }

            public void onSaved(Void aVoid) {
                views.progressBar.setVisibility(View.GONE);
                callback.isNext();
            }

            @Override
            public void onError(VolleyError apiError) {
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AC_PAIRING_IR_FEATURE_FAIL status=onError");
                showFailureDialog(views, callback, 3);
            }
        }, "DeviceDetail");
    }

    /**
     * Sets the status line and button visibility. success shows the received text and the yes/no
     * buttons. Otherwise the buttons are hidden and the text shows progress: index 0 gives the
     * plain sending text, index 2 of 5 profiles passes 3 and 5 into the formatted result string.
     */
    void updateSignalStatus(final TestViews views, boolean success) {
        if (success) {
            views.statusText.setText(resources.getString(R.string.ACPairingTest_SignalReceived));
            views.buttonsWrapper.setVisibility(View.VISIBLE);
        } else {
            int result = views.index + 1;
            views.statusText.setText(views.index == 0 ? resources.getString(R.string.ACPairingTest_SendingSignalStatus) : resources.getString(R.string.ACPairingTest_SendingSignalResult, result, profileIds.size()));
            views.buttonsWrapper.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the confirm screen from the values that saveProfileBundle put into the activity's
     * stacked bundle. Each present value adds one inflated title/content row to the cleared
     * container. Confirm sets comfort mode once for a newly set-up device and then advances.
     */
    public void setupConfirmView(View view, final SetupStepCallback navigation, ConfigActivity activity) {
        this.activity = activity;
        missingButton = (Button) view.findViewById(R.id.config_pairing_missing_button);
        confirmButton = (Button) view.findViewById(R.id.config_pairing_confirm_button);
        container = (ViewGroup) view.findViewById(R.id.config_pairing_container);

        // Clears rows from an earlier call so calling this again does not add duplicate rows.
        container.removeAllViews();

        String brand = this.activity.getStackedBundle().getString("ac_profile_brand");
        String remoteName = this.activity.getStackedBundle().getString("ac_profile_remote_name");
        String mode = this.activity.getStackedBundle().getString("ac_profile_mode");
        boolean swingAvai = this.activity.getStackedBundle().getBoolean("ac_profile_swing_ava");
        boolean louverAvai = this.activity.getStackedBundle().getBoolean("ac_profile_louver_ava");
        boolean fanAvai = this.activity.getStackedBundle().getBoolean("ac_profile_fan_ava");
        boolean ff = this.activity.getStackedBundle().getBoolean("ac_profile_temp_fahrenheit");

        View item;

        if (brand != null && !brand.isEmpty()) {
            item = this.activity.getLayoutInflater().inflate(R.layout.config_pairing_new_confirm_profile_item, null);
            ((TextView) item.findViewById(R.id.config_profile_item_title)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_AcBrand));
            ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(brand);
            container.addView(item);
        }

        if (remoteName != null && !remoteName.isEmpty()) {
            item = this.activity.getLayoutInflater().inflate(R.layout.config_pairing_new_confirm_profile_item, null);
            ((TextView) item.findViewById(R.id.config_profile_item_title)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_ModelNum));
            ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(remoteName);
            container.addView(item);
        }

        // The temperature unit, mode and feature rows are added only when a mode string exists,
        // since they all come from the loaded profile.
        if (mode != null && !mode.isEmpty()) {
            item = this.activity.getLayoutInflater().inflate(R.layout.config_pairing_new_confirm_profile_item, null);
            ((TextView) item.findViewById(R.id.config_profile_item_title)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_TemperatureUnit));
            // The unit comes from the Fahrenheit flag saved with the profile; a missing flag reads
            // as false and shows Celsius.
            if (ff) {
                ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_TemperatureFahrenheit));
            } else {
                ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_TemperatureCelsius));
            }
            container.addView(item);

            item = this.activity.getLayoutInflater().inflate(R.layout.config_pairing_new_confirm_profile_item, null);
            ((TextView) item.findViewById(R.id.config_profile_item_title)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_Mode));
            ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(mode);
            container.addView(item);

            if (swingAvai) {
                item = this.activity.getLayoutInflater().inflate(R.layout.config_pairing_new_confirm_profile_item, null);
                ((TextView) item.findViewById(R.id.config_profile_item_title)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_Swing));
                ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_Available));
                container.addView(item);
            }

            if (louverAvai) {
                item = this.activity.getLayoutInflater().inflate(R.layout.config_pairing_new_confirm_profile_item, null);
                ((TextView) item.findViewById(R.id.config_profile_item_title)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_Louver));
                ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_Available));
                container.addView(item);
            }

            if (fanAvai) {
                item = this.activity.getLayoutInflater().inflate(R.layout.config_pairing_new_confirm_profile_item, null);
                ((TextView) item.findViewById(R.id.config_profile_item_title)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_Fan_Speed));
                ((TextView) item.findViewById(R.id.config_profile_item_content)).setText(this.activity.getResources().getString(R.string.ACPairingResult_ConfirmProfile_Sub_Available));
                container.addView(item);
            }
        }

        missingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairingTestHelper.this.activity.displayWebView();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store check and removal keep comfort mode from being set again on a later
                // confirm for the same device.
                if (SetupDeviceStore.isNewSetupDevice(deviceId)) {
                    setComfortMode();
                    SetupDeviceStore.removeDeviceId(deviceId);
                }
                navigation.isNext();
            }
        });
    }

    /**
     * Summarizes the loaded profile into outState for setupConfirmView. Modes are joined with "  |
     * ", so cool and heat give "cool  |  heat". The fan, louver and swing flags are true if any
     * mode offers that option. Nothing is written when no profile has been loaded.
     */
    public void saveProfileBundle(Bundle outState) {
        String modes = "";
        boolean hasFan = false, hasLouv = false, hasSwing = false, tempFahrenheit = false;
        if (profileHelper != null) {
            for (int i = 0; i < profileHelper.getModes().size(); i++) {
                String mode = (String) profileHelper.getModes().get(i);

                if (i == 0) {
                    modes = mode;
                } else {
                    modes = modes + "  |  " + mode;
                }

                if (profileHelper.getModeOptions(mode).containsKey("fan")) {
                    hasFan = true;
                }

                if (profileHelper.getModeOptions(mode).containsKey("louver")) {
                    hasLouv = true;
                }

                if (profileHelper.getModeOptions(mode).containsKey("swing")) {
                    hasSwing = true;
                }

                // Once a mode marks Fahrenheit, later modes are skipped; a false result lets later
                // modes still be checked.
                if (!tempFahrenheit && profileHelper.getModeOptions(mode).containsKey("temperature")) {
                    List<String> temp = (List<String>) profileHelper.getModeOptions(mode).get("temperature");
                    // With several values the decision is delegated to AmbiUtils.isLastAboveFifty
                    // on the whole list.
                    if (temp.size() > 1) {
                        tempFahrenheit = AmbiUtils.isLastAboveFifty(temp.toArray(new String[temp.size()]));
                    } else if (temp.size() == 1) {
                        // A single value is checked only when it parses as an integer; a
                        // non-numeric entry leaves the flag unchanged.
                        try {
                            Integer.parseInt(temp.get(0));
                            tempFahrenheit = AmbiUtils.isLastAboveFifty(temp.toArray(new String[temp.size()]));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            // Null or empty names are stored as "" so the confirm screen finds a string and skips
            // that row.
            if (this.brand != null && !this.brand.isEmpty()) {
                outState.putString("ac_profile_brand", this.brand);
            } else {
                outState.putString("ac_profile_brand", "");
            }

            if (this.remoteName != null && !this.remoteName.isEmpty()) {
                outState.putString("ac_profile_remote_name", this.remoteName);
            } else {
                outState.putString("ac_profile_remote_name", "");
            }

            outState.putString("ac_profile_mode", modes);
            outState.putBoolean("ac_profile_fan_ava", hasFan);
            outState.putBoolean("ac_profile_louver_ava", hasLouv);
            outState.putBoolean("ac_profile_swing_ava", hasSwing);
            outState.putBoolean("ac_profile_temp_fahrenheit", tempFahrenheit);
        }
    }

    /**
     * Sets up the final screen for three outcomes: cancelled, paired, or not paired. Header, image
     * and helper text follow the outcome. Only the not-paired case gets the submit-info button
     * text, the explanation line and a support conversation list on click. Every case advances the
     * flow on click.
     */
    public void setupResultView(final ConfigActivity activity, View wrapper, final boolean paired, final boolean cancelled, final SetupStepCallback callback) {
        View ambi = wrapper.findViewById(R.id.setup_testing_ambi);
        // The extra view is shown only for a pairing that succeeded and was not cancelled.
        ambi.setVisibility(!cancelled && paired ? View.VISIBLE : View.GONE);

        ImageView imageView = (ImageView) wrapper.findViewById(R.id.setup_testing_image);
        TextView header = (TextView) wrapper.findViewById(R.id.setup_testing_top);
        TextView explanation = (TextView) wrapper.findViewById(R.id.setup_testing_bottom);
        Button done = (Button) wrapper.findViewById(R.id.last_screen_button);

        if (!paired && !cancelled) {
            done.setText(activity.getString(R.string.ACPairingResult_SubmitInfoButtonTitle));
        }

        // Logged for both cancelled and failed runs, since both leave the remote unpaired.
        if (!paired) {
            AmbiApplication.getInstance().logIntercomEvent("setup-incomplete-remote-pair");
        }

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!paired && !cancelled) {
                    Intercom.client().displayConversationsList();
                }
                callback.isNext();
            }
        });

        // Cancelled takes precedence over paired when choosing the image, matching the header
        // order below.
        imageView.setImageResource(cancelled ? R.drawable.img_setup_cancelled : (paired ? R.drawable.img_setup_pairing_finished : R.drawable.img_setup_remote_model_support));
        if (paired) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The paired image is aligned to the parent's left edge.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            imageView.setLayoutParams(params);
        }

        if (cancelled) {
            header.setText(activity.getString(R.string.ACPairingResult_EndRemoteFailedNewPairing));
        } else if (paired) {
            header.setText(activity.getString(R.string.ACPairingResult_EndRemoteSuccessMessage));
        } else {
            header.setText(activity.getString(R.string.ACPairingResult_PairingDidNotWork) + "\n" + activity.getString(R.string.ACPairingResult_TrickyRemotes));
        }

        // Cleared first so text from an earlier call does not remain, and the visibility check
        // below hides the empty view.
        explanation.setText("");
        if (!paired && !cancelled) {
            explanation.setText(activity.getString(R.string.ACPairingResult_SendRemoteDetails));
        }

        explanation.setVisibility(explanation.getText().length() != 0 ? View.VISIBLE : View.GONE);
    }
}

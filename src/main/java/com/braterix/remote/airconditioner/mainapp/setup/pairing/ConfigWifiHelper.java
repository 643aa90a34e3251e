package com.braterix.remote.airconditioner.mainapp.setup.pairing;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.AppConfig;
import com.braterix.remote.airconditioner.R;
import com.braterix.remote.airconditioner.comm.CommandCode;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.ResponseCallback;
import com.braterix.remote.airconditioner.request.DeviceLocalIpRequest;
import com.braterix.remote.airconditioner.request.DeviceOnlineRequest;
import com.braterix.remote.airconditioner.request.UserDashboardRequest;
import com.braterix.remote.airconditioner.request.UserDeviceRequest2;
import com.braterix.remote.airconditioner.mainapp.core.Device;
import com.braterix.remote.airconditioner.mainapp.dialog.AppDialog;
import com.braterix.remote.airconditioner.mainapp.overview.DeviceItem;
import com.braterix.remote.airconditioner.mainapp.setup.ConfigActivity;
import com.braterix.remote.airconditioner.mainapp.setup.LocationListAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.SetupStepCallback;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.NetworkInfo2;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.WifiConnector;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.WifiListAdapter;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.WifiSetupController;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.WifiSetupState;
import com.braterix.remote.airconditioner.mainapp.setup.wifi.WifiStateMonitor;
import com.braterix.remote.airconditioner.mainapp.ui.FakeListView;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.views.CloudsView;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceNirvana;
import com.braterix.remote.airconditioner.retrofitobjects.DeviceSettings;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigWifiHelper implements WifiSetupController.MessageSender {

    /**
     * Delay scheduleRetry waits before each repeated cloud check. A run that starts with 12 tries
     * and never sees the device online therefore waits through up to a dozen such delays, about
     * three minutes, on top of the request times.
     */
    private static final int RETRY_DELAY = 15000; // ms
    /**
     * Floor for the field triesLeft after a successful Nirvana lookup, so the checkOnlineNoAccess
     * polling that follows still gets several chances. For example, a lookup that succeeds with 1
     * try left restarts the polling at 4.
     */
    private static final int MIN_TRIES_WITH_DEVICE_NIRVANA = 4;

    // Failure branches
    private static final int ACCESS_FAIL_OTHER = 0;
    /**
     * These values are stored in failureBranch and passed as retryOrFail's branch.
     * retryAmbiWifiDetect reads them to pick which cloud check to repeat, and CREATE_DEVICE
     * further down continues the same numbering.
     */
    private static final int ACCESS_FAIL_NIRVANA = 2; // Tag E1309
    private static final int ACCESS_FAIL_NOACCESS = 3;
    /**
     * DASHBOARD_FAIL has no case of its own in retryAmbiWifiDetect, so a scheduled retry after a
     * dashboard failure re-enters through checkOnline.
     */
    private static final int DASHBOARD_FAIL = 1;

    private static final String TAG = "ambiwifi";

    /**
     * Static, so the value written through setStepIndex is shared by every helper instance,
     * including helpers returned by restartWithMode.
     */
    static private int stepIndex = 1;

    /**
     * Static so that cleanup on any instance can unregister the monitor that setDeviceAndStart
     * registered on another. It is null whenever no monitor is registered, because it is only set
     * right after register and cleared right after unregister.
     */
    static WifiStateMonitor stateMonitor;

    ConfigActivity activity = null;
    Resources resources = null;
    AmbiApplication app = null;

    /**
     * Adapter over displayedNetworks. initOnlineSetup builds it only when not in online setup;
     * initSiteSurvey and initCurrentNetwork rebuild it whenever they are given a view.
     */
    LocationListAdapter wifiListAdapter = null;

    View addNetworkView;
    FakeListView wifiListView;
    SeekBar progressBar;
    TextView firstText;
    TextView secondText;
    TextView secondPlusText;
    CloudsView cloudsView;
    View progressSpinner;
    /**
     * Device-link controller. initOnlineSetup and initCurrentNetwork each create a new one, giving
     * it this helper as reply sink together with the shared advSettings and scanResults.
     */
    WifiSetupController deviceComms;
    /**
     * Phone-side Wi-Fi work: joining the user's network, rejoining or dropping device networks,
     * reading the current SSID and testing whether an SSID is still broadcast.
     */
    WifiConnector wifiConnector;
    /**
     * Step callback of the hosting flow: isReady gates its Next step and isNext advances it.
     * Several paths set it to null right after isNext, so a later reply cannot advance the flow a
     * second time.
     */
    SetupStepCallback setupCallback;

    LinearLayout bandwidthLayout;
    CheckBox wirelessModeBgCheck;
    CheckBox wirelessModeBgnCheck;
    CheckBox bandwidth20Check;
    CheckBox bandwidth40Check;
    ImageView sameNetworkImage;
    /**
     * Virtual id used in cloud requests. The constructor sets it; the device-info reply then
     * replaces it from the device manager's list, and a successful Nirvana lookup replaces it
     * again.
     */
    String deviceId = "";

    Button advSettingButton;    // Button to show advanced wifi setting layout

    /**
     * Filled, together with realDeviceId, from advSettings when device info arrives. Both are sent
     * to the Nirvana lookup and written into remote logs.
     */
    String macAddress = "";
    String realDeviceId = "";
    /**
     * State object handed to every controller and read after its replies: identity, channel value,
     * bandwidth and the device's current AP SSID. The advanced panel edits its bandwidth.
     */
    WifiSetupState advSettings = new WifiSetupState();

    String ambiWifiSsid = "";   // SSID of Ambi device wifi AP
    /**
     * Copied from advSettings.getChannel() on the protocol-version reply. It only appears in
     * getDebugInfo.
     */
    int protocolVersion = 0;

    /**
     * Set once transitionTo has shown the failure dialog. From then on every cloud check returns
     * early, until picking a network from the list clears it for a new attempt.
     */
    boolean errorShown = false;
    /**
     * Set by restartWithMode. From then on, replies and scheduled checks of this instance are
     * ignored, until returnToPrevious takes this instance up again.
     */
    boolean detached = false;

    /**
     * Non-null only while the progress timers run. startProgressTimers treats it as a started
     * flag, and stopCloudHandler clears it.
     */
    Handler cloudHandler = null;
    /**
     * Created on the first start and reused afterwards. It carries commsRunnable, which is both
     * the step and the timeout of the device state machine.
     */
    Handler commsHandler = null;

    /**
     * Reset on every state change. The runnable counts its own firings: in TEST_ECHO_HOST, for
     * example, four echoes are sent 3 s apart and the fifth firing reports the error, about 12 s
     * after entry.
     */
    int retryCount = 0;  // retry count for device comms

    /**
     * Bandwidth last confirmed by the device or by the settings API. isAdvSettingChanged compares
     * the panel's current advSettings value against it.
     */
    String advWifiMode = "HT20";

    /**
     * Address the device link connects to. startDeviceComms resets it to this default for every
     * state except GET_CURRENT_AP, which keeps the address fetched by fetchDeviceIp.
     */
    private String deviceIp = "10.46.46.1";

    /**
     * States of the device conversation. Most have a case in commsRunnable that says what to send
     * and how long to wait, and the reply-driven ones have a case in send(). A full run from the
     * list goes TEST_ECHO_HOST, GET_DEVICE_INFO, GET_PROTOCOL_VERSION, SITE_SURVEY,
     * RECONNECT_DEVICE, CREDENTIALS_SEND, CREDENTIALS_RECEIVED, WAITING_FOR_DEVICE and
     * ONLINE_RESPONSE.
     */
    enum CommsState {
        GET_CURRENT_AP,
        SEND_API_ADV_SETTING,
        TEST_ECHO_HOST,
        GET_DEVICE_INFO,
        GET_PROTOCOL_VERSION,
        GET_ADV_SETTING,
        SEND_ADV_SETTING,
        SITE_SURVEY,
        RECONNECT_DEVICE,
        CREDENTIALS_SEND,        // waiting for response from device
        CREDENTIALS_RECEIVED,
        WAITING_FOR_DEVICE,
        ONLINE_RESPONSE,
        AFTER_SUCCESS
    }

    /**
     * Reason handed to transitionTo. Each value other than NONE and ONLINE_RESPONSE selects a
     * device-communication message and makes the failure log probe the device network instead of
     * the user's.
     */
    enum CommsError {
        NONE,
        ECHO_FAIL_INIT,
        ECHO_FAIL_GET,
        GET_DEVICE_INFO_ERROR,
        SEND_ADV_SETTING_ERROR,
        SEND_WIFI_CREDENTIALS_ERROR,
        ONLINE_RESPONSE,
    }

    private CommsState commsState = CommsState.TEST_ECHO_HOST;

    /**
     * List handed to each controller. The SITE_SURVEY reply copies from it into displayedNetworks,
     * and cleanup empties it.
     */
    private ArrayList<NetworkInfo2> scanResults = new ArrayList<>();
    /**
     * Backing list of wifiListAdapter. It is cleared and refilled in place so the adapter keeps
     * working on the same list object.
     */
    private ArrayList<NetworkInfo2> displayedNetworks = new ArrayList<>();
    /**
     * When true, a device-info reply ends this step by advancing the callback instead of surveying
     * networks. checkOnline also sends users without an admin or guest role through the dashboard
     * first.
     */
    private boolean onlineSetup = false;

    /**
     * Access role of the signed-in user for deviceId, looked up in the app's device data. It
     * starts as the none role and is refreshed after device info and after each dashboard reload.
     */
    private String role = AppConfig.noneRole;

    /**
     * Flow mode. With 1, the helper saves the recent setup and simply cleans up on return. Any
     * other value restarts monitoring on return, and 2 also loads the stored bandwidth and enables
     * the API path of the advanced panel.
     */
    private int mode = 1;

    /**
     * Branch of the last scheduled retry. retryAmbiWifiDetect reads it to decide which check runs
     * next.
     */
    private int failureBranch = 0;
    /**
     * Cloud checks still allowed after the current one. It is set to 12 when echo testing starts,
     * lowered by scheduleRetry and forced to 2 at the halfway check. The credentials reply also
     * reads it: 12 marks the first send, and 6 or less makes a resend skip joining the user's
     * network.
     */
    private int triesLeft = 0;

    // credentials of the user's wifi network
    private String ssid = "";
    private String password = "";
    private String ssidStrength = "";
    private String encryption = "";
    private String firstCredSendTime = "";  // timestamp for first successful wifi credential send

    /**
     * Page passed to activity.onPageChange each time a dialog ends the flow and returns to the
     * earlier step.
     */
    private int pageIndex = 0;

    /**
     * Only stores references and ids and creates a WifiConnector; no device or network activity
     * starts until an init method or setDeviceAndStart runs. In mode 2 it also reads the device's
     * stored bandwidth, which requires the device manager to already hold deviceId.
     */
    public ConfigWifiHelper(AmbiApplication app, ConfigActivity activity, Resources resources,
            int mode, String deviceId, int pageIndex) {
        this.activity = activity;
        this.resources = resources;
        this.app = app;

        if (wifiConnector != null) {
            wifiConnector.removeAddedNetwork();
        }
        wifiConnector = new WifiConnector(this.app.getApplicationContext());

        this.deviceId = deviceId;
        this.pageIndex = pageIndex;

        this.mode = mode;
        if (this.mode == 2) {
            loadAdvWifiSettings();
        }
    }

    private void logEvent(String tag, String message) {
        Log.e(tag, message);
    }

    public void setStepIndex(int index) {
        this.stepIndex = index;
    }

    public int getStepIndex() {
        return this.stepIndex;
    }

    /**
     * Enters a state and opens the device link. It clears any queued runnable and the retry count,
     * arms 12 online tries only for TEST_ECHO_HOST, and after a successful connect posts the
     * runnable at once so the state's first request goes out. It returns 0 or -1; with handleError
     * false the caller deals with a failed connect, as the halfway recheck does.
     */
    private int startDeviceComms(CommsState state, boolean handleError) {
        this.commsState = state;
        retryCount = 0;
        if (this.commsState == CommsState.TEST_ECHO_HOST) {
            triesLeft = 12;
        }

        if (commsHandler == null) {
            commsHandler = new Handler();
        } else {
            commsHandler.removeCallbacks(commsRunnable);
        }
        boolean logEcho = advSettings.isAutoJoin();
        logEvent(TAG, "startDeviceComms");
        // Auto-connect is switched on before connecting, and stopComms switches it off again.
        deviceComms.setAutoConnect(true);
        if (logEcho) {
            logEvent(TAG, "Start comms thread");
        }

        if (this.commsState != CommsState.GET_CURRENT_AP) {
            deviceIp = "10.46.46.1";
        }
        // On a failed connect nothing is posted, so the state machine stays idle unless the error
        // handling below or the caller moves it on.
        if (deviceComms.connect(deviceIp, 8070) == 0) {
            commsHandler.postDelayed(commsRunnable, 0);
        } else {
            logEvent(TAG, "Start comms thread failure");
            if (handleError) {
                if (this.commsState == CommsState.GET_CURRENT_AP) {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_GET_CURRENT_AP_DEVICE_COMMS status=FAIL");
                    showCurrentApResult(false);
                } else {
                    handleCommsError(CommsError.ECHO_FAIL_INIT);
                }
            }
            return -1;
        }
        return 0;
    }

    /**
     * Closes the device link and turns auto-connect off. Passing false keeps the queued runnable,
     * which RECONNECT_DEVICE relies on to fire after its 10 s wait.
     */
    private void stopComms(boolean stopThread) {
        if (deviceComms != null) {
            deviceComms.setAutoConnect(false);
            deviceComms.stopConnection();
        }

        if (commsHandler != null && stopThread) {
            commsHandler.removeCallbacks(commsRunnable);
        }
    }

    /**
     * Reply callback from the controller. resp is compared with command codes, while the data
     * itself is read from advSettings or scanResults. Most cases first cancel the pending timeout,
     * then either advance with retryCount reset or repost at once; an immediate repost re-runs the
     * state's request and counts as one of its tries. States with no case here ignore replies.
     */
    @Override
    public void send(String resp) {
        if (detached) {
            return;
        }

        Log.e(TAG, "ConfigWifiHelper: commsResponse");
        // Only the AP-info code ends the check as known. Any other reply reposts at once and so
        // uses one of the three firings the runnable allows.
        if (commsState == CommsState.GET_CURRENT_AP) {
            commsHandler.removeCallbacks(commsRunnable);
            if (resp.equals(CommandCode.WIFI_AP_INFO.getCode())) {
                // public wifi mode
                Log.e(TAG, "GET_CURRENT_AP SUCCESS");
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                        "category=SETUP_GET_CURRENT_AP_DEVICE_COMMS status=OK");
                showCurrentApResult(true);
            } else {
                // retry
                commsHandler.postDelayed(commsRunnable, 0);
            }
        } else if (commsState == CommsState.TEST_ECHO_HOST) {
            commsHandler.removeCallbacks(commsRunnable);
            // Both the controller's record of the probe and the reply code must match. An
            // unrelated reply reposts at once and uses up one of the four echo tries.
            if (deviceComms.isEchoed("FIRST_TEST") && resp.equals(CommandCode.ECHO_HOST.getCode())) {
                Log.e(TAG, "ECHO SUCCESS");
                app.logIntercomEvent("AN_SETUP_3_SENT_ECHO_TEST");
                commsState = CommsState.GET_DEVICE_INFO;
                retryCount = 0;
                commsHandler.postDelayed(commsRunnable, 0);
            } else {
                // retry
                commsHandler.postDelayed(commsRunnable, 0);
            }
        } else if (commsState == CommsState.GET_DEVICE_INFO) {
            commsHandler.removeCallbacks(commsRunnable);
            // The identity must be ready in advSettings and the reply must be either the discover
            // code or the unique-id code.
            if (advSettings.isIdentityReady() && (resp.equals(CommandCode.DISCOVER_CMD.getCode()) || resp
                    .equals(CommandCode.UNIQUE_ID.getCode()))) {
                // Keeps the id this helper was created with so that a different device can be
                // detected below. An empty earlier id skips that comparison.
                String lastDeviceId = deviceId;
                realDeviceId = advSettings.getDeviceName();
                macAddress = advSettings.getMacAddress();
                // Empty when the real id matches no device in the account's list; outside online
                // setup that empty id leads to the not-found dialog.
                deviceId = getVirtualDeviceId(realDeviceId);
                role = getDeviceRole(deviceId);
                // In mode 1 this stores the real id and MAC in the recent-setup record, without
                // the incomplete flag.
                saveWifiCredentials(realDeviceId, macAddress, false);
                Log.e(TAG, "ConfigWifiHelper: Device Info commsResponse: role:" + role + ", real "
                        + "device id:" + advSettings.getDeviceName() + ", mac:" + macAddress);
                // In online setup all three role branches do the same thing: mark ready, advance,
                // and drop the callback so that a repeated reply cannot advance the flow again.
                if (onlineSetup) {
                    if (role.equals(AppConfig.adminRole)) {
                        if (setupCallback != null) {
                            setupCallback.isReady(true);
                            setupCallback.isNext();
                            setupCallback = null;
                        }
                    } else if (role.equals(AppConfig.guestRole)) {
                        if (setupCallback != null) {
                            setupCallback.isReady(true);
                            setupCallback.isNext();
                            setupCallback = null;
                        }
                    } else {
                        if (setupCallback != null) {
                            setupCallback.isReady(true);
                            setupCallback.isNext();
                            setupCallback = null;
                        }
                    }
                } else {
                    if (deviceId.isEmpty()) {
                        showDeviceNotFoundDialog();
                    } else if (!lastDeviceId.isEmpty() && !deviceId.equalsIgnoreCase(lastDeviceId)) {
                        // A known device that differs from the one this helper was built for; the
                        // dialog shows the host of the device just identified.
                        showNotSameDeviceDialog(app.getAppDataManager().getController(deviceId).getHost());
                    } else {
                        // The same device, or no earlier id: go on to the network list. Passing no
                        // view makes initSiteSurvey reuse the views bound by initOnlineSetup.
                        initSiteSurvey(null, setupCallback);
                    }
                }
            } else {
                // retry
                commsHandler.postDelayed(commsRunnable, 0);
            }
        } else if (commsState == CommsState.GET_PROTOCOL_VERSION) {
            commsHandler.removeCallbacks(commsRunnable);
            // Only a version value of 6 or more moves on to the site survey here; with a lower
            // value the timeout was already removed and no runnable is posted.
            if (resp.equals(CommandCode.PROTOCOL_VERSION.getCode())) {
                protocolVersion = advSettings.getChannel();
                if (advSettings.getChannel() >= 6) {
                    commsState = CommsState.SITE_SURVEY;
                    retryCount = 0;
                    commsHandler.postDelayed(commsRunnable, 0);
                }
            } else {
                // retry
                commsHandler.postDelayed(commsRunnable, 0);
            }
        } else if (commsState == CommsState.GET_ADV_SETTING) {
            commsHandler.removeCallbacks(commsRunnable);
            // The device reported its bandwidth. That value becomes the baseline for
            // isAdvSettingChanged, the checkboxes follow it, and the survey starts.
            // refreshBandwidthChecks needs initAdvSettings to have bound the checkboxes first.
            if (resp.equals(CommandCode.WIFI_ADV_SETTING.getCode())) {
                advSettingButton.setVisibility(View.VISIBLE);
                advWifiMode = advSettings.getBandwidth();
                refreshBandwidthChecks();
                startSiteSurvey();
            } else {
                commsHandler.postDelayed(commsRunnable, 0);
            }
        } else if (commsState == CommsState.SEND_ADV_SETTING) {
            if (!resp.equals(CommandCode.SITE_SURVEY.getCode())) {
                commsHandler.removeCallbacks(commsRunnable);
            }
            // The device confirmed the new setting, so it becomes the baseline and the survey
            // resumes.
            if (resp.equals(CommandCode.WIFI_ADV_SETTING.getCode())) {
                advSettingButton.setVisibility(View.VISIBLE);
                advWifiMode = advSettings.getBandwidth();
                // done. go to site survey
                startSiteSurvey();
            } else if (!resp.equals(CommandCode.SITE_SURVEY.getCode())) {
                // A late site survey reply is dropped and the queued timeout kept. Any other reply
                // is retried.
                commsHandler.postDelayed(commsRunnable, 0);
            }
        } else if (commsState == CommsState.SITE_SURVEY) {
            // Each survey reply rebuilds the visible list and then waits 2 s before the next
            // request, so the list keeps refreshing until a network is picked. The lock is the one
            // the synchronized init methods hold while they clear the same list.
            commsHandler.removeCallbacks(commsRunnable);
            synchronized (this) {
                setProgressVisible(false, progressSpinner, progressBar, firstText, secondText);
                displayedNetworks.clear();

                // Skips SSIDs containing the text that WifiStateListener waits for and stops at 30
                // entries. For example, 40 results of which 3 match that text show the first 30 of
                // the other 37.
                for (NetworkInfo2 network : scanResults) {
                    if (network.getSsid().contains("BrateRix")) {
                        continue;
                    }
                    displayedNetworks.add(network);
                    if (displayedNetworks.size() >= 30) { // limit to the first 30 networks
                        break;
                    }
                }
                // The other-network row is always added last, so the list holds at most 31 rows.
                NetworkInfo2 other = new NetworkInfo2(
                        activity.getResources().getString(R.string.WifiSetup_WifiInputOtherNetwork));
                displayedNetworks.add(other);
                wifiListAdapter.notifyDataSetChanged();
            }
            commsHandler.postDelayed(commsRunnable, 2000);
        } else if (commsState == CommsState.RECONNECT_DEVICE) {
            // do nothing. Check during timeout
        } else if (commsState == CommsState.CREDENTIALS_SEND) {
            logEvent(TAG, "ConfigWifiHelper: commsResponse: SendWifi: " + Boolean
                    .toString(advSettings.isCredentialsReady()));
            commsHandler.removeCallbacks(commsRunnable);
            // Accepted only once advSettings marks the credentials ready and the reply is the SSID
            // code or the password code. Any other reply reposts at once and uses one of the four
            // sends.
            if (advSettings.isCredentialsReady() && (resp.equals(CommandCode.WIFI_SSID.getCode())
                    || resp.equals(CommandCode.WIFI_PASSWORD.getCode()))) {
                // stop here and disconnect from device
                ambiWifiSsid = wifiConnector.getCurrentSsid();
                stopComms(true);
                logEvent(TAG, "Disconnecting the user from the device");

                // The timestamp is taken while triesLeft still holds the 12 armed by echo testing,
                // which is the case on the first accepted send of a run.
                if (triesLeft == 12) {
                    firstCredSendTime = AmbiUtils.formatTimestampUtc(System.currentTimeMillis());
                }
                // A secured network picked from the list, with encryption set, is joined
                // explicitly while more than 6 tries remain. Manual or open entries, and resends
                // after the halfway check, only drop the device networks.
                if (!encryption.isEmpty() && triesLeft > 6) {
                    wifiConnector.connectToUserWifi(ssid, password, encryption);
                } else {
                    wifiConnector.disconnectAmbiDevices();
                }

                // After the state change the first online check waits 30 s.
                transitionTo(CommsState.CREDENTIALS_RECEIVED, true, CommsError.NONE);
                logEvent(TAG,
                        "Waiting " + String.valueOf(30)
                                + "s before testing if the device is online");
                commsHandler.postDelayed(commsRunnable, 30000);
            } else {
                // retry
                commsHandler.postDelayed(commsRunnable, 0);
            }
        }
    }

    /**
     * Timed half of the state machine. In each state it sends that state's request and reposts
     * itself as the reply timeout; once retryCount passes the state's limit it reports an error
     * instead. send() removes it whenever a reply arrives.
     */
    Runnable commsRunnable = new Runnable() {
        public void run() {
            if (commsState == CommsState.GET_CURRENT_AP) {
                Log.e(TAG, "ambiDeviceRunnable: Get current AP");
                // The third firing gives up, so the device gets two 10 s windows after resetSetup
                // to answer.
                retryCount++;
                if (retryCount > 2) {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_GET_CURRENT_AP_DEVICE_COMMS status=RETRY_TIMEOUT");
                    showCurrentApResult(false);
                } else {
                    deviceComms.resetSetup();
                    commsHandler.postDelayed(commsRunnable, 10000);
                }
            } else if (commsState == CommsState.SEND_API_ADV_SETTING) {
                Log.e(TAG, "ambiDeviceRunnable: Send API Advanced Wifi Setting");
                // wait for device response, do nothing
            } else if (commsState == CommsState.TEST_ECHO_HOST) {
                Log.e(TAG, "ambiDeviceRunnable: Test Echo Host");
                retryCount++;
                // Reports ECHO_FAIL_GET, which the failure dialog shows with its extra echo
                // advice.
                if (retryCount > 4) {
                    handleCommsError(CommsError.ECHO_FAIL_GET);
                } else {
                    deviceComms.sendRaw("FIRST_TEST");
                    commsHandler.postDelayed(commsRunnable, 3000);
                }
            } else if (commsState == CommsState.GET_DEVICE_INFO) {
                Log.e(TAG, "ambiDeviceRunnable: Get Device Info");
                retryCount++;
                // Each try sends cancelCommands and waits 10 s. The fifth firing, about 40 s after
                // entry, reports GET_DEVICE_INFO_ERROR.
                if (retryCount > 4) {
                    handleCommsError(CommsError.GET_DEVICE_INFO_ERROR);
                } else {
                    deviceComms.cancelCommands();
                    commsHandler.postDelayed(commsRunnable, 10000);
                }
            } else if (commsState == CommsState.GET_PROTOCOL_VERSION) {
                // This state has no retry limit: the wifi-info request repeats every 3 s until a
                // matching reply arrives.
                Log.e(TAG, "ambiDeviceRunnable: Get Protocol Version");
                deviceComms.requestWifiInfo();
                commsHandler.postDelayed(commsRunnable, 3000);
            } else if (commsState == CommsState.GET_ADV_SETTING) {
                Log.e(TAG, "ambiDeviceRunnable: Get Advanced Wifi Setting");
                // This state has no retry limit either; startTests repeats every 3 s until the
                // advanced-setting reply arrives.
                deviceComms.startTests();
                commsHandler.postDelayed(commsRunnable, 3000);
            } else if (commsState == CommsState.SEND_ADV_SETTING) {
                Log.e(TAG, "ambiDeviceRunnable: Send Advanced Wifi Setting");
                retryCount++;
                // Sends the chosen bandwidth through sendDeviceName every 3 s. The fifth firing,
                // about 12 s in, reports SEND_ADV_SETTING_ERROR.
                if (retryCount > 4) {
                    handleCommsError(CommsError.SEND_ADV_SETTING_ERROR);
                } else {
                    deviceComms.sendDeviceName(advSettings.getBandwidth());
                    commsHandler.postDelayed(commsRunnable, 3000);
                }
            } else if (commsState == CommsState.SITE_SURVEY) {
                Log.e(TAG, "ambiDeviceRunnable: Site Survey");
                // A channel value of 14 or more selects requestStatus, a lower one
                // requestDiscover. A reply shortens the next 10 s wait to 2 s through send().
                if (advSettings.getChannel() >= 14) {
                    deviceComms.requestStatus();
                } else {
                    deviceComms.requestDiscover();
                }
                commsHandler.postDelayed(commsRunnable, 10000);
            } else if (commsState == CommsState.RECONNECT_DEVICE) {
                // assume device is connected and enough time has passed. Try to send wifi credentials
                transitionTo(CommsState.CREDENTIALS_SEND, true, CommsError.NONE);
            } else if (commsState == CommsState.CREDENTIALS_SEND) {
                Log.e(TAG, "ambiDeviceRunnable: Send Wifi Credentials");
                retryCount++;
                // Sends the credentials up to four times, 10 s apart. The fifth firing, about 40 s
                // in, reports SEND_WIFI_CREDENTIALS_ERROR.
                if (retryCount > 4) {
                    handleCommsError(CommsError.SEND_WIFI_CREDENTIALS_ERROR);
                } else {
                    deviceComms.sendWifiCredentials(ssid, password);
                    commsHandler.postDelayed(commsRunnable, 10000);
                }
            } else if (commsState == CommsState.CREDENTIALS_RECEIVED) {
                // Fires once, 30 s after the credentials were accepted, and makes the first online
                // check with the current triesLeft, which is 12 on a first run.
                app.logIntercomEvent("AN_SETUP_4_SENT_SSID_CREDENTIALS");
                transitionTo(CommsState.WAITING_FOR_DEVICE, true, CommsError.NONE);
                checkOnline(triesLeft);
            } else if (commsState == CommsState.WAITING_FOR_DEVICE) {
                // Runs only on the firing where triesLeft has reached 6, after the checks at 12
                // down to 7 each failed. Every other firing repeats the check named by
                // failureBranch.
                if (triesLeft == 6) {
                    WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                    String status = getWifiStatusText();
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=WIFI_TEST_HALF status=" + status);
                    // With Wi-Fi off, nothing is scheduled and the run waits on the dialog. Try
                    // again grants two more retries, which means three checks at 2, 1 and 0.
                    if (!wifiManager.isWifiEnabled()) {
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_CHECK_AMBI_WIFI_STLL_HERE status=NO_WIFI_ENABLED");
                        AppDialog dialog = AppDialog.newSingleButtonDialog(
                                resources.getString(R.string.WifiSetup_Dialog_Title), resources
                                        .getString(R.string.WifiSetup_ErrorMessage_NetworkConnectivityErrorMessage),
                                resources.getString(R.string.CommonString_TryAgain),
                                resources.getString(R.string.CommonString_Cancel));
                        dialog.setListener(new AppDialog.DialogListener() {
                            @Override
                            public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id, String first,
                                                 String second) {
                                if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                                    triesLeft = 2;
                                    retryAmbiWifiDetect();
                                } else if (buttonAction == AppDialog.DialogListener.ButtonAction.CANCEL) {
                                    activity.onPageChange(pageIndex);
                                    returnToPrevious();
                                }
                                dialog.setListener(null);
                            }
                        });
                        activity.display(dialog);
                        return;
                    }

                    // isSsidBroadcasting returns 0 when the network is seen. The phone rejoins the device
                    // and resends the credentials with handleError false, so a failed reconnect
                    // falls back to the online checks instead of an error dialog. triesLeft stays
                    // at 6, so the next accepted send skips joining the user's network.
                    if (!ambiWifiSsid.isEmpty() && wifiConnector.isSsidBroadcasting(ambiWifiSsid) == 0) {
                        // try again
                        logEvent(TAG, "Ambi device wifi still here: " + ambiWifiSsid);
                        app.logIntercomEvent("AN_SETUP_RECONNECT_AMBI_TO_RETRY");
                        wifiConnector.reconnectToAmbiDevice(ambiWifiSsid);
                        if (startDeviceComms(CommsState.CREDENTIALS_SEND, false) != 0) {
                            logEvent(TAG,
                                    "Ambi device wifi still here: But cannot reconnect to Ambi device to resend wifi "
                                            + "credentials");
                            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                    "category=SETUP_CHECK_AMBI_WIFI_STLL_HERE status=FAIL_START_RETRY");
                            // The device network could not be reopened, so the ordinary check
                            // resumes with triesLeft still at 6.
                            retryAmbiWifiDetect();
                        } else {
                            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                    "category=SETUP_CHECK_AMBI_WIFI_STLL_HERE status=SUCCESS_START_RETRY");
                        }
                    } else {
                        // The device network is no longer seen. Only two retries remain, so three
                        // more checks at 2, 1 and 0, with two 15 s delays between them.
                        String currentSsid = wifiConnector.getCurrentSsid();
                        if (currentSsid != null) {
                            currentSsid = AmbiUtils.truncateWithEllipsis(currentSsid);
                        }
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_CHECK_AMBI_WIFI_STLL_HERE status=NOT_HERE ambi_wifi="
                                        + ambiWifiSsid + " currentSSID=" + currentSsid);
                        triesLeft = 2;
                        retryAmbiWifiDetect();
                    }
                } else {
                    retryAmbiWifiDetect();
                }
            }
        }
    };

    /**
     * Stores which check failed and how many tries remain, then fires the runnable after
     * RETRY_DELAY. Its WAITING_FOR_DEVICE case reads both fields, so that state must be current.
     * After detaching it does nothing, so a late cloud reply to a replaced helper schedules
     * nothing.
     */
    private void scheduleRetry(int nextTriesLeft, int branch) {
        if (detached) {
            return;
        }

        failureBranch = branch;
        this.triesLeft = nextTriesLeft;
        commsHandler.postDelayed(commsRunnable, RETRY_DELAY);
    }

    /**
     * Repeats the check that last failed, passing the field triesLeft. No-access polls and Nirvana
     * lookups repeat themselves; every other branch, dashboard included, goes back through
     * checkOnline, which may route to the dashboard again.
     */
    private void retryAmbiWifiDetect() {
        if (failureBranch == ACCESS_FAIL_NOACCESS) {
            logEvent(TAG, "Ambi device wifi not found C");
            checkOnlineNoAccess(triesLeft);
        } else if (failureBranch == ACCESS_FAIL_NIRVANA) {
            logEvent(TAG, "Ambi device wifi not found B");
            requestDeviceNirvana(triesLeft);
        } else {
            logEvent(TAG, "Ambi device wifi not found A");
            checkOnline(triesLeft);
        }
    }

    /**
     * Common outcome of a failed cloud call. With tries left, device creation retries at once and
     * other branches after RETRY_DELAY. The exception is a network error at 10 to 7 tries in the
     * dashboard or Nirvana step while the device network has vanished: then the user is asked, and
     * Try again restarts at 12. At 0, network errors offer a retry with 2 and other errors end the
     * flow.
     */
    private void retryOrFail(int branch, int triesLeft, boolean isNetworkError, String message) {
        if (triesLeft > 0) {
            if (branch == CREATE_DEVICE) {
                createDevice(triesLeft - 1);
                return;
            }
            // ambi device wifi no longer visible
            if (isNetworkError && !ambiWifiSsid.isEmpty() && wifiConnector
                    .isSsidBroadcasting(ambiWifiSsid) != 0 && triesLeft <= 10 && triesLeft > 6
                    && (branch == DASHBOARD_FAIL || branch == ACCESS_FAIL_NIRVANA)) {
                showNetworkError(getErrorMessage(branch), branch, 12);
            } else {
                scheduleRetry(triesLeft - 1, branch);
            }
        } else {
            String errorMessage = getErrorMessage(branch);

            if (isNetworkError) {
                showNetworkError(errorMessage, branch, 2);
            } else {
                // Reached at once for any non-200 Nirvana answer, since that path passes 0 tries.
                // The dialog adds the server's reason and the MAC. Its button leaves the flow,
                // clears the incomplete-setup flag and opens the Intercom composer prefilled with
                // the same tag, reason and MAC.
                if (branch == ACCESS_FAIL_NIRVANA) {
                    String tempError = resources.getString(R.string.WifiSetup_ErrorMessage_DeviceNirvanaWithReasonErrorMessage);
                    String modifiedMessage = tempError + "\n\n" + message + "\n" + macAddress;
                    final AppDialog dialog = AppDialog.newMessageDialog(resources.getString(R.string.WifiSetup_Dialog_Title), modifiedMessage,
                            resources.getString(R.string.WifiSetup_ErrorMessage_ContactUsButtonTitle));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id, String first, String second) {
                            activity.onPageChange(pageIndex);
                            returnToPrevious();
                            dialog.setListener(null);
                            AmbiApplication app = AmbiApplication.getInstance();
                            app.updateIncompleteSetupAttributes(false);
                            Intercom.client().displayMessageComposer("E1309: " + message + "\n" + macAddress);
                        }
                    });
                    activity.display(dialog);
                } else {
                    // Any other non-network failure shows the generic unknown-error text followed
                    // by the branch's own message, then leaves the flow.
                    String apiUnknown = resources.getString(R.string.WifiSetup_ErrorMessage_APIUnknownErrorMessage);
                    apiUnknown = apiUnknown + "\n\n";
                    apiUnknown += errorMessage;
                    final AppDialog dialog = AppDialog.newMessageDialog(resources.getString(R.string.WifiSetup_Dialog_Title), apiUnknown,
                            resources.getString(R.string.CommonString_OK));
                    dialog.setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id, String first, String second) {
                            activity.onPageChange(pageIndex);
                            returnToPrevious();
                            dialog.setListener(null);
                        }
                    });
                    activity.display(dialog);
                }
            }
        }
    }

    /**
     * Picks the text for a branch. ACCESS_FAIL_OTHER and ACCESS_FAIL_NOACCESS both fall to the
     * cannot-connect message.
     */
    private String getErrorMessage(int branch) {
        String errorMessage;
        if (branch == DASHBOARD_FAIL) {
            errorMessage = resources.getString(R.string.WifiSetup_ErrorMessage_UserDashboardFail);
        } else if (branch == ACCESS_FAIL_NIRVANA) {
            errorMessage = resources.getString(R.string.WifiSetup_ErrorMessage_DeviceNirvanaFail);
        } else if (branch == CREATE_DEVICE) {
            errorMessage = resources.getString(R.string.WifiSetup_ErrorMessage_DeviceCreateFail);
        } else {
            errorMessage = resources.getString(R.string.WifiSetup_ErrorMessage_CannotConnectAP);
        }
        return errorMessage;
    }

    /**
     * Logs the phone's Wi-Fi status, then offers Try again or Cancel. Try again restarts device
     * creation with 3 tries or schedules the failed branch with nextTryCount; Cancel leaves the
     * flow. Nothing is queued while the dialog waits.
     */
    private void showNetworkError(String errorMessage, final int branch, final int nextTryCount) {
        String status = getWifiStatusText();
        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=WIFI_TEST status=" + status);
        String errorContact = resources.getString(R.string.WifiSetup_ErrorMessage_NetworkConnectivityErrorMessage);
        errorContact += "\n\n";
        errorContact += errorMessage;
        final AppDialog dialog = AppDialog.newSingleButtonDialog(resources.getString(R.string.WifiSetup_Dialog_Title), errorContact,
                resources.getString(R.string.CommonString_TryAgain), resources.getString(R.string.CommonString_Cancel));
        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id, String first, String second) {
                if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                    if (branch == CREATE_DEVICE) {
                        createDevice(3);
                    } else {
                        scheduleRetry(nextTryCount, branch);
                    }
                } else if (buttonAction == AppDialog.DialogListener.ButtonAction.CANCEL) {
                    activity.onPageChange(pageIndex);
                    returnToPrevious();
                }
                dialog.setListener(null);
            }
        });

        activity.display(dialog);
    }

    /**
     * Entry point once a network has been chosen. It stops the survey loop, stores the credentials
     * for the send and for any later resend, and moves to RECONNECT_DEVICE, which drops the link
     * but keeps the runnable. That firing, 10 s later, moves to CREDENTIALS_SEND, which reconnects
     * and sends.
     */
    private void connectToNetwork(String ssid, String password, String encryption) {
        commsHandler.removeCallbacks(commsRunnable);
        // save inputted parameters for reconnection
        this.ssid = ssid;
        this.password = password;
        this.encryption = encryption;

        logEvent(TAG, ssid + ":" + encryption);

        transitionTo(CommsState.RECONNECT_DEVICE, true, CommsError.NONE);

        // use a 10 second delay as a buffer for checking if the device is available
        commsHandler.postDelayed(commsRunnable, 10000);
    }

    /**
     * Starts the progress display once per run, returning early while cloudHandler exists until
     * stopCloudHandler clears it. It restarts the clouds every 30 s, reveals the extra text after
     * 60 s and moves the bar one step per second.
     */
    public void startProgressTimers() {

        if (cloudHandler != null) {
            return;
        }

        // hide the add network and advanced setting buttons
        addNetworkView.setVisibility(View.GONE);
        advSettingButton.setVisibility(View.GONE);

        cloudHandler = new Handler();
        // Setting 1 here and 0 after the listener makes the second call a real change, so
        // onProgressChanged fires and starts the chain: each change posts progressRunnable one
        // second later, which bumps the bar and causes the next change. With the max of 262 set by
        // initOnlineSetup or initSiteSurvey, the bar stops changing at 262, so ticking ends after
        // about 262 s.
        progressBar.setProgress(1);
        cloudHandler.postDelayed(cloudRunnable, 30000);
        // first alternative message
        cloudHandler.postDelayed(new Runnable() {
            public void run() {
                if (cloudHandler != null && !detached) {
                    secondPlusText.setVisibility(View.VISIBLE);
                }
            }
        }, 60000);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cloudHandler != null && !detached) {
                    cloudHandler.postDelayed(progressRunnable, 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        progressBar.setProgress(0);
    }

    /**
     * One bar step. The change callback set in startProgressTimers posts it again for as long as
     * the progress value keeps changing.
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            progressBar.setProgress(progressBar.getProgress() + 1);
        }
    };

    /**
     * Restarts the clouds every 30 s only while the run is between RECONNECT_DEVICE and
     * WAITING_FOR_DEVICE, the clouds are visible, the timers are on and the helper is attached.
     * Once any of these fails, it stops rescheduling itself.
     */
    Runnable cloudRunnable = new Runnable() {
        public void run() {
            Log.e(TAG, "cloudRunnable");
            if ((commsState == CommsState.RECONNECT_DEVICE || commsState == CommsState.CREDENTIALS_SEND
                    || commsState == CommsState.CREDENTIALS_RECEIVED
                    || commsState == CommsState.WAITING_FOR_DEVICE)
                    && cloudsView.getVisibility() == View.VISIBLE
                    && cloudHandler != null && !detached) {
                cloudsView.restart();
                cloudHandler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * First cloud check after the credentials. Users outside online setup, or with an admin or
     * guest role, query the device-online endpoint for deviceId directly; anyone else first
     * reloads the dashboard to learn their role. It does nothing once detached or after the
     * failure dialog.
     */
    private void checkOnline(final int triesLeft) {
        if (detached) {
            return;
        }

        if (errorShown) {
            return;
        }

        if (!onlineSetup || onlineSetup && (role.equals(AppConfig.adminRole) || role.equals(AppConfig.guestRole))) {
            ResponseCallback<JSONObject, Void> callback = new ResponseCallback<JSONObject, Void>() {
                @Override
                public Void parseResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("is_online")) {
                            logEvent(TAG, "Response: the device is online");
                            app.logIntercomEvent("AN_SETUP_5_AMBI_ONLINE");
                            // Marks the device online in local data and, in mode 1, flags the
                            // setup as incomplete before the success transition.
                            AmbiApplication.getInstance().getAppDataManager().getController(deviceId)
                                    .updateStatus(true, null, deviceId);
                            saveWifiCredentials("", "", true);
                            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                    "category=SETUP_SEND_CHECK_ONLINE status=ONLINE first_cred_send_time="
                                            + firstCredSendTime + getDebugInfo());
                            transitionTo(CommsState.ONLINE_RESPONSE, true, CommsError.NONE);
                        } else {
                            logEvent(TAG,
                                    "Response: the device is not online, " + String.valueOf(triesLeft - 1)
                                            + " tries left");
                            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                    "category=SETUP_SEND_CHECK_ONLINE status=ONLINE_FAIL_TRIES_LEFT_" + String
                                            .valueOf(triesLeft - 1) + " first_cred_send_time=" + firstCredSendTime
                                            + getDebugInfo());
                            // Offline with tries left: schedule the next check and, while more
                            // than 2 remain, nudge the phone back onto the user's network. At 0
                            // the run fails with the offline message.
                            if (triesLeft > 0) {
                                scheduleRetry(triesLeft - 1, ACCESS_FAIL_OTHER);
                                if (triesLeft > 2) {
                                    wifiConnector.checkAndReconnectUserWifi();
                                }
                            } else {
                                transitionTo(CommsState.ONLINE_RESPONSE, false,
                                        CommsError.ONLINE_RESPONSE);
                            }
                        }
                    } catch (JSONException e) {
                        logEvent(TAG, "Online Request error: JSONException, " + String.valueOf(triesLeft - 1)
                                + " tries left");
                        e.printStackTrace();
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_SEND_CHECK_ONLINE status=ONLINE_JSONEXCEPTION_TRIES_LEFT_"
                                        + String.valueOf(triesLeft - 1) + " first_cred_send_time="
                                        + firstCredSendTime + getDebugInfo());
                        // A malformed answer counts as a non-network error, so at 0 it ends the
                        // flow with the generic message and offers no retry.
                        retryOrFail(ACCESS_FAIL_OTHER, triesLeft, false, "");
                    }
                    return null;
                }

                @Override
                public void onResult(Void data) {

                }

                @Override
                public void onError(VolleyError error) {
                    logEvent(TAG, "Online Request error: Volley onError, " + String.valueOf(triesLeft - 1)
                            + " tries left");
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_SEND_CHECK_ONLINE status=ONLINE_ONERROR_TRIES_LEFT_" + String
                                    .valueOf(triesLeft - 1) + getDebugInfo());
                    retryOrFail(ACCESS_FAIL_OTHER, triesLeft, true, "");
                }
            };

            ApiClient client = ApiClient.getInstance();
            client.getRequestManager().addRequest(new DeviceOnlineRequest(deviceId), callback, "DeviceOnline");
        } else {
            checkOnlineViaDashboard(triesLeft);
        }
    }

    /**
     * Reloads the account dashboard into the device manager, then derives deviceId and role again
     * from realDeviceId. With no role yet, the Nirvana lookup follows; otherwise checkOnline runs
     * again with the new role. Both use the field triesLeft rather than this call's argument.
     */
    private void checkOnlineViaDashboard(final int triesLeft) {
        if (detached) {
            return;
        }

        if (errorShown) {
            return;
        }

        ResponseCallback<JSONObject, Void> callback = new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                app.getDeviceManager().update(response);
                return null;
            }

            @Override
            public void onResult(Void data) {
                deviceId = getVirtualDeviceId(realDeviceId);
                role = getDeviceRole(deviceId);
                app.logIntercomEvent("AN_SETUP_5B0_USER_DASHBOARD");
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                        "category=SETUP_USER_DASHBOARD status=OK DeviceId=" + deviceId
                        + " Role=" + role + " TriesLeft=" + ConfigWifiHelper.this.triesLeft);
                Log.e(TAG,
                        "userDashboardRequest_CheckOnline: role:" + role + ", virtual device id:" + deviceId);
                if (role.equals(AppConfig.noneRole)) {
                    requestDeviceNirvana(ConfigWifiHelper.this.triesLeft);
                } else {
                    checkOnline(ConfigWifiHelper.this.triesLeft);
                }
            }

            @Override
            public void onError(VolleyError error) {
                logEvent(TAG,
                        "userDashboardRequest_CheckOnline Online Request error: Volley onError, " + String
                                .valueOf(triesLeft - 1) + " tries left");
                AmbiApplication
                        .logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_USER_DASHBOARD status=ONLINE_ONERROR_TRIES_LEFT_" + String
                                .valueOf(triesLeft - 1) + getDebugInfo());
                retryOrFail(DASHBOARD_FAIL, triesLeft, true, "");
            }
        };

        ApiClient client = ApiClient.getInstance();
        client.getRequestManager()
                .addRequest(new UserDashboardRequest(app.getLoginManager().getUserId(), false), callback, "DeviceOnline");
    }

    /**
     * Asks the server for the virtual id, by real id and MAC. On HTTP 200 the id replaces
     * deviceId, the field triesLeft is raised to at least MIN_TRIES_WITH_DEVICE_NIRVANA and
     * no-access polling starts. Any other status ends the flow at once with the server's reason,
     * and a transport failure retries as a network error.
     */
    private void requestDeviceNirvana(final int triesLeft) {
        if (detached) {
            return;
        }

        if (errorShown) {
            return;
        }

        Call<DeviceNirvana> call = com.braterix.remote.airconditioner.api.ApiClient.getService().getDeviceNirvana(realDeviceId, macAddress);
        call.enqueue(new Callback<DeviceNirvana>() {

            @Override
            public void onResponse(Call<DeviceNirvana> call, Response<DeviceNirvana> response) {

                if (response.raw().code() == 200) {
                    deviceId = response.body().getDeviceID();
                    Log.e(TAG, "sendDeviceNirvanaRequest successful: mDeviceId: " + deviceId);
                    app.logIntercomEvent("AN_SETUP_5B1_DEVICE_NIRVANA");
                    boolean set = false;
                    if (ConfigWifiHelper.this.triesLeft < MIN_TRIES_WITH_DEVICE_NIRVANA) {
                        set = true;
                        ConfigWifiHelper.this.triesLeft = MIN_TRIES_WITH_DEVICE_NIRVANA;
                    }
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_DEVICE_NIRVANA status=OK TriesLeft=" + ConfigWifiHelper.this.triesLeft
                                    + " SetMinNumTries=" + set);
                    checkOnlineNoAccess(ConfigWifiHelper.this.triesLeft);
                } else {
                    // This default stays if the error body cannot be read or parsed, or has no
                    // reason field.
                    String reason = "Unknown reason. Exception when parse";
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        reason = jObjError.getString("reason");
                    } catch (Exception e) {
                        // do nothing
                    }
                    Log.e(TAG, "sendDeviceNirvanaRequest error: response code: " + String
                            .valueOf(response.raw().code()) + " , reason:" + reason);
                    AmbiApplication
                            .logRemote(AmbiApplication.LogLevel.VERBOSE,
                                    "category=SETUP_DEVICE_NIRVANA status=FAIL_" + String
                                    .valueOf(response.raw().code()) + " reason=" + reason + getDebugInfo());
                    app.saveRecentSetupFailReason(reason);
                    retryOrFail(ACCESS_FAIL_NIRVANA, 0, false, reason);
                }
            }

            @Override
            public void onFailure(Call<DeviceNirvana> call, Throwable t) {
                logEvent(TAG,
                        "sendDeviceNirvanaRequest error: onFailure, " + String.valueOf(triesLeft - 1)
                                + " tries left");
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                        "category=SETUP_DEVICE_NIRVANA status=FAIL_TRIES_LEFT_" + String.valueOf(triesLeft - 1)
                                + getDebugInfo());
                retryOrFail(ACCESS_FAIL_NIRVANA, triesLeft, true, "");
            }
        });
    }

    /**
     * Polls the device-online endpoint with the id from the Nirvana lookup. Once the device is
     * online it is added to the user's account with createDevice(3). Offline and error handling
     * follow checkOnline under the ACCESS_FAIL_NOACCESS branch.
     */
    private void checkOnlineNoAccess(final int triesLeft) {
        if (detached) {
            return;
        }

        if (errorShown) {
            return;
        }

        ResponseCallback<JSONObject, Void> callback = new ResponseCallback<JSONObject, Void>() {
            @Override
            public Void parseResponse(JSONObject response) {
                try {
                    if (response.getBoolean("is_online")) {
                        logEvent(TAG, "sendCheckOnline_NoAccess Response: the device is online");
                        app.logIntercomEvent("AN_SETUP_5_AMBI_ONLINE");
                        saveWifiCredentials("", "", true);
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_SEND_CHECK_ONLINE_NOACCESS status=ONLINE" + getDebugInfo());
                        createDevice(3);
                    } else {
                        logEvent(TAG,
                                "sendCheckOnline_NoAccess Response: the device is not online, "
                                        + String.valueOf(triesLeft - 1) + " tries left");
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_SEND_CHECK_ONLINE_NOACCESS status=ONLINE_FAIL_TRIES_LEFT_"
                                        + String.valueOf(triesLeft - 1) + getDebugInfo());
                        if (triesLeft > 0) {
                            scheduleRetry(triesLeft - 1, ACCESS_FAIL_NOACCESS);
                            if (triesLeft > 2) {
                                wifiConnector.checkAndReconnectUserWifi();
                            }
                        } else {
                            transitionTo(CommsState.ONLINE_RESPONSE, false, CommsError.ONLINE_RESPONSE);
                        }
                    }
                } catch (JSONException e) {
                    logEvent(TAG,
                            "sendCheckOnline_NoAccess Online Request error: JSONException, " + String
                                    .valueOf(triesLeft - 1) + " tries left");
                    e.printStackTrace();
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_SEND_CHECK_ONLINE_NOACCESS status=ONLINE_JSONEXCEPTION_TRIES_LEFT_"
                                    + String.valueOf(triesLeft - 1) + getDebugInfo());
                    retryOrFail(ACCESS_FAIL_NOACCESS, triesLeft, false, "");
                }
                return null;
            }

            @Override
            public void onResult(Void data) {

            }

            @Override
            public void onError(VolleyError error) {
                logEvent(TAG,
                        "sendCheckOnline_NoAccess Online Request error: Volley onError, " + String
                                .valueOf(triesLeft - 1) + " tries left");
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                        "category=SETUP_SEND_CHECK_ONLINE_NOACCESS status=ONLINE_ONERROR_TRIES_LEFT_" + String
                                .valueOf(triesLeft - 1) + getDebugInfo());
                retryOrFail(ACCESS_FAIL_NOACCESS, triesLeft, true, "");
            }
        };

        ApiClient client = ApiClient.getInstance();
        client.getRequestManager().addRequest(new DeviceOnlineRequest(deviceId), callback, "DeviceOnline");
    }

    /**
     * Suffix for remote logs. The user's SSID is truncated and only its length given in full, and
     * the password is not included.
     */
    private String getDebugInfo() {
        return " DeviceId=" + deviceId + " RealId=" + realDeviceId + " Mac=" + macAddress
                + " Protocol_ver=" + String.valueOf(protocolVersion) + " SSID=" + AmbiUtils.truncateWithEllipsis(ssid)
                + " SSID_length=" + ssid.length() + " SSID_strength=" + ssidStrength + " Encrypt=" + encryption
                + " Role=" + role;
    }

    /**
     * Adds the device to the signed-in user. Success ends the run with the success dialog. Each
     * error retries at once through retryOrFail, without RETRY_DELAY, so createDevice(3) makes up
     * to four requests before asking the user.
     */
    private void createDevice(final int triesLeft) {
        if (detached) {
            return;
        }

        if (errorShown) {
            return;
        }

        ResponseCallback<String, Void> callback = new ResponseCallback<String, Void>() {
            @Override
            public Void parseResponse(String response) {
                Log.e(TAG, "sendDeviceCreateRequest response: " + response);
                app.logIntercomEvent("AN_SETUP_5B3_AMBI_ADDED_TO_USER");
                app.logIntercomEvent("AN_SETUP_DEVICE_ADDED");
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=SETUP_DEVICE_CREATE status=OK");
                return null;
            }

            @Override
            public void onResult(Void data) {
                // can show success
                transitionTo(CommsState.ONLINE_RESPONSE, true, CommsError.NONE);

            }

            @Override
            public void onError(VolleyError error) {
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                        "category=SETUP_DEVICE_CREATE status=ONERROR_TRIES_LEFT_" + String
                                .valueOf(triesLeft - 1));
                retryOrFail(CREATE_DEVICE, triesLeft, true, "");
            }
        };

        UserDeviceRequest2 userDeviceRequest = new UserDeviceRequest2(app.getLoginManager(),
                deviceId);

        ApiClient client = ApiClient.getInstance();
        client.getRequestManager().addRequest(userDeviceRequest, callback, "UserDeviceCreate");
    }

    /**
     * Switches between progress mode and list mode, with the view changes run on the UI thread.
     * The four views are roles rather than fixed views: transitionTo passes the bar and the second
     * text as the pair to show, while the init methods pass the spinner and the first text. List
     * mode hides the bar and clouds and leaves the texts as they are.
     */
    void setProgressVisible(final boolean progress, final View progressView,
            final View progressDraw, final View textFirst, final View textSecond) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress) {
                    progressView.setVisibility(View.VISIBLE);
                    progressDraw.setVisibility(View.GONE);
                    textFirst.setVisibility(View.VISIBLE);
                    textSecond.setVisibility(View.GONE);
                    if (wifiListView != null) {
                        wifiListView.setVisibility(View.GONE);
                    }
                    // The clouds copy the bar's visibility at the moment the posted task runs.
                    // They appear after transitionTo, which has just shown the bar, and stay
                    // hidden after the init methods.
                    cloudsView.setVisibility(progressBar.getVisibility());
                } else {
                    progressView.setVisibility(View.GONE);
                    progressDraw.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    cloudsView.setVisibility(View.GONE);
                    if (wifiListView != null) {
                        wifiListView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Turns the phone's check against the chosen network into log text. The check runs only when
     * encryption is set, that is, for a secured network picked from the list; manual and open
     * entries log N/A.
     */
    private synchronized String getWifiStatusText() {
        String status = "N/A";
        if (!encryption.isEmpty()) {
            int wifiStatus = wifiConnector.checkWifiState(true);
            if (wifiStatus == 0) {
                status = "Success";
            } else if (wifiStatus == 1) {
                status = "Wifi Disabled";
            } else if (wifiStatus == 2) {
                status = "Not connect to Wifi";
            } else if (wifiStatus == 3) {
                status = "Still connecting to \"BrateRix...\" Wifi";
            } else if (wifiStatus == 4) {
                status = "Cannot add config. A: Android >= 8.0: Config already exist. B: Android < 8.0, " +
                        "password length < 8";
            } else if (wifiStatus == 5) {
                status = "Not connecting to same SSID as the inputted one";
            } else if (wifiStatus == 6) {
                status = "Same SSID but not connecting to net id that create by the app. Please verify password";
            } else {
                status = "Fail";
            }
        }

        return status;
    }

    /**
     * The same kind of log text, but checking the device network rather than the user's. It is
     * used after device-link failures.
     */
    private synchronized String getApStatusText() {
        String status;
        int wifiStatus = wifiConnector.checkWifiState(false);
        if (wifiStatus == 0) {
            status = "Not connecting to \"BrateRix...\" Wifi";
        } else if (wifiStatus == 1) {
            status = "Wifi Disabled";
        } else if (wifiStatus == 2) {
            status = "Not connect to Wifi";
        } else if (wifiStatus == 3) {
            status = "Success. Still connecting to \"BrateRix...\" Wifi";
        } else {
            status = "Fail";
        }

        return status;
    }

    /**
     * Sets the state and clears retryCount even when detached, but a detached helper stops there.
     * Otherwise it switches the screen to progress mode and runs the new state's entry action.
     * Only the two ONLINE_RESPONSE cases end the run: both cancel the runnable and timers and show
     * a final dialog.
     */
    synchronized public void transitionTo(CommsState state, boolean userShouldContinue,
            CommsError commsError) {
        this.commsState = state;
        this.retryCount = 0;

        if (detached) {
            return;
        }

        // Shows the bar and the second text and hides the spinner, the first text and the list.
        setProgressVisible(true, progressBar, progressSpinner, secondText, firstText);
        if (state == CommsState.GET_CURRENT_AP || state == CommsState.SEND_API_ADV_SETTING ||
                state == CommsState.TEST_ECHO_HOST || state == CommsState.GET_DEVICE_INFO
                || state == CommsState.GET_PROTOCOL_VERSION || state == CommsState.GET_ADV_SETTING
                || state == CommsState.SEND_ADV_SETTING || state == CommsState.SITE_SURVEY) {
            // do nothing
        } else if (state == CommsState.RECONNECT_DEVICE) {
            // stop comms, keeping the scheduled runnable
            stopComms(false);

            // visual status of the reconnection process
            startProgressTimers();
        } else if (state == CommsState.CREDENTIALS_SEND) {
            // try to send credentials again (since returning to AmbiDevice network) and
            // continue trying if that fails
            startDeviceComms(CommsState.CREDENTIALS_SEND, true);

            // visual status of the reconnection process
            startProgressTimers();
        } else if (state == CommsState.CREDENTIALS_RECEIVED) {
            // visual status of the process
            startProgressTimers();
        } else if (state == CommsState.WAITING_FOR_DEVICE) {
            // do nothing as scheduled retry will occur
        } else if (state == CommsState.ONLINE_RESPONSE && userShouldContinue) {
            if (commsHandler != null) {
                commsHandler.removeCallbacks(commsRunnable);
            }

            stopCloudHandler();

            // wifi network info
            String wifiStatus = getWifiStatusText();
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=WIFI_TEST status=" + wifiStatus);

            // Next is enabled as soon as success is known. The dialog's confirm advances once and
            // then drops the callback.
            if (setupCallback != null) {
                setupCallback.isReady(true);
            }

            AppDialog dialog = AppDialog.newMessageDialog(resources.getString(R.string.WifiSetup_Dialog_Title),
                    resources.getString(R.string.WifiSetup_ConnectAPMessage),
                    resources.getString(R.string.CommonString_Done));
            dialog.setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id,
                        String first, String second) {
                    if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                        if (setupCallback != null) {
                            setupCallback.isNext();
                        }

                        setupCallback = null;
                    }
                }
            });
            activity.display(dialog);
        } else if (state == CommsState.ONLINE_RESPONSE && !userShouldContinue) {
            if (commsHandler != null) {
                commsHandler.removeCallbacks(commsRunnable);
            }

            stopCloudHandler();

            String status;
            String errorMessage = resources.getString(
                    R.string.WifiSetup_ErrorMessage_AmbiOfflineErrorMessage);
            boolean isAmbiWifiFailure = false;
            // Device-link errors get the cannot-communicate header plus a detail text, and they
            // mark the failure as device-side so the device network is probed for the log. Any
            // other error, including ONLINE_RESPONSE, uses the offline message alone.
            if (commsError == CommsError.ECHO_FAIL_INIT) {
                errorMessage = resources.getString(R.string.WifiSetup_ErrorDetails_EchoInit);
                status = resources.getString(R.string.WifiSetup_ErrorMessage_CannotCommunicateAmbi);
                status += "\n\n";
                status += "Error Message:\n";
                status += errorMessage;
                isAmbiWifiFailure = true;
            } else if (commsError == CommsError.ECHO_FAIL_GET) {
                errorMessage = resources.getString(R.string.WifiSetup_ErrorDetails_EchoGet);
                status = resources.getString(R.string.WifiSetup_ErrorMessage_CannotCommunicateAmbi);
                status += "\n\n";
                status += resources.getString(
                        R.string.WifiSetup_ErrorMessage_EchoGetAdditionalMessage);
                status += "\n\n\n";
                status += "Error Message:\n";
                status += errorMessage;
                isAmbiWifiFailure = true;
            } else if (commsError == CommsError.GET_DEVICE_INFO_ERROR) {
                errorMessage = resources.getString(R.string.WifiSetup_ErrorDetails_GetDeviceInfoTimeout);
                status = resources.getString(R.string.WifiSetup_ErrorMessage_CannotCommunicateAmbi);
                status += "\n\nError Message:\n";
                status += errorMessage;
                isAmbiWifiFailure = true;
            } else if (commsError == CommsError.SEND_ADV_SETTING_ERROR) {
                errorMessage = resources.getString(R.string.WifiSetup_ErrorDetails_SendAdvSettingTimeout);
                status = resources.getString(R.string.WifiSetup_ErrorMessage_CannotCommunicateAmbi);
                status += "\n\nError Message:\n";
                status += errorMessage;
                isAmbiWifiFailure = true;
            } else if (commsError == CommsError.SEND_WIFI_CREDENTIALS_ERROR) {
                errorMessage = resources.getString(R.string.WifiSetup_ErrorDetails_SendWifiTimeout);
                status = resources.getString(R.string.WifiSetup_ErrorMessage_CannotCommunicateAmbi);
                status += "\n\nError Message:\n";
                status += errorMessage;
                isAmbiWifiFailure = true;
            } else {
                status = errorMessage;
            }

            if (isAmbiWifiFailure) {
                String apStatus = getApStatusText();
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=AMBI_WIFI_TEST status=" + apStatus);
            } else {
                String wifiStatus = getWifiStatusText();
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=WIFI_TEST status=" + wifiStatus);
            }
            AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=SETUP_FAIL status=" + errorMessage);
            // Display alert if ambi is offline
            AppDialog dialog = AppDialog.newMessageDialog(resources.getString(R.string.WifiSetup_Dialog_Title),
                    status, resources.getString(R.string.CommonString_Done));

            dialog.setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id,
                        String first, String second) {
                    activity.onPageChange(pageIndex);
                    returnToPrevious();
                    dialog.setListener(null);
                }
            });

            activity.display(dialog);

            // Set after the dialog, so later cloud checks and retries of this run return early
            // until a new network is chosen.
            errorShown = true;
        }
    }

    /**
     * Only in mode 1, stores the pair as the recent setup and, when incompleteSetup is set, flags
     * the setup as incomplete. The device-info reply passes the real id and MAC without the flag;
     * the online checks pass two empty strings with the flag.
     */
    public void saveWifiCredentials(String sSSID, String sPassword, boolean incompleteSetup) {
        if (mode == 1) {
            AmbiApplication.getInstance().saveRecentSetup(sSSID, sPassword);
            if (incompleteSetup) {
                AmbiApplication.getInstance().updateIncompleteSetupAttributes(true);
            }
        }
    }

    /**
     * The real id is not among the account's devices. Any button on this dialog leaves the flow.
     */
    private void showDeviceNotFoundDialog() {
        AppDialog dialog = AppDialog.newMessageDialog(resources.getString(R.string.WifiSetup_Dialog_Title),
                resources.getString(R.string.WifiSetup_DeviceSetting_DeviceNotFound),
                resources.getString(R.string.CommonString_OK));
        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id, String first, String second) {
                activity.onPageChange(pageIndex);
                returnToPrevious();
                dialog.setListener(null);
            }
        });

        activity.display(dialog);
    }

    /**
     * Confirm continues with the newly identified device by opening the network list; Cancel
     * leaves the flow.
     */
    private void showNotSameDeviceDialog(String deviceAddress) {
        AppDialog dialog = AppDialog.newSingleButtonDialog(resources.getString(R.string.WifiSetup_Dialog_Title),
                String.format(resources.getString(R.string.WifiSetup_DeviceSetting_NotSameDevice), deviceAddress),
                resources.getString(R.string.CommonString_Confirm), resources.getString(R.string.CommonString_Cancel));

        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id, String first, String second) {
                if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                    ConfigWifiHelper.this.initSiteSurvey(null, setupCallback);

                } else if (buttonAction == AppDialog.DialogListener.ButtonAction.CANCEL) {
                    activity.onPageChange(pageIndex);
                    returnToPrevious();
                }

                dialog.setListener(null);
            }
        });

        activity.display(dialog);
    }

    /**
     * Enters SITE_SURVEY. The survey loop starts only when the channel value is 6 or more;
     * otherwise the state is set but no request goes out.
     */
    private void startSiteSurvey() {
        commsState = CommsState.SITE_SURVEY;
        retryCount = 0;
        if (advSettings.getChannel() >= 6) {
            commsHandler.postDelayed(commsRunnable, 0);
        }
    }

    // looks up the virtual device id that belongs to the given real device id
    private String getVirtualDeviceId(String realId) {
        // Scans every device in the list; when several share the real id, the last one wins, and
        // when none do the result is empty.
        String virtualId = "";
        for (DeviceItem item : app.getDeviceManager().getDevices()) {
            Log.e(TAG, "getVirtualDeviceID: " + item.getUuid() + ", Current Real Device ID: " + realId);
            if (item.getUuid() != null && item.getUuid().equals(realId)
                    && item.deviceId != null) {
                virtualId = item.deviceId;
            }
        }
        Log.e(TAG, "getVirtualDeviceID: mDeviceId: " + virtualId);
        return virtualId;
    }

    /**
     * A null, empty or unknown id all give the none role.
     */
    private String getDeviceRole(String id) {
        if (id != null && !id.equals("")) {
            Device device = app.getAppDataManager().getController(id);
            if (device != null) {
                return device.getAccessRole();
            }
            return AppConfig.noneRole;
        }
        return AppConfig.noneRole;
    }

    /**
     * Shows the failure dialog first, which also cancels the runnable, then drops the phone from
     * device networks and closes the link together with its runnable.
     */
    private void handleCommsError(CommsError error) {
        transitionTo(CommsState.ONLINE_RESPONSE, false, error);
        wifiConnector.disconnectAmbiDevices();
        stopComms(true);
    }

    /**
     * Starts a device conversation on a freshly bound view. cleanup clears any earlier run, and a
     * new controller shares advSettings and scanResults. The spinner and first text are shown,
     * Next is disabled, and echo testing begins with 12 online tries armed. callback must not be
     * null. The list adapter is built only outside online setup, since online setup advances after
     * device info.
     */
    public synchronized void initOnlineSetup(View view, SetupStepCallback callback,
            boolean onlineSetup) {
        cleanup();

        this.onlineSetup = onlineSetup;

        deviceComms = new WifiSetupController(app.getApplicationContext(), this, advSettings,
                scanResults);
        setupCallback = callback;

        addNetworkView = view.findViewById(R.id.button_add_network);
        addNetworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualInput();
            }
        });
        wifiListView = (FakeListView) view.findViewById(R.id.config_wifi_wifi_list);
        progressBar = (SeekBar) view.findViewById(R.id.config_wifi_wifi_progress);
        firstText = (TextView) view.findViewById(R.id.config_wifi_text_first);
        secondText = (TextView) view.findViewById(R.id.config_wifi_text_second);
        secondPlusText = (TextView) view.findViewById(R.id.config_wifi_text_second_plus);
        cloudsView = (CloudsView) view.findViewById(R.id.clouds_view);
        progressSpinner = view.findViewById(R.id.config_wifi_wifi_progress_spin);
        advSettingButton = (Button) view.findViewById(R.id.config_wifi_adv_setting_button);

        firstText.setText(resources.getString(R.string.WifiSetup_Start_Communicate_Message));
        secondText.setText(resources.getString(R.string.DeviceSetup_UserNoneMessage));
        secondPlusText.setVisibility(View.GONE);
        addNetworkView.setVisibility(View.GONE);
        progressBar.setThumb(resources.getDrawable(R.color.transparent));
        progressBar.setMax(262);
        setProgressVisible(true, progressSpinner, progressBar, firstText, secondText);

        displayedNetworks.clear();
        if (!onlineSetup) {
            wifiListAdapter = new WifiListAdapter(view.getContext(),
                    displayedNetworks,
                    wifiListView,
                    R.layout.config_wifi_list_item,
                    LocationListAdapter.ChoiceMode.SINGLE_CHOICE);
        }
        setupCallback.isReady(false);
        startDeviceComms(CommsState.TEST_ECHO_HOST, true);
    }

    /**
     * Shows the network list and asks the device for its protocol version, which leads into the
     * survey loop. view may be null, as when send() calls it, and then the views and adapter bound
     * earlier are reused. Until the first survey reply the list holds only the other-network row.
     */
    public synchronized void initSiteSurvey(View view, SetupStepCallback callback) {
        this.setupCallback = callback;

        displayedNetworks.clear();

        NetworkInfo2 other = new NetworkInfo2(
                activity.getResources().getString(R.string.WifiSetup_WifiInputOtherNetwork));
        displayedNetworks.add(other);

        if (view != null) {
            addNetworkView = view.findViewById(R.id.button_add_network);
            addNetworkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showManualInput();
                }
            });
            wifiListView = (FakeListView) view.findViewById(R.id.config_wifi_wifi_list);
            progressBar = (SeekBar) view.findViewById(R.id.config_wifi_wifi_progress);
            firstText = (TextView) view.findViewById(R.id.config_wifi_text_first);
            secondText = (TextView) view.findViewById(R.id.config_wifi_text_second);
            secondPlusText = (TextView) view.findViewById(R.id.config_wifi_text_second_plus);
            cloudsView = (CloudsView) view.findViewById(R.id.clouds_view);
            progressSpinner = view.findViewById(R.id.config_wifi_wifi_progress_spin);
            advSettingButton = (Button) view.findViewById(R.id.config_wifi_adv_setting_button);
            secondPlusText.setVisibility(View.GONE);
            addNetworkView.setVisibility(View.GONE);
            progressBar.setThumb(resources.getDrawable(R.color.transparent));
            progressBar.setMax(262);


            wifiListAdapter = new WifiListAdapter(view.getContext(),
                    displayedNetworks,
                    wifiListView,
                    R.layout.config_wifi_list_item,
                    LocationListAdapter.ChoiceMode.SINGLE_CHOICE);
        }
        AmbiUtils.setHtmlOrText(
                firstText, resources.getString(R.string.WifiSetup_WifiSuggestion));
        secondText.setText(
                resources.getString(R.string.DeviceSetup_ConnectingAmbiCloud));
        advSettingButton.setVisibility(View.GONE);

        progressSpinner.setVisibility(View.VISIBLE);
        setProgressVisible(true, progressSpinner, progressBar, firstText, secondText);
        wifiListView.setVisibility(View.VISIBLE);

        // Entered directly rather than through startDeviceComms, so the open link, deviceIp and
        // triesLeft all carry over.
        commsState = CommsState.GET_PROTOCOL_VERSION;
        retryCount = 0;

        if (commsHandler == null) {
            commsHandler = new Handler();
        } else {
            commsHandler.removeCallbacks(commsRunnable);
        }
        commsHandler.postDelayed(commsRunnable, 0);
        advSettingButton.setOnClickListener(advSettingClickListener);

        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A row with priority -10000 opens manual entry, and a row with priority 5000 or
                // more gets the not-supported message; neither leaves the list. Any other pick
                // clears errorShown so that this new attempt's cloud checks can run.
                final NetworkInfo2 network = displayedNetworks.get(position);
                if (network.getPriority() == -10000) {
                    showManualInput();
                    return;
                }

                if (network.getPriority() >= 5000) {
                    AppDialog dialog = AppDialog.newMessageDialog(resources.getString(R.string.WifiSetup_Dialog_Title),
                            resources.getString(R.string.WifiSetup_ErrorMessage_NotSupport5GHz),
                            resources.getString(R.string.CommonString_OK));
                    activity.display(dialog);
                    return;
                }

                errorShown = false;

                wifiListAdapter.selectPosition(position);

                ssidStrength = network.getSignalLevel();

                final AppDialog dialog = AppDialog
                        .newPasswordDialog(network.getSsid(),
                                resources.getString(R.string.WifiSetup_EnterPasswordTitle),
                                resources.getString(R.string.WifiSetup_Dialog_Connect),
                                resources.getString(R.string.CommonString_Cancel));

                // An open network skips the password dialog and goes on with empty password and
                // encryption. The credentials step then joins no network explicitly, and
                // getWifiStatusText logs N/A.
                if (!network.isSecurityNone()) {
                    activity.display(dialog);
                } else {
                    connectToNetwork(network.getSsid(), "", "");
                }

                dialog.setListener(new AppDialog.DialogListener() {
                    @Override
                    public void onResult(AppDialog.DialogListener.ButtonAction buttonAction,
                            int id, String input, String second) {
                        if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                            connectToNetwork(network.getSsid(), input, network.getSecurity());
                        }
                    }
                });
            }
        });

        wifiListView.setAdapter(wifiListAdapter);
        wifiListAdapter.notifyDataSetChanged();
        // Next stays disabled while the list is shown; the run moves on through connectToNetwork
        // instead.
        setupCallback.isReady(false);
    }

    /**
     * Shows the device's current network instead of a survey. It binds a smaller set of views, in
     * which secondText is the same-network hint, enables Next at once and calls fetchDeviceIp(2);
     * that leads to a GET_CURRENT_AP exchange and then showCurrentApResult. With a null view,
     * every view used here, sameNetworkImage included, must already be bound.
     */
    public synchronized void initCurrentNetwork(View view, SetupStepCallback callback) {
        this.setupCallback = callback;

        displayedNetworks.clear();
        deviceComms = new WifiSetupController(app.getApplicationContext(), this, advSettings, scanResults);

        if (view != null) {
            addNetworkView = view.findViewById(R.id.button_add_network);
            wifiListView = (FakeListView) view.findViewById(R.id.config_wifi_wifi_list);
            firstText = (TextView) view.findViewById(R.id.config_wifi_text_first);
            progressSpinner = view.findViewById(R.id.config_wifi_wifi_progress_spin);
            advSettingButton = (Button) view.findViewById(R.id.config_wifi_adv_setting_button);
            sameNetworkImage = (ImageView) view.findViewById(R.id.config_wifi_same_network_image);
            secondText = (TextView) view.findViewById(R.id.config_wifi_same_network_text);

            wifiListAdapter = new WifiListAdapter(view.getContext(),
                    displayedNetworks,
                    wifiListView,
                    R.layout.config_wifi_list_item,
                    LocationListAdapter.ChoiceMode.SINGLE_CHOICE);
        }

        firstText.setText(resources.getString(R.string.DeviceSetupIntroduction_CurrentNetworkTitle));
        firstText.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
        advSettingButton.setVisibility(View.GONE);

        wifiListView.setAdapter(wifiListAdapter);
        wifiListView.setVisibility(View.VISIBLE);
        sameNetworkImage.setVisibility(View.GONE);
        secondText.setVisibility(View.GONE);

        advSettingButton.setOnClickListener(advSettingClickListener);

        setupCallback.isReady(true);

        // Step 1: Fetch local device Ip
        fetchDeviceIp(2);
    }

    /**
     * Free-form SSID and password entry. An empty SSID is ignored. Otherwise the pair goes to
     * connectToNetwork with no encryption, so no explicit join of the user's network follows, and
     * the signal strength is logged as Manual.
     */
    private void showManualInput() {
        AppDialog dialog = AppDialog.newWifiNetworkDialog(" ", "",
                resources.getString(R.string.WifiSetup_Dialog_Connect),
                resources.getString(R.string.CommonString_Cancel));

        activity.display(dialog);

        dialog.setListener(new AppDialog.DialogListener() {
            @Override
            public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id,
                    String first, String second) {

                if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                    logEvent(TAG, "Sending credentials to the device");
                    if (!first.equals("")) {
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE, "category=WIFI_SETUP_MANUAL_INPUT");
                        ssidStrength = "Manual";
                        connectToNetwork(first, second, "");
                    }
                }
                dialog.setListener(null);
            }
        });
    }

    public String getRole() {
        return role;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Waits for the phone to join the device network. cleanup first drops any monitor, including
     * one registered by another helper since the field is static; then a new monitor reports to
     * WifiStateListener.
     */
    public void setDeviceAndStart(SetupStepCallback callback, String deviceId) {
        this.deviceId = deviceId;
        setupCallback = callback;

        WifiStateListener listener = new WifiStateListener();

        cleanup();
        stateMonitor = new WifiStateMonitor(app.getApplicationContext(), listener);
        stateMonitor.register();
    }

    /**
     * Every change disables Next. Joining a network whose SSID contains "BrateRix" stops
     * monitoring, enables Next and informs the user.
     */
    class WifiStateListener implements WifiStateMonitor.Listener {

        @Override
        public void onConnectionChanged(boolean connected) {
            if (setupCallback != null) {
                setupCallback.isReady(false);
            }
            if (setupCallback != null && connected && wifiConnector.getCurrentSsid() != null
                    && wifiConnector.getCurrentSsid().contains("BrateRix")) {
                cleanup();

                if (setupCallback != null) {
                    setupCallback.isReady(true);
                }

                app.logIntercomEvent("AN_SETUP_2_AMBI_WIFI_CONNECT");
                AppDialog dialog = AppDialog.newMessageDialog(resources.getString(R.string.WifiSetup_Dialog_Title),
                        resources.getString(R.string.WifiSetup_ConnectAmbiMessage),
                        resources.getString(R.string.CommonString_Done));

                activity.display(dialog);
            }
        }

        @Override
        public void onSupplicantState(SupplicantState state) {

        }
    }

    /**
     * Mode 1 only stops monitoring and timers. Other modes reset this same helper: restartWithMode
     * detaches it, removes the added network and closes the link. The helper it returns is
     * dropped, detached is cleared again, and monitoring restarts with Next disabled.
     */
    public void returnToPrevious() {
        if (mode == 1) {
            cleanup();
        } else {
            restartWithMode(mode);
            detached = false;
            setDeviceAndStart(setupCallback, deviceId);
            setupCallback.isReady(false);
        }
    }

    /**
     * Stops monitoring (the device controller's too), the timers and the queued runnable, and
     * empties both lists. The device connection stays open.
     */
    public void cleanup() {
        if (stateMonitor != null) {
            stateMonitor.unregister();
            stateMonitor = null;
        }

        if (deviceComms != null) {
            deviceComms.shutdown();
        }

        if (commsHandler != null) {
            commsHandler.removeCallbacks(commsRunnable);
        }

        stopCloudHandler();

        displayedNetworks.clear();
        scanResults.clear();
    }

    /**
     * Sets detached first, then removes the network the connector added, stops monitoring and
     * timers, and closes the link with its runnable. It returns a new helper for the same device
     * and page in newMode.
     */
    public ConfigWifiHelper restartWithMode(int newMode) {
        detached = true;
        if (wifiConnector != null) {
            wifiConnector.removeAddedNetwork();
        }
        cleanup();
        stopComms(true);
        return new ConfigWifiHelper(app, activity, resources, newMode, deviceId,
                pageIndex);
    }

    /**
     * Removes both progress runnables and clears the handler. Clearing it also cancels the effect
     * of the pending 60 s text task and lets startProgressTimers run again.
     */
    public void stopCloudHandler() {
        if (cloudHandler != null) {
            cloudHandler.removeCallbacks(progressRunnable);
            cloudHandler.removeCallbacks(cloudRunnable);
            cloudHandler = null;
        }
    }

    /**
     * Branch value for device-creation failures. retryOrFail and showNetworkError retry it by
     * calling createDevice directly instead of scheduling a check.
     */
    private static final int CREATE_DEVICE = 4;

    /**
     * Asks the cloud for the device's local address. A missing address or a request error retries
     * at once, so fetchDeviceIp(2) makes up to three requests; after that the current network is
     * shown as unknown.
     */
    private void fetchDeviceIp(final int triesLeft) {
        ResponseCallback<JSONObject, String> callback = new ResponseCallback<JSONObject, String>() {
            @Override
            public String parseResponse(JSONObject jsonObject) {
                // Any parsing failure leaves ip null, which onResult treats as a failed attempt.
                String ip = null;
                try {
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    ip = jsonData.getString("ip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return ip;
            }

            @Override
            public void onResult(String data) {
                if (data != null) {
                    deviceIp = data;
                    Log.e(TAG, "fetchDeviceIp: " + deviceIp);
                    AmbiApplication
                            .logRemote(AmbiApplication.LogLevel.VERBOSE,
                                    "category=SETUP_GET_CURRENT_AP_LOCAL_IP status=OK IP=" + deviceIp);
                    onDeviceIpReady();
                } else {
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_GET_CURRENT_AP_LOCAL_IP status=FAIL_TRIES_LEFT_" + String
                                    .valueOf(triesLeft - 1));
                    if (triesLeft > 0) {
                        fetchDeviceIp(triesLeft - 1);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCurrentApResult(false);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e(TAG, "fetchDeviceIp: fail");
                AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                        "category=SETUP_GET_CURRENT_AP_LOCAL_IP status=ONERROR_TRIES_LEFT_" + String
                                .valueOf(triesLeft - 1));
                if (triesLeft > 0) {
                    fetchDeviceIp(triesLeft - 1);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCurrentApResult(false);
                        }
                    });
                }
            }
        };

        ApiClient client = ApiClient.getInstance();
        client.getRequestManager().addRequest(new DeviceLocalIpRequest(deviceId), callback, "WifiSetup");
    }

    private void onDeviceIpReady() {
        // Step 2: Request current wifi mode
        startCurrentApDetect();
    }

    /**
     * An empty address, or the text "null", counts as missing and shows the unknown result without
     * contacting the device. Otherwise the link opens at the fetched address in GET_CURRENT_AP.
     */
    public void startCurrentApDetect() {
        if (deviceIp == null || deviceIp.length() <= 0 || deviceIp.equalsIgnoreCase("null")) {
            // show unknown AP ...
            showCurrentApResult(false);
        } else {
            // communicate with the device
            startDeviceComms(CommsState.GET_CURRENT_AP, true);
        }
    }

    /**
     * Replaces the list with a single row. Its SSID is the one reported into advSettings when
     * known; otherwise it is the unknown label, and the same-network hint is shown. The signal
     * level comes from the cached device status, or 0 without one. The method closes the link and
     * enables Next, and it needs the device manager to hold deviceId.
     */
    private void showCurrentApResult(boolean isKnown) {
        progressSpinner.setVisibility(View.GONE);
        advSettingButton.setVisibility(View.VISIBLE);

        displayedNetworks.clear();
        NetworkInfo2 network = new NetworkInfo2();
        if (AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getStatus() != null) {
            network.setSignalLevel(String.valueOf(
                    AmbiApplication.getInstance().getAppDataManager().getController(deviceId).getStatus().getWifi()));
        } else {
            network.setSignalLevel(String.valueOf(0));
        }

        if (isKnown) {
            network.setSsid(advSettings.getApSsid());
            if (sameNetworkImage != null) {
                sameNetworkImage.setVisibility(View.GONE);
            }
            if (secondText != null) {
                secondText.setVisibility(View.GONE);
            }
        } else {
            network.setSsid(resources.getString(R.string.WifiSetup_UnknownCurrentAP));
            if (sameNetworkImage != null) {
                sameNetworkImage.setVisibility(View.VISIBLE);
            }
            if (secondText != null) {
                secondText.setVisibility(View.VISIBLE);
            }
        }

        displayedNetworks.add(network);
        stopComms(true);
        wifiListAdapter.notifyDataSetChanged();

        setupCallback.isReady(true);
    }

    /**
     * Binds the advanced panel. The option rows only edit advSettings and refresh the checkboxes;
     * OK applies the change. In mode 2 with wifiFlowState 0 it goes through the settings API with
     * 3 retries. Otherwise it fires the runnable in the state chosen when the panel opened, or,
     * with nothing changed, returns to the survey.
     */
    public void initAdvSettings(View view, final int wifiFlowState) {
        View bandOffOption = view.findViewById(R.id.config_wifi_adv_wireless_mode_1st_item);
        View band20Option = view.findViewById(R.id.config_wifi_adv_wireless_mode_2nd_item);
        View bandwidth20Option = view.findViewById(R.id.config_wifi_adv_choose_bandwidth_1st_item);
        View bandwidth40Option = view.findViewById(R.id.config_wifi_adv_choose_bandwidth_2nd_item);
        ((TextView) bandOffOption.findViewById(R.id.config_adv_item_text)).setText(
                activity.getResources().getString(R.string.WifiSetup_AdvWifi_WirelessMode_BG));
        ((TextView) band20Option.findViewById(R.id.config_adv_item_text)).setText(
                activity.getResources().getString(R.string.WifiSetup_AdvWifi_WirelessMode_BGN));
        ((TextView) bandwidth20Option.findViewById(R.id.config_adv_item_text)).setText(
                activity.getResources().getString(R.string.WifiSetup_AdvWifi_ChooseBandwidth_20M));
        ((TextView) bandwidth40Option.findViewById(R.id.config_adv_item_text)).setText(
                activity.getResources().getString(R.string.WifiSetup_AdvWifi_ChooseBandwidth_20M40M));

        bandwidthLayout = (LinearLayout) view
                .findViewById(R.id.config_wifi_adv_choosebandwidth_layout);

        wirelessModeBgCheck = (CheckBox) bandOffOption.findViewById(R.id.config_adv_item_checkbox);
        wirelessModeBgnCheck = (CheckBox) band20Option.findViewById(R.id.config_adv_item_checkbox);
        bandwidth20Check = (CheckBox) bandwidth20Option.findViewById(R.id.config_adv_item_checkbox);
        bandwidth40Check = (CheckBox) bandwidth40Option.findViewById(R.id.config_adv_item_checkbox);

        refreshBandwidthChecks();

        Button defaultButton = (Button) view.findViewById(R.id.config_wifi_adv_reset_default_button);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting to the default selects HT20, the same value loadAdvWifiSettings falls
                // back to.
                advSettings.setBandwidth("HT20");
                refreshBandwidthChecks();
            }
        });

        Button okButton = (Button) view.findViewById(R.id.config_wifi_adv_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.hideAdditionalLayout();

                if (mode == 2 && wifiFlowState == 0) {
                    // Check if the adv wifi setting is changed
                    if (isAdvSettingChanged()) {
                        commsState = CommsState.GET_CURRENT_AP;
                        advSettingButton.setVisibility(View.GONE);
                        progressSpinner.setVisibility(View.VISIBLE);
                        // Passing -1 makes setWifiBandwidth derive the value from advSettings.
                        setWifiBandwidth(3, -1);
                    }
                } else {
                    // Check if the adv wifi setting is changed
                    if (isAdvSettingChanged()) {
                        advSettingButton.setVisibility(View.GONE);
                        setProgressVisible(true, progressSpinner, progressBar, firstText, secondText);
                        // advSettingClickListener set the state when the panel opened. In
                        // SEND_ADV_SETTING this sends the bandwidth to the device up to four
                        // times; in SEND_API_ADV_SETTING the runnable only waits.
                        commsHandler.postDelayed(commsRunnable, 0);
                    } else {
                        startSiteSurvey();
                    }
                }
            }
        });

        bandOffOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advSettings.setBandwidth("NONE");
                refreshBandwidthChecks();
            }
        });
        band20Option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advSettings.setBandwidth("HT20");
                refreshBandwidthChecks();
            }
        });
        bandwidth20Option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advSettings.setBandwidth("HT20");
                refreshBandwidthChecks();
            }
        });
        bandwidth40Option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advSettings.setBandwidth("HT40");
                refreshBandwidthChecks();
            }
        });
    }

    /**
     * Mirrors advSettings in the checkboxes. NONE checks only the BG row and hides the bandwidth
     * rows. HT40 checks BGN and 20/40 and shows them. Any other value, HT20 included, checks BGN
     * and 20 with the rows hidden.
     */
    private void refreshBandwidthChecks() {
        if (advSettings.getBandwidth().equals("NONE")) {
            bandwidthLayout.setVisibility(View.GONE);
            wirelessModeBgCheck.setChecked(true);
            wirelessModeBgnCheck.setChecked(false);
            bandwidth20Check.setChecked(false);
            bandwidth40Check.setChecked(false);
        } else if (advSettings.getBandwidth().equals("HT40")) {
            bandwidthLayout.setVisibility(View.VISIBLE);
            wirelessModeBgCheck.setChecked(false);
            wirelessModeBgnCheck.setChecked(true);
            bandwidth20Check.setChecked(false);
            bandwidth40Check.setChecked(true);
        } else {
            bandwidthLayout.setVisibility(View.GONE);
            wirelessModeBgCheck.setChecked(false);
            wirelessModeBgnCheck.setChecked(true);
            bandwidth20Check.setChecked(true);
            bandwidth40Check.setChecked(false);
        }
    }

    /**
     * Pauses the device state machine while the panel is open and chooses how OK applies a change:
     * SEND_API_ADV_SETTING during a mode-2 current-AP check, SEND_ADV_SETTING otherwise.
     */
    private View.OnClickListener advSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (commsHandler != null) {
                commsHandler.removeCallbacks(commsRunnable);
            }

            if (mode == 2 && commsState == CommsState.GET_CURRENT_AP) {
                commsState = CommsState.SEND_API_ADV_SETTING;
            } else {
                commsState = CommsState.SEND_ADV_SETTING;
            }
            retryCount = 0;
            activity.showAdditionalLayout(activity.getResources()
                    .getString(R.string.WifiSetup_AdvWifi_ButtonTitle));
        }
    };

    /**
     * Maps the stored settings value to a bandwidth name and makes it the baseline: 0 gives NONE,
     * 40 gives HT40, and any other value, or no settings at all, gives HT20. The device manager
     * must hold deviceId.
     */
    private void loadAdvWifiSettings() {
        advSettings.setBandwidth("HT20");
        Device device = app.getAppDataManager().getController(deviceId);
        if (device.getSettings() != null) {
            int wifi = device.getSettings().getWifi();
            if (wifi == 0) {
                advSettings.setBandwidth("NONE");
            } else if (wifi == 40) {
                advSettings.setBandwidth("HT40");
            }
        }
        advWifiMode = advSettings.getBandwidth();
    }

    /**
     * True when the panel's choice differs from the last confirmed value.
     */
    public boolean isAdvSettingChanged() {
        return (!advWifiMode.equals(advSettings.getBandwidth()));
    }

    /**
     * Writes the bandwidth to the device's cloud settings. A negative _wifi is derived from
     * advSettings, for example HT40 gives 40 and NONE gives 0. Without cached settings it first
     * fetches them, which calls back here with 3 tries. Success updates the cached value and the
     * baseline. Failures retry through advSettingRetry, so a start of 3 makes up to four requests
     * before asking the user.
     */
    public void setWifiBandwidth(final int triesLeft, int _wifi) {

        int wifi = _wifi;
        if (wifi < 0) {
            wifi = 20;
            if (advSettings.getBandwidth().equals("NONE")) {
                wifi = 0;
            } else if (advSettings.getBandwidth().equals("HT40")) {
                wifi = 40;
            }
        }

        final int value = wifi;
        final Device device = app.getAppDataManager().getController(deviceId);
        if (device.getSettings() != null) {
            Call<DeviceSettings> call = com.braterix.remote.airconditioner.api.ApiClient.getService().setWifi80211n(deviceId, value);
            call.enqueue(new Callback<DeviceSettings>() {
                @Override
                public void onResponse(Call<DeviceSettings> call, Response<DeviceSettings> response) {
                    if (response.raw().code() >= 200 && response.raw().code() < 300) {
                        device.getSettings().setWifi(value);
                        loadAdvWifiSettings();
                        Log.e(TAG, "advWifiSettingRequest successful: mDeviceId: " + deviceId
                                + " , wifi: " + value);
                        app.logIntercomEvent("AN_SETUP_ADV_WIFI_API");
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_ADV_WIFI_API status=OK wifi=" + value);

                        // After a mode-2 current-AP change, restores the settings button and hides
                        // the spinner shown when OK was pressed.
                        if (mode == 2 && commsState == CommsState.GET_CURRENT_AP) {
                            if (advSettingButton != null) {
                                advSettingButton.setVisibility(View.VISIBLE);
                            }
                            if (progressSpinner != null) {
                                progressSpinner.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Log.e(TAG, "advWifiSettingRequest error: response code: " + String
                                .valueOf(response.raw().code()));
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_ADV_WIFI_API status=FAIL_" + String
                                .valueOf(response.raw().code()));
                        advSettingRetry(triesLeft, value, false, false);
                    }
                }

                @Override
                public void onFailure(Call<DeviceSettings> call, Throwable t) {
                    Log.e(TAG,
                            "advWifiSettingRequest error: onFailure, " + String.valueOf(triesLeft - 1)
                                    + " tries left");
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_ADV_WIFI_API status=FAIL_TRIES_LEFT_" + String.valueOf(
                                    triesLeft - 1));
                    advSettingRetry(triesLeft, value, false, false);
                }
            });
        } else {
            fetchDeviceSettings(3, wifi, true);
        }
    }

    /**
     * Loads the device's cloud settings into the local device object; with setWifi set it then
     * calls setWifiBandwidth(3, _wifi). Nothing happens for an unknown device. Failures retry the
     * fetch through advSettingRetry.
     */
    public void fetchDeviceSettings(final int triesLeft, final int _wifi, final boolean setWifi) {
        final Device device = app.getAppDataManager().getController(deviceId);
        if (device != null) {
            Call<DeviceSettings> call = com.braterix.remote.airconditioner.api.ApiClient.getService().getDeviceSettings(deviceId);
            call.enqueue(new Callback<DeviceSettings>() {

                @Override
                public void onResponse(Call<DeviceSettings> call,
                        Response<DeviceSettings> response) {
                    if (response.raw().code() >= 200 && response.raw().code() < 300) {
                        device.setSettings(response.body());

                        if (setWifi) {
                            setWifiBandwidth(3, _wifi);
                        }
                    } else {
                        Log.e(TAG, "getDeviceSettingRequest error: response code: " + String
                                .valueOf(response.raw().code()));
                        AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                                "category=SETUP_GET_DEVICE_SETTING_API status=FAIL_" + String
                                        .valueOf(response.raw().code()));
                        advSettingRetry(triesLeft, _wifi, true, setWifi);
                    }
                }

                @Override
                public void onFailure(Call<DeviceSettings> call, Throwable t) {
                    Log.e(TAG,
                            "getDeviceSettingRequest error: onFailure, " + String.valueOf(triesLeft - 1)
                                    + " tries left");
                    AmbiApplication.logRemote(AmbiApplication.LogLevel.VERBOSE,
                            "category=SETUP_GET_DEVICE_SETTING_API status=FAIL_TRIES_LEFT_" + String
                                    .valueOf(triesLeft - 1));
                    advSettingRetry(triesLeft, _wifi, true, setWifi);
                }
            });
        }
    }

    /**
     * Shared retry for both settings calls, where retrive chooses between fetching and writing.
     * With tries left it calls again at once with one fewer. At 0 it asks the user: Try again
     * restarts with 3, and the other button, in mode 2, either advances the flow or, during a
     * current-AP check, restores the settings button.
     */
    private void advSettingRetry(final int triesLeft, final int wifi, final boolean retrive,
            final boolean setWifi) {
        if (triesLeft > 0) {
            if (retrive) {
                fetchDeviceSettings(triesLeft - 1, wifi, setWifi);
            } else {
                setWifiBandwidth(triesLeft - 1, wifi);
            }
        } else {
            AppDialog dialog = AppDialog
                    .newSingleButtonDialog(resources.getString(R.string.WifiSetup_AdvWifi_ButtonTitle),
                            resources.getString(R.string.WifiSetup_AdvWifi_APIErrorMessage),
                            resources.getString(R.string.CommonString_TryAgain),
                            resources.getString(R.string.WifiSetup_AdvWifi_APIErrorDoLater));

            dialog.setListener(new AppDialog.DialogListener() {
                @Override
                public void onResult(AppDialog.DialogListener.ButtonAction buttonAction, int id,
                        String first, String second) {
                    if (buttonAction == AppDialog.DialogListener.ButtonAction.CONFIRM) {
                        if (retrive) {
                            fetchDeviceSettings(3, wifi, setWifi);
                        } else {
                            setWifiBandwidth(3, wifi);
                        }
                    } else if (buttonAction == AppDialog.DialogListener.ButtonAction.CANCEL) {
                        if (mode == 2) {
                            if (commsState != CommsState.GET_CURRENT_AP) {
                                activity.isNext();
                            } else {
                                if (advSettingButton != null) {
                                    advSettingButton.setVisibility(View.VISIBLE);
                                }
                                if (progressSpinner != null) {
                                    progressSpinner.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    dialog.setListener(null);
                }
            });

            activity.display(dialog);
        }
    }
}

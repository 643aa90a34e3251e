/*
 * Drives the device side of Wi-Fi setup over a socket connection: the public request methods send
 * commands through the CommandSender of a ConnectionThread, and the replies come back as Frame
 * messages to messageHandler. Each reply updates WifiSetupState; when the replies that belong
 * together are all present, the frame's code is passed to MessageSender, and otherwise the missing
 * request is sent. A WifiStateMonitor reports link changes, which turn the thread's polling on or
 * off, and a Handler loop asks for infrared data every 1200 ms for an InfraredListener.
 * setAutoConnect(true) must come before connect, because only then are the thread and session
 * created; without a session most request methods do nothing.
 */
package com.braterix.remote.airconditioner.mainapp.setup.wifi;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braterix.remote.airconditioner.comm.CommandCode;
import com.braterix.remote.airconditioner.comm.CommandSender;
import com.braterix.remote.airconditioner.comm.ConnectionThread;
import com.braterix.remote.airconditioner.comm.Frame;

import java.util.ArrayList;
import java.util.Hashtable;

public class WifiSetupController implements WifiStateMonitor.Listener {
    private ConnectionThread socketThread;
    private CommandSender session;
    MessageSender sender;
    WifiSetupState settings;
    private boolean enabled;
    /**
     * Created afresh by each connect that starts a thread; until then it is null and isEchoed
     * reports false.
     */
    Hashtable<String, Boolean> echoResults = null;
    private WifiStateMonitor wifiStateMonitor;
    private Context context;
    private String lastInfraredCode = "";
    private StartConditionListener startConditionListener;
    /**
     * List given by the caller; each site survey reply is merged into it.
     */
    private ArrayList<NetworkInfo2> wifiList;
    private SurveyResults siteSurvey = new SurveyResults();
    /**
     * Runs 0..99 and wraps to 0. It is used as the two-digit prefix of each credentials pair.
     */
    private int sequence = 0;

    /**
     * Registers the Wi-Fi state monitor at once, so shutdown must be called to unregister it.
     */
    public WifiSetupController(Context context, MessageSender sender, WifiSetupState settings, ArrayList<NetworkInfo2> wifiList) {
        this.sender = sender;
        this.settings = settings;
        this.wifiList = wifiList;
        this.context = context;
        wifiConnector = new WifiConnector(context);
        wifiStateMonitor = new WifiStateMonitor(context, this);
        wifiStateMonitor.register();
        if (wifiConnector.isWifiConnected()) {
            onConnectionChanged(true);
        } else {
            onConnectionChanged(false);
        }
    }

    public void sendRaw(String command) {
        if (session != null) {
            session.echoHost(command);
        }
    }

    /**
     * True only for a payload that an ECHO_HOST reply recorded, which in messageHandler is only
     * "FIRST_TEST".
     */
    public boolean isEchoed(String command) {
        if (echoResults != null && echoResults.containsKey(command)) {
            return echoResults.get(command);
        }
        return false;
    }

    public interface MessageSender {
        void send(final String message);
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that built this controller,
     * which must have a Looper.
     */
    protected Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
            Frame frame = (Frame) message.obj;
            char type = frame.getType();
            // message.what is used as a CommandCode ordinal; -1 is filtered out before the lookup,
            // but message.obj must still be a Frame because getType is read first.
            if (message.what == -1) {
                Log.e("ambiwifi", "Setup -1");
                return;
            }
            String payload = frame.getPayload();
            CommandCode[] values = CommandCode.values();
            // Type '0' marks a successful reply; in the paired cases any other type clears the
            // matching flag so readiness is reported again only after a new success.
            switch (values[message.what]) {
                case ECHO_HOST:
                    if (type == '0' && payload.length() > 0) {
                        // Only the literal "FIRST_TEST" echo is recorded and forwarded; other
                        // echoes are ignored.
                        if (null != WifiSetupController.this.echoResults
                                && payload.equals("FIRST_TEST")) {
                            Log.e("ambiwifi", ">echo " + payload);
                            WifiSetupController.this.echoResults.put(payload, true);
                            WifiSetupController.this.sender.send(frame.getCode());
                        }
                    }
                    break;

                case PROTOCOL_VERSION:
                    if (type == '0' && payload.length() > 0) {
                        Log.e("ambiwifi", "Setup PROTOCOL_VERSION: " + payload);
                        try {
                            // The numeric payload is stored as the channel; if it is not a number
                            // the old channel stays, but the code is still forwarded.
                            settings.setChannel(Integer.parseInt(payload));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        WifiSetupController.this.sender.send(frame.getCode());
                    }
                    break;

                case WIFI_ADV_SETTING:
                    if (type == '0') {
                        Log.e("ambiwifi", "Setup WIFI_ADV_SETTING: received: " + payload);
                        // An empty payload keeps the previous bandwidth (default "HT20"), yet the
                        // code is forwarded either way.
                        if (payload.length() > 0) {
                            WifiSetupController.this.settings.setBandwidth(payload);
                        }
                        WifiSetupController.this.sender.send(frame.getCode());
                    }
                    break;

                case WIFI_SSID:
                    if (type == '0') {
                        Log.e("ambiwifi", "Setup WIFI_SSID received");
                        WifiSetupController.this.settings.setSsidSet(true);
                        // sendWifiCredentials clears both flags, so normally only the later of the
                        // SSID and password acknowledgements forwards the code.
                        if (WifiSetupController.this.settings.isCredentialsReady()) {
                            WifiSetupController.this.sender.send(frame.getCode());
                        }
                    } else {
                        Log.e("ambiwifi", "Setup WIFI_SSID ko");
                        WifiSetupController.this.settings.setSsidSet(false);
                    }
                    break;

                case WIFI_PASSWORD:
                    if (type == '0') {
                        Log.e("ambiwifi", "Setup WIFI_PASSWORD received");
                        WifiSetupController.this.settings.setPasswordSet(true);
                        if (WifiSetupController.this.settings.isCredentialsReady()) {
                            WifiSetupController.this.sender.send(frame.getCode());
                        }
                    } else {
                        Log.e("ambiwifi", "Setup WIFI_PASSWORD ko");
                        WifiSetupController.this.settings.setPasswordSet(false);
                    }
                    break;

                case SITE_SURVEY:
                    // Both survey formats go through the same SurveyResults instance and are
                    // merged into the shared list before the code is sent.
                    if (type == '0' && payload.length() > 0) {
                        siteSurvey.parseFixedWidth(payload);
                        siteSurvey.mergeNetworks(wifiList);
                        sender.send(frame.getCode());
                    }
                    break;

                case SITE_SURVEY_JSON:
                    if (type == '0' && payload.length() > 0) {
                        siteSurvey.parseJson(payload);
                        siteSurvey.mergeNetworks(wifiList);
                        sender.send(frame.getCode());
                    }
                    break;

                case DISCOVER_CMD:
                    Log.e("ambiwifi", "Setup DISCOVER_CMD");
                    // A payload of exactly 17 characters is ignored; a longer one has its first 17
                    // characters stored as the MAC address.
                    if (type == '0' && payload.length() > 17) {
                        String mac = payload.substring(0, 17);
                        Log.e("ambiwifi", "Setup DISCOVER_CMD ok");
                        WifiSetupController.this.settings.setMacAddress(mac);
                        WifiSetupController.this.settings.setDiscoverSet(true);
                        // DISCOVER_CMD and UNIQUE_ID each request the other when it is missing, so
                        // the code is forwarded once both flags are set; cancelCommands clears
                        // both and starts this chain again.
                        if (WifiSetupController.this.settings.isIdentityReady()) {
                            WifiSetupController.this.sender.send(frame.getCode());
                        } else {
                            WifiSetupController.this.session.requestUniqueId();
                        }
                    }
                    break;

                case UNIQUE_ID:
                    if (type == '0' && payload.length() > 0) {
                        Log.e("ambiwifi", "Setup UNIQUE_ID " + payload);
                        WifiSetupController.this.settings.setDeviceName(payload);
                        WifiSetupController.this.settings.setUniqueIdSet(true);
                        if (WifiSetupController.this.settings.isIdentityReady()) {
                            WifiSetupController.this.sender.send(frame.getCode());
                        } else {
                            WifiSetupController.this.session.discoverDevices();
                        }
                    }
                    break;

                case WIFI_AP_INFO:
                    if (type == '0') {
                        Log.e("ambiwifi", "Setup WIFI_AP_INFO received");
                        // The first 32 characters are a fixed-width SSID field, for example
                        // "MyNet" padded with spaces trims to "MyNet"; a payload of 32 characters
                        // or fewer sets nothing.
                        if (payload.length() > 32) {
                            String ssid = payload.substring(0, 32).trim();
                            WifiSetupController.this.settings.setApSsid(ssid);
                            WifiSetupController.this.settings.setApInfoSet(true);
                            WifiSetupController.this.sender.send(frame.getCode());
                        }
                    } else {
                        Log.e("ambiwifi", "Setup WIFI_AP_INFO ko");
                        WifiSetupController.this.settings.setApInfoSet(false);
                    }
                    break;

                case WIFI_QUALITY_PERCENT:
                    if (type == '0') {
                        Log.e("ambiwifi",
                                "Setup WIFI_QUALITY_PERCENT: received");
                        int quality;
                        try {
                            // Clamped to 0..100: "120" gives 100, "-5" gives 0 and a non-number
                            // such as "abc" also gives 0.
                            quality = Integer.parseInt(payload);
                            if (quality > 100) {
                                quality = 100;
                            } else if (quality < 0) {
                                quality = 0;
                            }
                        } catch (NumberFormatException e) {
                            quality = 0;
                            e.printStackTrace();
                        }
                        WifiSetupController.this.settings.setSignalQuality(quality);
                        // Quality counts as received even when parsing failed and 0 was stored.
                        WifiSetupController.this.settings.setQualityOk(true);
                        // Without AP info yet, the AP info request is sent; that reply forwards
                        // its own code.
                        if (WifiSetupController.this.settings.isSignalReady()) {
                            WifiSetupController.this.sender.send(frame.getCode());
                        } else {
                            WifiSetupController.this.session.requestApInfo();
                        }
                    } else {
                        Log.e("ambiwifi", "Setup WIFI_QUALITY_PERCENT ko");
                        WifiSetupController.this.settings.setQualityOk(false);
                    }
                    break;

                case SET_START_COND:
                    if (type == '0') {
                        Log.e("ambirx", "SET_START_CONDITION");
                        Log.e("ambirx", ":" + payload);
                        if (WifiSetupController.this.startConditionListener != null) {
                            WifiSetupController.this.startConditionListener
                                    .onStartConditionResult(payload);
                        }
                    }
                    break;

                case INFRARED_RX:
                    Log.e("ambiwifi", "Setup INFRARED_RX");
                    if (type == '0') {
                        // Expected payload form is code@id; the -1 limit keeps an empty trailing
                        // part, so parts[1] exists whenever "@" is present.
                        if (payload.length() > 0 && payload.contains("@")) {
                            String[] parts = payload.split("@", -1);
                            if (WifiSetupController.this.infraredListener != null) {
                                // Example: "A1B2@7" followed again by "A1B2@7" delivers "A1B2" and
                                // then "", so a repeated reading is not reported twice.
                                if (!parts[1].equalsIgnoreCase(WifiSetupController.this.lastInfraredCode)) {
                                    WifiSetupController.this.infraredListener
                                            .onInfraredReceived(parts[0]);
                                } else {
                                    WifiSetupController.this.infraredListener
                                            .onInfraredReceived("");
                                }
                            }
                            // Updated even without a listener, so the repeat check still holds
                            // after polling restarts.
                            WifiSetupController.this.lastInfraredCode = parts[1];
                        } else if (WifiSetupController.this.infraredListener != null) {
                            WifiSetupController.this.infraredListener.onInfraredReceived(
                                    "");
                        }
                    } else if (WifiSetupController.this.infraredListener != null) {
                        WifiSetupController.this.infraredListener.onInfraredReceived("");
                    }
                    break;

                case RECEIVED_IR_GET:
                    Log.e("ambiwifi", "Setup IR_GET");
                    break;
            }
        }
    };

    private WifiConnector wifiConnector;

    /**
     * Clears the AP info and quality flags so the next WIFI_QUALITY_PERCENT reply cannot report
     * readiness from old data.
     */
    public void resetSetup() {
        if (session != null) {
            settings.setApInfoSet(false);
            settings.setQualityOk(false);
            session.requestApInfo();
        }
    }

    public void startTests() {
        if (session != null) {
            session.requestAdvSetting();
        }
    }

    public void sendDeviceName(String deviceName) {
        if (session != null) {
            session.setAdvSetting(deviceName);
        }
    }

    /**
     * Despite the name, this sends the protocol version request, whose reply sets the channel.
     */
    public void requestWifiInfo() {
        if (session != null) {
            session.requestProtocolVersion();
        }
    }

    public void requestDiscover() {
        if (session != null) {
            session.requestSiteSurvey();
        }
    }

    public void requestStatus() {
        if (session != null) {
            session.requestSiteSurveyJson();
        }
    }

    /**
     * Stores the credentials in settings and clears both acknowledgement flags before sending, so
     * a stale acknowledgement cannot complete the new pair.
     */
    public void sendWifiCredentials(String ssid, String password) {
        if (session != null) {
            settings.setSsidSet(false);
            settings.setPasswordSet(false);
            settings.setUserSsid(ssid);
            settings.setUserPassword(password);

            String seqPrefix = "" + sequence;

            // For example, 7 gives "07" and 42 gives "42". SSID and password always carry the
            // same prefix.
            if (sequence <= 9) {
                seqPrefix = "0" + seqPrefix;
            }

            // Holds the instance lock while both commands are sent, so another thread in this
            // block cannot slip its own pair between them.
            synchronized (this) {
                session.setWifiSsid(ssid, seqPrefix);
                session.setWifiPassword(password, seqPrefix);
            }

            // Advances only when a session exists; after 99 it wraps to 0.
            sequence++;
            if (sequence > 99) {
                sequence = 0;
            }
        }
    }

    public void cancelCommands() {
        if (session != null) {
            settings.setDiscoverSet(false);
            settings.setUniqueIdSet(false);
            session.discoverDevices();
        }
    }

    /**
     * Without a session the listener is answered at once with "0", and nothing is sent.
     */
    public void setStartCondition(String name, StartConditionListener listener) {
        startConditionListener = listener;
        Log.e("ambirx", "setStartCondition " + name);
        if (session != null) {
            session.setStartCondition(name);
        } else if (startConditionListener != null) {
            startConditionListener.onStartConditionResult("0");
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Ignored until connect has created the socket thread.
        if (socketThread == null) {
            return;
        }
        if (connected) {
            socketThread.setPollingEnabled(true);
            socketThread.interrupt();
        } else {
            socketThread.setPollingEnabled(false);
        }
    }

    @Override
    public void onSupplicantState(SupplicantState state) {
    }

    /**
     * Halts and interrupts the thread, then blocks the caller until it ends; clearing the field
     * lets a later connect start a new thread.
     */
    public void stopConnection() {
        if (socketThread != null) {
            socketThread.halt();
            socketThread.interrupt();
            boolean retry = true;
            // An interrupt of the calling thread does not end the wait; join is simply retried.
            while (retry) {
                try {
                    socketThread.join();
                    retry = false;
                } catch (InterruptedException ie) {
                    // keep waiting until the thread has finished
                }
            }
        }
        socketThread = null;
    }

    /**
     * Returns 1 only for a null host or a port outside 1..65535 (port 0 gives 1); it returns 0
     * when a thread already exists and also when auto-connect is off and nothing is started.
     */
    public int connect(String host, int port) {
        if (socketThread != null) {
            return 0;
        }
        if (host == null) {
            return 1;
        }
        if (port < 1 || port > 65535) {
            return 1;
        }
        // Only here are the thread and session created; the sender is taken before start so it is
        // ready for the first request.
        if (enabled) {
            echoResults = new Hashtable<>();
            socketThread = new ConnectionThread(context, messageHandler, host, port);
            session = socketThread.getSender();
            socketThread.start();
        }
        return 0;
    }

    public void setAutoConnect(boolean on) {
        enabled = on;
    }

    Handler handler;

    /**
     * The first run is posted with no delay and each run posts the next one after 1200 ms; session
     * must already exist because the runnable calls it without checking.
     */
    public void startPolling(InfraredListener listener) {
        infraredListener = listener;
        // A new Handler bound to the calling thread; that thread must have a Looper.
        handler = new Handler();
        handler.postDelayed(pollRunnable, 0);
    }

    public void stopPolling() {
        infraredListener = null;
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Keeps rescheduling itself until stopPolling removes the pending callback.
     */
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            (WifiSetupController.this).session.requestInfraredRx();
            handler.postDelayed(pollRunnable, 1200);
        }
    };

    /**
     * Stops infrared polling and unregisters the monitor; the socket thread is ended only by
     * stopConnection.
     */
    public void shutdown() {
        stopPolling();
        wifiStateMonitor.unregister();
    }

    public interface InfraredListener {
        void onInfraredReceived(String code);
    }

    public interface StartConditionListener {
        void onStartConditionResult(String centid);
    }

    InfraredListener infraredListener = null;
}

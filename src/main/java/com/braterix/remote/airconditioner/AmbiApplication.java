/*
 * Application object that wires the app's services at start-up and exposes them to the rest of the
 * code through a static instance. attachBaseContext wraps the base context in the chosen locale.
 * onCreate then sets the instance and starts Crashlytics, Intercom, the remote logger, push, the
 * Volley queue and the managers. It also opens the shared preferences and their single editor,
 * counts launches, applies the saved or system language and creates the login and location
 * managers. Most other methods write through that one shared editor and commit it through the
 * PrefsCommitter, so they rely on onCreate having run. Language state flows through applyLocale,
 * which updates the field, the default locale, the resources configuration, the saved preference
 * and the Intercom language together.
 */
package com.braterix.remote.airconditioner;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.braterix.remote.airconditioner.mainapp.control.Constants;
import com.braterix.remote.airconditioner.mainapp.control.DeviceListLoader;
import com.braterix.remote.airconditioner.mainapp.core.DeviceRegistry;
import com.braterix.remote.airconditioner.mainapp.demo.DemoUtils;
import com.braterix.remote.airconditioner.mainapp.geolocation.model.GeofenceManager;
import com.braterix.remote.airconditioner.mainapp.notifications.OneSignal;
import com.braterix.remote.airconditioner.mainapp.settings.SettingsActivity;
import com.braterix.remote.airconditioner.mainapp.util.AmbiUtils;
import com.braterix.remote.airconditioner.mainapp.util.PrefsCommitterFactory;
import com.braterix.remote.airconditioner.mainapp.util.prefs.PrefsCommitter;
import com.braterix.remote.airconditioner.login.AccountSession;
import com.braterix.remote.airconditioner.net.ApiClient;
import com.braterix.remote.airconditioner.net.HttpClientFactory;
import com.braterix.remote.airconditioner.relocation.LocationController;
import com.braterix.remote.airconditioner.retrofitobjects.AppStatus;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AmbiApplication extends MultiDexApplication implements LifecycleObserver {
    /**
     * Set in onCreate and read through getInstance by static helpers and other classes; it stays
     * null before onCreate.
     */
    private static AmbiApplication instance;
    /**
     * Derived from the Android ID in onCreate and prefixed to every remote log line.
     */
    private static String sessionId = "";
    private String androidId;
    private AppStatus appStatus;
    private Calendar calendar;
    private Context context;
    private DeviceRegistry dataManager = new DeviceRegistry();
    private Constants deviceManager;
    private GeofenceManager geolocationManager = new GeofenceManager();
    private AccountSession loginManager;
    private RequestQueue mClientManager;
    /**
     * Guards the launch counter so that it runs once per instance.
     */
    boolean started;
    com.logentries.logger.AndroidLogger logger;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected PrefsCommitter prefsHelper;
    private LocationController relocationManager;
    private DeviceListLoader roomManager;
    private String locationKey = "";
    private String connectionState = "checking";
    /**
     * Kept free of duplicates by addPendingItem and removePendingItem.
     */
    private ArrayList<String> pendingItems = new ArrayList<>();
    /**
     * Starts as the JVM default language and is overwritten with the resolved code by each
     * applyLocale call.
     */
    private String language = Locale.getDefault().getLanguage();
    /**
     * Language last pushed to Intercom; an empty value makes the first applyLocale try to push
     * one.
     */
    private String intercomLanguage = "";
    String languageKey = "language";
    /**
     * Six per-tutorial cached flags; a null entry means not cached yet, so shouldShowTutorial
     * falls back to the stored preference.
     */
    private Boolean[] tutorialFlags = new Boolean[6];
    private Intercom intercom;

    /**
     * Process-wide settings held in static fields; they keep these defaults until onCreate reads
     * the stored values.
     */
    public static class AppPrefs {
        public static String helpPrefKey = "help_pref";
        public static String backgroundCountKey = "background_count";
        public static String appCountKey = "app_count";
        public static String unitPrefKey = "unit_pref";
        public static boolean helpEnabled = true;
        public static boolean metricUnit = true;
        public static int versionCode = 0;
        public static int appCount = 0;
    }

    public enum LogLevel {
        DEBUG,
        VERBOSE,
        WARN,
        ERROR
    }

    /**
     * Called by ProcessLifecycleOwner when the app as a whole comes to the foreground, not per
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void connectLifecycleListener() {
        Log.e("acmelifecycle", "onresume");
        this.geolocationManager.enable();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void disconnectLifecycleListener() {
        Log.e("acmelifecycle", "onpause");
    }

    public String getLanguage() {
        return this.language;
    }

    public String getPlatformLanguage() {
        return toPlatformLanguage(getLanguage());
    }

    /**
     * "zh_CN" becomes "zh-Hans" and "zh" becomes "zh-Hant"; any other code passes through
     * unchanged.
     */
    private String toPlatformLanguage(String code) {
        return code.equals("zh_CN") ? "zh-Hans" : code.equals("zh") ? "zh-Hant" : code;
    }

    public Context wrapWithLocale(Context context) {
        return applyLocale(context, this.language, true);
    }

    /**
     * Resolves a code to a Locale and a stored code, and applies it to the default locale and to
     * the context's resources. It returns the context to use: a new configuration context on API
     * 17+, or the same context on older versions.
     */
    public Context applyLocale(Context context, String languageCode, boolean skipSave) {
        Locale locale;
        String resolvedCode;
        if (languageCode.equals("zh_CN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
            resolvedCode = "zh_CN";
        } else if (languageCode.contains("zh")) {
            locale = Locale.CHINESE;
            resolvedCode = "zh";
        } else {
            locale = Locale.ENGLISH;
            String[] codes = context.getResources().getStringArray(R.array.language_encode);
            resolvedCode = languageCode;
            // The first entry of language_encode that is a substring of the code wins; e.g.
            // "de_DE" would resolve to "de" if that entry comes first. With no match, the locale
            // stays English but the code is kept as given.
            for (int i = 0; i < codes.length; i++) {
                if (languageCode.contains(codes[i])) {
                    locale = new Locale(codes[i]);
                    resolvedCode = codes[i];
                    break;
                }
            }
        }
        this.language = resolvedCode;
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // On older versions the shared Resources object is updated in place instead of deriving a
        // new context.
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
        // Only persists when asked and when the editor and helper exist; they are null until
        // onCreate opens the preferences.
        if (!skipSave && getPrefsEditor() != null && getPrefsHelper() != null) {
            getPrefsEditor().putString(this.languageKey, resolvedCode);
            getPrefsHelper().commitEditor(getPrefsEditor(), false);
        }
        // Skips the Intercom update when that language was already pushed.
        if (!this.intercomLanguage.equals(this.language)) {
            updateIntercomLanguage(this.language);
        }
        OneSignal.PushNotifications.refreshTags();
        return context;
    }

    /**
     * Returns without change when there is no login manager, user ID or email. In that case
     * intercomLanguage is not updated, so a later applyLocale tries again.
     */
    public void updateIntercomLanguage(String languageCode) {
        if (getLoginManager() == null || getLoginManager().getUserId() == null || getLoginManager().getEmail() == null) {
            return;
        }
        String platformLanguage = toPlatformLanguage(languageCode);
        UserAttributes attributes = new UserAttributes.Builder().withUserId(getLoginManager().getUserId()).withEmail(getLoginManager().getEmail()).withLanguageOverride(platformLanguage).withCustomAttribute("App_Language", platformLanguage).build();
        if (!getInstance().getLoginManager().isRegistered()) {
            getInstance().getLoginManager().registerUser();
            Intercom.client().updateUser(attributes);
        } else {
            Intercom.client().updateUser(attributes);
        }
        getInstance().getLoginManager().logout();
        getInstance().getLoginManager().registerUser();
        this.intercomLanguage = languageCode;
    }

    /**
     * Sends the saved setup details to Intercom only while the need-send flag is set; the flag is
     * cleared only when clearFlag is true.
     */
    public void updateIncompleteSetupAttributes(boolean clearFlag) {
        if (hasPendingRecentSetup()) {
            UserAttributes attributes = new UserAttributes.Builder().withCustomAttribute("Incomplete_Setup_Device_Id", getRecentSetupDeviceId()).withCustomAttribute("Incomplete_Setup_Mac_Address", getRecentSetupMacAddress()).withCustomAttribute("Incomplete_Setup_Nirvana_Fail_Reason", getRecentSetupFailReason()).build();
            Intercom.client().updateUser(attributes);
            if (clearFlag) {
                getInstance().getPrefsEditor().putBoolean("SP_KEY_RECENT_SETUP_NEED_SEND_FLAG", false);
                getInstance().getPrefsHelper().commitEditor(getInstance().getPrefsEditor(), false);
            }
        }
    }

    /**
     * Starting a new record also empties the fail reason and raises the need-send flag, so the
     * next updateIncompleteSetupAttributes sends it.
     */
    public void saveRecentSetup(String deviceId, String macAddress) {
        getInstance().getPrefsEditor().putString("SP_KEY_RECENT_SETUP_DEVICE_ID", deviceId);
        getInstance().getPrefsEditor().putString("SP_KEY_RECENT_SETUP_MAC_ADDRESS", macAddress);
        getInstance().getPrefsEditor().putBoolean("SP_KEY_RECENT_SETUP_NEED_SEND_FLAG", true);
        getInstance().getPrefsEditor().putString("SP_KEY_RECENT_SETUP_NIRVANA_FAIL_REASON", "");
        getInstance().getPrefsHelper().commitEditor(getInstance().getPrefsEditor(), false);
    }

    public void saveRecentSetupFailReason(String reason) {
        getInstance().getPrefsEditor().putString("SP_KEY_RECENT_SETUP_NIRVANA_FAIL_REASON", reason);
        getInstance().getPrefsHelper().commitEditor(getInstance().getPrefsEditor(), false);
    }

    /**
     * These getters return "" or false when nothing was saved.
     */
    public String getRecentSetupDeviceId() {
        return getInstance().getPrefs().getString("SP_KEY_RECENT_SETUP_DEVICE_ID", "");
    }

    public String getRecentSetupMacAddress() {
        return getInstance().getPrefs().getString("SP_KEY_RECENT_SETUP_MAC_ADDRESS", "");
    }

    public boolean hasPendingRecentSetup() {
        return getInstance().getPrefs().getBoolean("SP_KEY_RECENT_SETUP_NEED_SEND_FLAG", false);
    }

    public String getRecentSetupFailReason() {
        return getInstance().getPrefs().getString("SP_KEY_RECENT_SETUP_NIRVANA_FAIL_REASON", "");
    }

    public void saveTempLocation(String locationName, String locationId, String roomName, double latitude, double longitude, int deviceVersion) {
        getInstance().getPrefsEditor().putString("temp_location_name", locationName);
        getInstance().getPrefsEditor().putString("temp_location_id", locationId);
        getInstance().getPrefsEditor().putString("temp_room_name", roomName);
        // Coordinates are stored as strings, e.g. 51.5 becomes "51.5".
        getInstance().getPrefsEditor().putString("temp_location_latitude", Double.toString(latitude));
        getInstance().getPrefsEditor().putString("temp_location_longitude", Double.toString(longitude));
        getInstance().getPrefsEditor().putInt("temp_device_ver", deviceVersion);
        getInstance().getPrefsHelper().commitEditor(getInstance().getPrefsEditor(), false);
    }

    /**
     * Removes exactly the six keys written by saveTempLocation.
     */
    private void clearTempLocation() {
        getInstance().getPrefsEditor().remove("temp_location_name");
        getInstance().getPrefsEditor().remove("temp_location_id");
        getInstance().getPrefsEditor().remove("temp_room_name");
        getInstance().getPrefsEditor().remove("temp_location_latitude");
        getInstance().getPrefsEditor().remove("temp_location_longitude");
        getInstance().getPrefsEditor().remove("temp_device_ver");
        getInstance().getPrefsHelper().commitEditor(getInstance().getPrefsEditor(), false);
    }

    public synchronized void resetAppState() {
        clearTempLocation();
        getAppDataManager().removeDefault();
        getDeviceManager().setState(Constants.DEFAULT_STATE);
    }

    /**
     * A guest's setup ends after Wi-Fi without the location step, whose end would otherwise reset
     * the setup state; so the saved setup state is reset here.
     */
    public void onGuestSetupFinished() {
        resetAppState();
    }

    public void markAllTutorialsSeen() {
        getInstance().getPrefsEditor().putBoolean("SP_TUTORIAL_DASHBOARD_MAIN", true);
        getInstance().getPrefsEditor().putBoolean("SP_TUTORIAL_DASHBOARD_MODE_COMFORT", true);
        getInstance().getPrefsEditor().putBoolean("SP_TUTORIAL_DASHBOARD_MODE_TEMPERATURE", true);
        getInstance().getPrefsEditor().putBoolean("SP_TUTORIAL_DASHBOARD_MODE_AWAY", true);
        getInstance().getPrefsEditor().putBoolean("SP_TUTORIAL_DASHBOARD_MODE_MANUAL", true);
        getInstance().getPrefsEditor().putBoolean("SP_TUTORIAL_DASHBOARD_MODE_OFF", true);
        for (int i = 0; i < this.tutorialFlags.length; i++) {
            this.tutorialFlags[i] = true;
        }
    }

    /**
     * index must be 0 to 5, or the array access throws.
     */
    public void resetTutorial(String key, int index) {
        getInstance().getPrefsEditor().putBoolean(key, false);
        this.tutorialFlags[index] = false;
    }

    /**
     * Demo devices return false before any flag is consulted.
     */
    public boolean shouldShowTutorial(String key, String deviceId, int index) {
        if (DemoUtils.isDemoId(deviceId)) {
            return false;
        }
        // Cached flag wins; otherwise fall back to the stored preference.
        return this.tutorialFlags[index] == null ? getInstance().getPrefs().getBoolean(key, false) : this.tutorialFlags[index].booleanValue();
    }

    @Override // android.support.multidex.MultiDexApplication, android.content.ContextWrapper
    protected void attachBaseContext(Context context) {
        // Wraps the context before super so that the base context already carries the locale;
        // prefs are not open yet, so nothing is saved here.
        this.context = wrapWithLocale(context);
        super.attachBaseContext(this.context);
        // MultiDex must be installed after the base context is attached and before other classes
        // are loaded.
        MultiDex.install(this);
    }

    public void setBaseContext(Context context) {
        this.context = context;
    }

    /**
     * Falls back to the framework's base context while no wrapped context has been set.
     */
    public Context getCurrentContext() {
        return this.context != null ? this.context : getBaseContext();
    }

    /**
     * Routes resource lookups through the locale-wrapped context, so strings follow the chosen
     * language.
     */
    @Override // android.content.ContextWrapper, android.content.Context
    public Resources getResources() {
        return getCurrentContext().getResources();
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        logCycle("AmbiApplication onCreate");
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        // Set before the services below, several of which receive this object or call getInstance.
        instance = this;
        this.androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        sessionId = AmbiUtils.hashToLetters(this.androidId);
        String uuid = UUID.randomUUID().toString();
        Log.e("acmea", uuid);
        try {
            // If the package lookup fails, versionCode keeps its default of 0.
            AppPrefs.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        this.intercom = Intercom.client();
        initLogger();
        OneSignal.PushNotifications.init();
        this.mClientManager = HttpClientFactory.createRequestQueue(this);
        this.deviceManager = new Constants(this);
        this.roomManager = new DeviceListLoader(this);
        ApiClient.init(this);
        // Preferences and their single shared editor must exist before the launch count,
        // applyStoredLanguage and any getter that reads prefs.
        this.prefs = getSharedPreferences("SHARED_PREFERENCE_FILE", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.prefsHelper = PrefsCommitterFactory.create(this);
        if (!this.started) {
            // Keeps the pre-increment count in appCount and stores count + 1, e.g. stored 4 gives
            // appCount 4 and stores 5.
            AppPrefs.appCount = this.prefs.getInt(AppPrefs.appCountKey, 0);
            this.prefsEditor.putInt(AppPrefs.appCountKey, AppPrefs.appCount + 1);
        }
        this.started = true;
        Log.e("acmelog", "start app");
        this.prefsEditor.putBoolean("SP_KEY_RUN_ONCE", true);
        this.prefsHelper.commitEditor(this.prefsEditor, false);
        // Runs before the login manager exists, so its Intercom update returns early at this
        // point.
        applyStoredLanguage();
        AppPrefs.helpEnabled = this.prefs.getBoolean(AppPrefs.helpPrefKey, true);
        AppPrefs.metricUnit = this.prefs.getBoolean(AppPrefs.unitPrefKey, true);
        this.loginManager = new AccountSession(this);
        // Needs both roomManager and loginManager, so it must stay after their creation.
        refreshIfLoggedIn();
        this.relocationManager = new LocationController(this);
    }

    /**
     * Ensures the log storage file exists before the logger is created; a failure at either step
     * is printed and leaves logger null, which makes logRemote a no-op.
     */
    private void initLogger() {
        File file = new File(getApplicationContext().getFilesDir(), "LogentriesLogStorage.log");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            this.logger = com.logentries.logger.AndroidLogger.createInstance(getApplicationContext(), false, false, false, null, 0, "YOUR_LOGENTRIES_TOKEN", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public AppStatus getAppStatus() {
        return this.appStatus;
    }

    public void setAppStatus(AppStatus appStatus) {
        this.appStatus = appStatus;
    }

    public String getConnectionState() {
        return this.connectionState;
    }

    public void setConnectionState(String state) {
        this.connectionState = state;
    }

    public DeviceRegistry getAppDataManager() {
        return this.dataManager;
    }

    public GeofenceManager getGeolocationManager() {
        return this.geolocationManager;
    }

    public static void logRemote(LogLevel level, String message) {
        if (instance == null || instance.logger == null) {
            return;
        }
        AccountSession loginManager = instance.getLoginManager();
        // Builds "session=<id>_<versionCode>_<appCount>, sdk_int=…, uid=…, log_time=…, " followed
        // by the message; uid is "null" without a login manager.
        String line = "session=" + sessionId + "_" + String.valueOf(AppPrefs.versionCode) + "_" + String.valueOf(AppPrefs.appCount) + ", sdk_int=" + Build.VERSION.SDK_INT + ", uid=" + (loginManager == null ? "null" : loginManager.getUserId()) + ", log_time=" + AmbiUtils.formatTimestampUtc(System.currentTimeMillis()) + ", " + message;
        instance.logger.log(line);
        Log.e("acmele", line);
    }

    public static String buildLogMessage(String category, String statusCode, String description, String contextId, long requestTime, String duration, String method, String api, String deviceId) {
        String message = "category=" + category + ", status_code=" + statusCode + ", description=" + description + ", context_id=" + contextId + ", request_time=" + AmbiUtils.formatTimestampUtc(requestTime) + ", t=" + duration + "ms, method=" + method + ", api=" + api;
        // The device ID field is appended only when it is non-null and non-empty.
        return (deviceId == null || deviceId.isEmpty()) ? message : message + ", ambi_device_id=" + deviceId;
    }

    public Date getNow() {
        this.calendar = Calendar.getInstance();
        return this.calendar.getTime();
    }

    public Date getFourHoursAgo() {
        this.calendar = Calendar.getInstance();
        // Adding -4 hours also rolls back across midnight and date boundaries.
        this.calendar.add(Calendar.HOUR, -4);
        return this.calendar.getTime();
    }

    /**
     * Returns the value from before the increment, e.g. stored 3 returns 3 and saves 4.
     */
    public int incrementBackgroundCount() {
        int count = getPrefs().getInt(AppPrefs.backgroundCountKey, 0);
        getPrefsEditor().putInt(AppPrefs.backgroundCountKey, count + 1);
        getPrefsHelper().commitEditor(getPrefsEditor(), true);
        return count;
    }

    public static synchronized AmbiApplication getInstance() {
        AmbiApplication ambiApplication;
        synchronized (AmbiApplication.class) {
            ambiApplication = instance;
        }
        return ambiApplication;
    }

    public RequestQueue getClientManager() {
        return this.mClientManager;
    }

    public AccountSession getLoginManager() {
        return this.loginManager;
    }

    public Constants getDeviceManager() {
        return this.deviceManager;
    }

    public DeviceListLoader getRoomManager() {
        return this.roomManager;
    }

    /**
     * Loads rooms only for a non-empty user ID.
     */
    public void refreshIfLoggedIn() {
        if (getLoginManager() == null || getLoginManager().getUserId() == null || getLoginManager().getUserId().isEmpty()) {
            return;
        }
        this.roomManager.load();
    }

    public Intercom getIntercom() {
        return this.intercom;
    }

    /**
     * A NullPointerException raised inside the Intercom call is printed rather than propagated.
     */
    public void logIntercomEvent(String eventName) {
        if (this.intercom != null) {
            try {
                this.intercom.logEvent(eventName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void logIntercomEventWithData(String eventName, Map<String, ?> metadata) {
        if (this.intercom != null) {
            try {
                this.intercom.logEvent(eventName, metadata);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    public PrefsCommitter getPrefsHelper() {
        return this.prefsHelper;
    }

    public SharedPreferences.Editor getPrefsEditor() {
        return this.prefsEditor;
    }

    /**
     * Returns whether the item was present and has been removed.
     */
    public boolean removePendingItem(String item) {
        if (!this.pendingItems.contains(item)) {
            return false;
        }
        this.pendingItems.remove(item);
        return true;
    }

    /**
     * Logs the parts, joined by " | " (e.g. "Settings | Log Out"), as an event of the signed-in
     * user.
     */
    public static void joinWithSeparator(String[] parts) {
        String result = "";
        int count = 0;
        // A separator is added after every part except the last; a single part is logged as is,
        // and an empty array logs "".
        for (String part : parts) {
            String next = result + part;
            count++;
            result = count != parts.length ? next + " | " : next;
        }
        getInstance().logIntercomEvent(result);
    }

    public void addPendingItem(String item) {
        if (this.pendingItems.contains(item)) {
            return;
        }
        this.pendingItems.add(item);
    }

    /**
     * Clears the session, then data, devices, temporary location, location state, relocation and
     * geofences in turn.
     */
    public void logout(boolean keepPush) {
        getLoginManager().clearCredentials();
        getAppDataManager().refresh();
        getAppDataManager().clear();
        getDeviceManager().clearDevices();
        getDeviceManager().reloadDevices();
        clearTempLocation();
        getGeolocationManager().resetLocation();
        resetRelocation(false);
        getRelocationManager().removeAllGeofences();
        // Push logout is skipped when keepPush is true.
        if (keepPush) {
            return;
        }
        OneSignal.PushNotifications.logout();
    }

    public void resetRelocation(boolean enabled) {
        this.relocationManager.setConnected(this, enabled);
    }

    public LocationController getRelocationManager() {
        return this.relocationManager;
    }

    public boolean isMetricUnit() {
        return AppPrefs.metricUnit;
    }

    /**
     * Updates the in-memory flag and persists it, so toDisplayTemperature changes at once.
     */
    public void setMetricUnit(boolean metric) {
        AppPrefs.metricUnit = metric;
        getPrefsHelper().commitEditor(this.prefsEditor.putBoolean(AppPrefs.unitPrefKey, metric), false);
    }

    /**
     * When the metric flag is false, the value is converted from Celsius to Fahrenheit for
     * display.
     */
    public static double toDisplayTemperature(double value) {
        return !AppPrefs.metricUnit ? AmbiUtils.celsiusToFahrenheit(value) : value;
    }

    public static double toStoredTemperature(double value) {
        return AppPrefs.metricUnit ? AmbiUtils.fahrenheitToCelsius(value) : value;
    }

    public void setLocationKey(String key) {
        this.locationKey = key;
        getInstance().getAppDataManager().setForeground(key);
    }

    public void clearLocationKey() {
        this.locationKey = "";
        getInstance().getAppDataManager().clearForeground();
    }

    public static void logCycle(String data) {
        logRemote(LogLevel.VERBOSE, "category=CYCLE data=" + data);
    }

    /**
     * Stored as the JSON text under "applianceState" followed by the appliance ID.
     */
    public void saveApplianceState(String applianceId, JSONObject state) {
        this.prefsHelper.commitEditor(this.prefsEditor.putString("applianceState" + applianceId, state.toString()), true);
    }

    public static void shareVerificationCode(Activity activity, String code) {
        String string = activity.getString(R.string.UserManagement_SendCodeMessageTitle);
        // String.replace substitutes every "%s" in the template with the code.
        String message = activity.getString(R.string.UserManagement_SendCodeMessageStr).replace("%s", code);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", string);
        intent.putExtra("android.intent.extra.TEXT", message);
        activity.startActivity(Intent.createChooser(intent, string));
    }

    public int[] getBackgroundResourceIds() {
        TypedArray typedArray = getResources().obtainTypedArray(R.array.backgrounds);
        int[] ids = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            // An entry that is not a resource reference yields 0.
            ids[i] = typedArray.getResourceId(i, 0);
        }
        // TypedArray must be recycled after use; the IDs are copied out before that.
        typedArray.recycle();
        return ids;
    }

    public String getLanguageName() {
        return getResources().getStringArray(R.array.language_names)[getLanguageIndex()];
    }

    /**
     * Without a loop break, the last matching entry wins; an unmatched stored code gives index 0.
     */
    public int getLanguageIndex() {
        String stored = getPrefs().getString(this.languageKey, Locale.getDefault().getLanguage());
        int index = 0;
        String[] codes = getResources().getStringArray(R.array.language_encode);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(stored)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Out-of-range indexes are ignored. A valid one is applied and saved, then the settings screen
     * is restarted so that it reloads its resources in the new locale.
     */
    public void changeLanguage(Activity activity, int index) {
        if (index < 0) {
            return;
        }
        String[] codes = getResources().getStringArray(R.array.language_encode);
        if (index >= codes.length) {
            return;
        }
        applyLocale(activity, codes[index], false);
        activity.startActivity(new Intent(activity, SettingsActivity.class));
        activity.finish();
    }

    /**
     * A saved language is reapplied without saving it again. Otherwise the device locale is
     * resolved and saved, so this branch runs only until a language is stored.
     */
    public void applyStoredLanguage() {
        if (this.prefs.contains(this.languageKey)) {
            applyLocale(getApplicationContext(), this.prefs.getString(this.languageKey, ""), true);
            return;
        }
        Resources resources = getResources();
        // On API 24+, takes the first configured locale that the app's assets support; earlier
        // versions use the single configuration locale.
        Locale locale = Build.VERSION.SDK_INT >= 24 ? resources.getConfiguration().getLocales().getFirstMatch(resources.getAssets().getLocales()) : resources.getConfiguration().locale;
        applyLocale(getApplicationContext(), locale.toString(), false);
    }
}

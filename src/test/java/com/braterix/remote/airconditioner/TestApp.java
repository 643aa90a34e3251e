package com.braterix.remote.airconditioner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;
import com.braterix.remote.airconditioner.mainapp.settings.DeviceSettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests run it: before the real onCreate, the cloud API stand-in is started (once
 * per JVM) and the base-URL and status-page settings point at it (and the time-zone lookup's), and the phone gets an Android id, as a real
 * phone has.
 */
public class TestApp extends AmbiApplication {
    private static CloudApiServer server;

    public static synchronized CloudApiServer server() {
        if (server == null) {
            server = CloudApiServer.start(0);
            System.setProperty("acmeair.baseUrl", server.baseUrl());
            System.setProperty("acmeair.statusUrl", server.baseUrl());
            System.setProperty("acmeair.timezoneUrl", server.baseUrl());
        }
        return server;
    }

    @Override
    public synchronized void onCreate() {
        server();
        // Retrofit picks its platform from the VM's name once; as on a phone, its callbacks then
        // arrive on the main thread.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // A new app is a new process, as on a phone: the Retrofit client an earlier test's app
        // made, which reads that app's session, goes.
        try {
            Field client = com.braterix.remote.airconditioner.api.ApiClient.class.getDeclaredField("instance");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /**
     * Runs the main looper, letting its clock move on 100 ms a step, until the condition holds
     * (answers from the stand-in arrive on other threads), for at most ten seconds or the time given.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 10000);
    }

    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        return idleUntil(condition, millis, Duration.ofMillis(100));
    }

    /** As idleUntil, the main looper's clock moving on by step a round (for flows that wait minutes). */
    public static boolean idleUntil(BooleanSupplier condition, long millis, Duration step) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Logs in with the seeded account from the launcher's welcome page and returns the intent the
     * log-in starts (the first unit's dashboard).
     */
    public static Intent logIn() {
        return logIn("demo@example.com", "demo1234");
    }

    /** Logs in with this account from the launcher's welcome page and returns the intent the log-in starts. */
    public static Intent logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.welcome_login).performClick();
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        final Intent[] started = new Intent[1];
        if (!idleUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null)) {
            throw new AssertionError("log-in started no screen");
        }
        return started[0];
    }

    /** Logs in and opens the dashboard the log-in starts, once its unit's readings and settings are in. */
    public static ActivityController<DeviceActivity> openDashboard() {
        return openDashboard("demo@example.com", "demo1234");
    }

    public static ActivityController<DeviceActivity> openDashboard(String email, String password) {
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, logIn(email, password)).setup();
        DeviceActivity activity = controller.get();
        String device = activity.getIntent().getStringExtra("device_id");
        AmbiApplication app = getInstance();
        if (!idleUntil(() -> ((TextView) activity.findViewById(R.id.device_sensor_data_temperature)).getText().length() > 0
                && app.getAppDataManager().getPreferences(device) != null && app.getAppDataManager().getSettings(device).isLoaded())) {
            throw new AssertionError("the dashboard did not load");
        }
        return controller;
    }

    /**
     * Taps the dashboard's nav button, then the item of the picker it opens, and returns the
     * intent that starts (null when none).
     */
    public static Intent navigate(DeviceActivity dashboard, int button, int container, int item) {
        ((ViewGroup) dashboard.findViewById(R.id.new_device_bottom_navigation)).getChildAt(button).performClick();
        idleUntil(() -> false, 300);
        ((ViewGroup) dashboard.findViewById(container)).getChildAt(item).performClick();
        idleUntil(() -> false, 300);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /**
     * Opens the screen that the item of nav button 0's picker starts (0 insights, 1 history, 2 the
     * log), leaving the dashboard paused behind it as the phone does.
     */
    public static <T extends Activity> ActivityController<T> openUnitScreen(ActivityController<DeviceActivity> dashboard, Class<T> screen, int item) {
        Intent intent = navigate(dashboard.get(), 0, R.id.mode_picker_container_left, item);
        dashboard.pause();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Picks a mode from the dashboard's mode picker (nav button 3), closing the tutorial its first pick shows. */
    public static void pickMode(ActivityController<DeviceActivity> dashboard, int index) {
        navigate(dashboard.get(), 3, R.id.mode_picker_container_right, index);
        dashboard.pause().resume();
        idleUntil(() -> false, 500);
    }

    /** Lays the list out 320 px wide and as tall as its rows, so that its rows are there to read. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, list.getMeasuredHeight());
        return list;
    }

    /** Opens the room dropdown under a unit screen's title and taps the room with that name. */
    public static void pickRoom(Activity screen, String room) {
        screen.findViewById(R.id.action_bar_title).performClick();
        idleUntil(() -> false, 500);
        RecyclerView dropdown = layOut(screen.findViewById(R.id.dropdown));
        for (int i = 0; i < dropdown.getChildCount(); i++) {
            TextView title = dropdown.getChildAt(i).findViewById(R.id.dropdown_title);
            if (title != null && title.getText().toString().equals(room)) {
                dropdown.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Picks item of the dashboard's nav button 2 menu (0 timers, 1 the unit's settings, 2 the app
     * settings); returns the screen it starts, created and shown.
     */
    public static <T extends Activity> ActivityController<T> openFromMenu(DeviceActivity dashboard, Class<T> screen, int item) {
        ((ViewGroup) dashboard.findViewById(R.id.new_device_bottom_navigation)).getChildAt(2).performClick();
        idleUntil(() -> false, 300);
        ((ViewGroup) dashboard.findViewById(R.id.mode_picker_container_middle_right)).getChildAt(item).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("the dashboard started " + intent + ", not " + screen.getSimpleName());
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens the unit's settings from the dashboard's menu and taps the row with this title; returns the settings. */
    public static DeviceSettingsActivity tapUnitSetting(DeviceActivity dashboard, int title) {
        DeviceSettingsActivity settings = openFromMenu(dashboard, DeviceSettingsActivity.class, 1).get();
        ListView rows = settings.findViewById(R.id.main_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.settings_item_text);
            if (text != null && text.getText().toString().equals(settings.getString(title))) {
                rows.getChildAt(i).findViewById(R.id.settings_item_layout).performClick();
                return settings;
            }
        }
        throw new AssertionError("no row " + settings.getString(title));
    }

    /** Signs up a new account (password "guest123") on another phone and redeems the invitation code there; returns its e-mail. */
    public static String newAccountRedeeming(String code) throws IOException, JSONException {
        String email = "guest" + System.nanoTime() + "@example.com";
        call("POST", "/UserSignup?email=" + email + "&password=guest123", null);
        String token = call("POST", "/UserCredential?email=" + email + "&pwd=guest123", null).getString("token");
        call("GET", "/DeviceAuthorization?device_auth_code=" + code, null, token);
        return email;
    }

    /** The seeded account shares the unit as Guest with a new account (see newAccountRedeeming); returns its e-mail. */
    public static String newGuestOf(String device) throws IOException, JSONException {
        String admin = call("POST", "/UserCredential?email=demo@example.com&pwd=demo1234", null).getString("token");
        return newAccountRedeeming(call("PUT", "/DeviceAuthorization?device_ids=" + device + "&role=Guest", null, admin).getString("device_auth_code"));
    }

    /** Waits until the stand-in has received, from request number mark on, a request with all parts. */
    public static boolean sent(int mark, String... parts) {
        return idleUntil(() -> {
            List<String> requests = server().requests();
            for (String line : requests.subList(mark, requests.size())) {
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Calls the stand-in's API directly, with a JSON body or none, as the server side or another
     * phone would, and returns its answer; a refusal throws.
     */
    public static JSONObject call(String method, String path, JSONObject body) throws IOException, JSONException {
        return call(method, path, body, null);
    }

    /** The same, signed in with the token given (none: null). */
    public static JSONObject call(String method, String path, JSONObject body, String token) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}

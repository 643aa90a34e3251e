package com.braterix.remote.airconditioner;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.braterix.remote.airconditioner.login.LoginActivity;
import com.braterix.remote.airconditioner.mainapp.dashboard.DeviceActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, logIn()).setup();
        DeviceActivity activity = controller.get();
        String device = activity.getIntent().getStringExtra("device_id");
        AmbiApplication app = getInstance();
        if (!idleUntil(() -> ((TextView) activity.findViewById(R.id.device_sensor_data_temperature)).getText().length() > 0
                && app.getAppDataManager().getPreferences(device) != null && app.getAppDataManager().getSettings(device).isLoaded())) {
            throw new AssertionError("the dashboard did not load");
        }
        return controller;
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
}

package com.braterix.remote.airconditioner;

import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CloudApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests run it: before the real onCreate, the cloud API stand-in is started (once
 * per JVM) and the base-URL and status-page settings point at it, and the phone gets an Android id, as a real
 * phone has.
 */
public class TestApp extends AmbiApplication {
    private static CloudApiServer server;

    public static synchronized CloudApiServer server() {
        if (server == null) {
            server = CloudApiServer.start(0);
            System.setProperty("acmeair.baseUrl", server.baseUrl());
            System.setProperty("acmeair.statusUrl", server.baseUrl());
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
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
}

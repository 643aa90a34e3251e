package com.braterix.remote.airconditioner.mainapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.braterix.remote.airconditioner.AmbiApplication;

/**
 * Permission and system-settings checks for location, notifications and battery optimisation.
 * Location modes are Settings.Secure.LOCATION_MODE values: 0 off, 1 sensors (GPS) only, 2 battery
 * saving (network), 3 high accuracy.
 */
public class LocationUtils {

    /** Runtime permissions exist from API 23. */
    public static boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Fine location permission granted. */
    public static boolean hasLocationPermission() {
        return hasPermission(AmbiApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Fine location permission granted and, when checkService is set, location turned on: any
     * mode but off, or a network-based mode (2 or 3) when needNetwork is set.
     */
    public static boolean hasLocationPermission(boolean checkService, boolean needNetwork) {
        if (!hasLocationPermission()) {
            return false;
        }
        return !checkService || getLocationMode(AmbiApplication.getInstance()) > (needNetwork ? 1 : 0);
    }

    /** Permission granted and location turned on. */
    public static boolean isLocationReady() {
        return hasLocationPermission(true, false);
    }

    /** Denied with "never ask again": no rationale would be shown any more. */
    public static boolean isLocationNeverAskAgain(Activity activity) {
        return !hasLocationPermission()
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * 0 when location (permission and a network-based mode), notifications and battery
     * optimisation are all as geolocation needs them; otherwise 1 for location, 2 for
     * notifications, 3 for battery optimisation, the first one missing.
     */
    public static int getLocationPermissionState(Context context) {
        if (!hasLocationPermission(true, true)) {
            return 1;
        }
        if (!areNotificationsEnabled(context)) {
            return 2;
        }
        if (!isIgnoringBatteryOptimizations(context)) {
            return 3;
        }
        return 0;
    }

    /**
     * Opens a settings screen by its intent action. With checkResolvable, an action no activity
     * handles is not started. Returns whether the screen was started.
     */
    public static boolean openSettings(Activity activity, String action, boolean checkResolvable) {
        Intent intent = new Intent(action);
        if (checkResolvable && intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static boolean openNotificationSettings(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Before API 23 there is no battery optimisation, so the app counts as exempt. */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}

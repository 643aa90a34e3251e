package com.braterix.remote.airconditioner;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;

import java.util.Arrays;
import java.util.List;

public class AppConfig {
    public static String guestRole = "Guest";
    public static String adminRole = "Admin";
    public static String noneRole = "None";
    /**
     * Setup roles, as ConfigWifiHelper.getRole() reports them: an installer is the unit's admin, a
     * guest has shared access, and a standard user sets up a unit no account has yet.
     */
    public static String AN_USER_INSTALLER_ID = adminRole;
    public static String AN_USER_GUEST_ID = guestRole;
    public static String AN_USER_STANDARD_ID = noneRole;
    /**
     * Mutable statics shared across the whole app; both start at 0.0 until something assigns them.
     */
    public static double latitude = 0.0d;
    public static double longitude = 0.0d;
    public static String locationProviderName = "CONSTRUCTED_LOCATION_PROVIDER";
    /**
     * Fixed-size list from Arrays.asList, so adding or removing elements throws
     * UnsupportedOperationException.
     */
    public static final List<ControlMode> comfortMetrics = Arrays.asList(ControlMode.TEMPERATURE, ControlMode.AWAY, ControlMode.HUMIDEX, ControlMode.COMFORT);

    /**
     * The setting acmeair.baseUrl (a Java system property) points the app at another server.
     */
    public static String getBaseUrl() {
        return System.getProperty("acmeair.baseUrl", "https://rest.acmeair.example");
    }
}

package com.braterix.remote.airconditioner;

import com.braterix.remote.airconditioner.mainapp.control.ControlMode;

import java.util.Arrays;
import java.util.List;

public class AppConfig {
    public static String guestRole = "Guest";
    public static String adminRole = "Admin";
    public static String noneRole = "None";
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

    public static String getBaseUrl() {
        return "https://rest.acmeair.example";
    }
}

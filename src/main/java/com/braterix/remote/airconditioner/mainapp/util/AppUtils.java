package com.braterix.remote.airconditioner.mainapp.util;

import android.os.Build;
import android.provider.Settings;

import com.braterix.remote.airconditioner.AmbiApplication;

public class AppUtils {

    /**
     * This phone's identifier (the Android id), sent to the server as phone_identifier and
     * compared with the one stored in location zone settings.
     */
    public static String getPhoneIdentifier() {
        String id = Settings.Secure.getString(AmbiApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The same per-install value as getPhoneIdentifier. */
    public static String getDeviceId() {
        return getPhoneIdentifier();
    }

    /** The same per-install value as getPhoneIdentifier. */
    public static String getAppId() {
        return getPhoneIdentifier();
    }

    /** The phone's make, model and Android version, for the remote log. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}

package com.braterix.remote.airconditioner.mainapp.util;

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
}

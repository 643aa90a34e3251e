package com.braterix.remote.airconditioner.mainapp.util;

import android.net.Uri;

/**
 * Address of the support web form shown during setup; the form posts to FORM_URL + "submit/".
 */
public class UrlBuilder {
    public static final String FORM_URL = "https://forms.example/app/form/";

    /**
     * The form address with the user, the account's device and the device being set up (the
     * setup page's web id) as query parameters. Null values are sent empty.
     */
    public static String build(String userId, String deviceId, String webUrl) {
        return Uri.parse(FORM_URL).buildUpon()
                .appendQueryParameter("user_id", userId == null ? "" : userId)
                .appendQueryParameter("device_id", deviceId == null ? "" : deviceId)
                .appendQueryParameter("setup_id", webUrl == null ? "" : webUrl)
                .build().toString();
    }
}

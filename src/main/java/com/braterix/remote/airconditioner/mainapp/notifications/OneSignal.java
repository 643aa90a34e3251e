package com.braterix.remote.airconditioner.mainapp.notifications;

import com.braterix.remote.airconditioner.AmbiApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The app's wrapper around the push SDK: starts it, tags the device with the app language and
 * the signed-in user, and opts the device in or out.
 */
public class OneSignal {

    public static class PushNotifications {
        private static final String APP_ID = "YOUR_ONESIGNAL_APP_ID";
        private static boolean started;

        public static void init() {
            com.onesignal.OneSignal.init(AmbiApplication.getInstance(), APP_ID);
            started = true;
            refreshTags();
        }

        /**
         * Runs from attachBaseContext and every activity start too, so it does nothing until
         * init has run.
         */
        public static void refreshTags() {
            AmbiApplication app = AmbiApplication.getInstance();
            if (!started || app == null) {
                return;
            }
            JSONObject tags = new JSONObject();
            try {
                tags.put("language", app.getLanguage());
                if (app.getLoginManager() != null && app.getLoginManager().getUserId() != null) {
                    tags.put("user_id", app.getLoginManager().getUserId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            com.onesignal.OneSignal.sendTags(tags);
        }

        public static void register() {
            if (!started) {
                return;
            }
            com.onesignal.OneSignal.setSubscription(true);
            refreshTags();
        }

        public static void logout() {
            if (!started) {
                return;
            }
            com.onesignal.OneSignal.deleteTags(Arrays.asList("user_id"));
            com.onesignal.OneSignal.setSubscription(false);
        }
    }
}

// Stand-in for the OneSignal push SDK, which no registry here serves: it keeps the app id, the
// tags and the subscription choice in memory; no push service is reached.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OneSignal {
    private static String appId;
    private static boolean subscribed = true;
    private static final Map<String, String> tags = new HashMap<>();

    public static void init(Context context, String id) {
        appId = id;
    }

    public static void sendTags(JSONObject values) {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tags.put(key, values.optString(key));
        }
    }

    public static void deleteTags(Collection<String> keys) {
        tags.keySet().removeAll(keys);
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }
}

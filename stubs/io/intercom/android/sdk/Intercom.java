// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.Intercom (support chat service).
// This is a stand-in, not the vendor's SDK: it keeps the user, attributes, events and composed
// messages it is given in memory and shows no UI.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Intercom {

    private static Intercom instance;

    private final String apiKey;
    private final String appId;

    private String userId;
    private String email;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<String> composedMessages = new ArrayList<>();
    private int messengerOpenCount;
    private int conversationsListOpenCount;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /** Sets up the one client. A second call keeps the first client. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (instance == null) {
            instance = new Intercom(apiKey, appId);
        }
    }

    public static synchronized Intercom client() {
        if (instance == null) {
            throw new IllegalStateException("Intercom.initialize must be called before Intercom.client()");
        }
        return instance;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        if (registration == null) {
            return;
        }
        if (registration.getUserId() != null) {
            userId = registration.getUserId();
        }
        if (registration.getEmail() != null) {
            email = registration.getEmail();
        }
    }

    /** Merges the given attributes into the ones already held; a user id or email also identifies the user. */
    public synchronized void updateUser(UserAttributes userAttributes) {
        if (userAttributes == null) {
            return;
        }
        Map<String, Object> map = userAttributes.standardAttributes();
        attributes.putAll(map);
        customAttributes.putAll(userAttributes.customAttributes());
        Object id = map.get(UserAttributes.USER_ID);
        if (id != null) {
            userId = String.valueOf(id);
        }
        Object mail = map.get(UserAttributes.EMAIL);
        if (mail != null) {
            email = String.valueOf(mail);
        }
    }

    public synchronized void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public synchronized void logEvent(String eventName, Map<String, ?> metaData) {
        Map<String, Object> copy = metaData == null
                ? Collections.<String, Object>emptyMap()
                : new HashMap<String, Object>(metaData);
        events.add(new Event(eventName, copy, userId));
    }

    /** Forgets the user and the user's attributes. */
    public synchronized void logout() {
        userId = null;
        email = null;
        attributes.clear();
        customAttributes.clear();
    }

    public synchronized void displayMessenger() {
        messengerOpenCount++;
    }

    public synchronized void displayMessageComposer(String initialMessage) {
        composedMessages.add(initialMessage);
    }

    public synchronized void displayConversationsList() {
        conversationsListOpenCount++;
    }

    private static final class Event {
        final String name;
        final Map<String, Object> metaData;
        final String userId;

        Event(String name, Map<String, Object> metaData, String userId) {
            this.name = name;
            this.metaData = metaData;
            this.userId = userId;
        }
    }
}

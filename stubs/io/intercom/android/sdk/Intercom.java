// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.Intercom (support chat service).
// This is a stand-in, not the vendor's SDK: it keeps the registered user, the attribute updates
// and the event names it is given in memory, counts the messenger's openings and shows no UI.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Intercom {

    private static Intercom instance;

    private Registration registration;
    private final List<UserAttributes> userUpdates = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int messengerOpenCount;

    /** Sets up the one client. A second call keeps the first client. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (instance == null) {
            instance = new Intercom();
        }
    }

    public static synchronized Intercom client() {
        if (instance == null) {
            throw new IllegalStateException("Intercom.initialize must be called before Intercom.client()");
        }
        return instance;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        userUpdates.add(userAttributes);
    }

    public synchronized void logEvent(String eventName) {
        events.add(eventName);
    }

    public synchronized void logEvent(String eventName, Map<String, ?> metaData) {
        events.add(eventName);
    }

    /** Forgets the user and the user's attributes. */
    public synchronized void logout() {
        registration = null;
        userUpdates.clear();
    }

    public synchronized void displayMessenger() {
        messengerOpenCount++;
    }

    public void displayMessageComposer(String initialMessage) {
    }

    public void displayConversationsList() {
    }
}

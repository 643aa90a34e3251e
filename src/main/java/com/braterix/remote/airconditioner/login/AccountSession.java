/*
 * Keeps the signed-in user's id, token, email and password in fields, filling them from the
 * private preferences file when constructed and writing them back only when saveCredentials is
 * called. A session counts as present only when email, user id and token are all non-empty.
 * clearCredentials logs the user out of Intercom and blanks the stored strings. registerUser and
 * logout set and clear the registered flag around Intercom identification.
 */
package com.braterix.remote.airconditioner.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.braterix.remote.airconditioner.AmbiApplication;

import io.intercom.android.sdk.identity.Registration;

/**
 * Holds login credentials in memory and mirrors them in the private "braterix" preferences
 * file. The Intercom registered flag is not persisted and starts false for each instance.
 */
public class AccountSession {

    private AmbiApplication app;
    /**
     * Handle that saveCredentials and clearCredentials write through; loadCredentials opens the
     * same file again through the application context.
     */
    SharedPreferences prefs;

    private String userId, token, email, password;
    private boolean registered = false;

    public AccountSession(AmbiApplication application) {
        this.app = application;
        prefs = app.getApplicationContext()
                .getSharedPreferences(
                        "braterix", Context.MODE_PRIVATE);
        // The boolean result is ignored here, so with nothing stored the fields simply stay null.
        loadCredentials();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public void logout() {
        app.getIntercom().logout();
        registered = false;
    }

    public void registerUser() {
        // The email is always sent, even when it is still null; the user id is attached only when
        // one is set.
        Registration registration = new Registration().withEmail(this.email);
        if (this.userId != null) {
            registration.withUserId(this.userId);
        }
        app.getIntercom().registerIdentifiedUser(registration);
        registered = true;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean loadCredentials() {

        // Already loaded in memory, so the disk read is skipped; the password is not part of this
        // check.
        if (email != null && userId != null && token != null) {
            return true;
        }

        Context context = app.getApplicationContext();
        SharedPreferences sharedPrefs = context
                .getSharedPreferences("braterix",
                        Context.MODE_PRIVATE);

        String user_email;
        // First time. Need to mark all tips read
        if (!sharedPrefs.contains("user_email")) {
            AmbiApplication app = AmbiApplication.getInstance();
            app.markAllTutorialsSeen();

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("user_email", "");
            editor.commit();

            user_email = "";
        }
        // Rest of time
        else {
            user_email = sharedPrefs
                    .getString("user_email", "");
        }

        String user_id = sharedPrefs.getString("user_id", "");
        String token_id = sharedPrefs.getString("token_id", "");
        String password = sharedPrefs.getString("password", "");

        // The password may be empty and the load still succeeds. For example, stored id "7", email
        // "a@b" and token "t" with no password give true.
        if (user_id.isEmpty() || user_email.isEmpty() || token_id.isEmpty()) {
            return false;
        } else {
            setUserId(user_id);
            setEmail(user_email);
            setToken(token_id);
            setPassword(password);

            return true;
        }
    }

    /**
     * SharedPreferences treats a null value as removing that key, and loadCredentials then reads
     * it back as "".
     */
    public void saveCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_email", getEmail());
        editor.putString("user_id", getUserId());
        editor.putString("token_id", getToken());
        editor.putString("password", getPassword());
        editor.commit();
    }

    /**
     * Keys are set to "" rather than removed, so "user_email" stays present and the first-run
     * branch in loadCredentials does not run again.
     */
    public void clearCredentials() {
        //need to logout the user here from Intercom
        logout();
        email = null;
        userId = null;
        token = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_email", "");
        editor.putString("user_id", "");
        editor.putString("token_id", "");
        editor.putString("password", "");
        editor.commit();
    }
}

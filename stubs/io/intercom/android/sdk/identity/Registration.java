// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.identity.Registration.
// This is a stand-in, not the vendor's SDK: it holds the email and user id it is given.
package io.intercom.android.sdk.identity;

public class Registration {

    private String email;
    private String userId;

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }
}

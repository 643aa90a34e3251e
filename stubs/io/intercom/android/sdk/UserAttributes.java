// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.UserAttributes (and its Builder).
// This is a stand-in, not the vendor's SDK: it holds the attributes given to its Builder.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserAttributes {

    static final String USER_ID = "user_id";
    static final String EMAIL = "email";
    static final String LANGUAGE_OVERRIDE = "language_override";

    private final Map<String, Object> attributes;
    private final Map<String, Object> customAttributes;

    private UserAttributes(Map<String, Object> attributes, Map<String, Object> customAttributes) {
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        this.customAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(customAttributes));
    }

    /** The standard attributes (user id, email, language override). */
    Map<String, Object> standardAttributes() {
        return attributes;
    }

    Map<String, Object> customAttributes() {
        return customAttributes;
    }

    public static class Builder {

        private final Map<String, Object> attributes = new LinkedHashMap<>();
        private final Map<String, Object> customAttributes = new LinkedHashMap<>();

        public Builder withUserId(String userId) {
            attributes.put(USER_ID, userId);
            return this;
        }

        public Builder withEmail(String email) {
            attributes.put(EMAIL, email);
            return this;
        }

        public Builder withLanguageOverride(String languageOverride) {
            attributes.put(LANGUAGE_OVERRIDE, languageOverride);
            return this;
        }

        public Builder withCustomAttribute(String key, Object attribute) {
            customAttributes.put(key, attribute);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(attributes, customAttributes);
        }
    }
}

// Stand-in for the Intercom Android SDK's io.intercom.android.sdk.UserAttributes (and its Builder).
// This is a stand-in, not the vendor's SDK: it holds the attributes given to its Builder.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserAttributes {

    private final Map<String, Object> attributes;

    private UserAttributes(Map<String, Object> attributes) {
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    public static class Builder {

        private final Map<String, Object> attributes = new LinkedHashMap<>();

        public Builder withUserId(String userId) {
            attributes.put("user_id", userId);
            return this;
        }

        public Builder withEmail(String email) {
            attributes.put("email", email);
            return this;
        }

        public Builder withLanguageOverride(String languageOverride) {
            attributes.put("language_override", languageOverride);
            return this;
        }

        public Builder withCustomAttribute(String key, Object attribute) {
            attributes.put(key, attribute);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(attributes);
        }
    }
}

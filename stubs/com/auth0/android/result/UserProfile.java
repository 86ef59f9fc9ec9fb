// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here).
package com.auth0.android.result;

import java.util.Map;

public class UserProfile {
    private final String id;
    private final String givenName;
    private final String familyName;
    private final Map<String, Object> userMetadata;

    public UserProfile(String id, String givenName, String familyName, Map<String, Object> userMetadata) {
        this.id = id;
        this.givenName = givenName;
        this.familyName = familyName;
        this.userMetadata = userMetadata;
    }

    public String getId() {
        return id;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata != null ? userMetadata : new java.util.HashMap<>();
    }
}

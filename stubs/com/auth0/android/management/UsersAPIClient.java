// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here): the Management
// API's user profiles, read from the profiles a test put in PROFILES.
package com.auth0.android.management;

import com.auth0.android.Auth0;
import com.auth0.android.request.Request;
import com.auth0.android.result.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class UsersAPIClient {
    public static final Map<String, UserProfile> PROFILES = new HashMap<>();

    public UsersAPIClient(Auth0 account, String token) {
    }

    public Request<UserProfile, Exception> getProfile(String userId) {
        return () -> {
            UserProfile profile = PROFILES.get(userId);
            if (profile == null) {
                throw new Exception("Unknown user " + userId);
            }
            return profile;
        };
    }
}

// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here): keeps the
// credentials in its storage and hands back the stored ones (there is no server to renew them).
package com.auth0.android.authentication.storage;

import android.content.SharedPreferences;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import java.util.Date;
import java.util.Map;

public class CredentialsManager {
    private final SharedPreferences preferences;

    public CredentialsManager(AuthenticationAPIClient client, SharedPreferencesStorage storage) {
        preferences = storage.preferences;
    }

    public void saveCredentials(Credentials credentials) {
        preferences.edit()
                .putString("com.auth0.access_token", credentials.getAccessToken())
                .putString("com.auth0.refresh_token", credentials.getRefreshToken())
                .putString("com.auth0.id_token", credentials.getIdToken())
                .putString("com.auth0.token_type", credentials.getType())
                .putString("com.auth0.scope", credentials.getScope())
                .putLong("com.auth0.expires_at", credentials.getExpiresAt().getTime())
                .apply();
    }

    public void getCredentials(String scope, int minTtl, Map<String, String> parameters, Callback<Credentials, CredentialsManagerException> callback) {
        getCredentials(scope, minTtl, parameters, false, callback);
    }

    public void getCredentials(String scope, int minTtl, Map<String, String> parameters, boolean forceRefresh, Callback<Credentials, CredentialsManagerException> callback) {
        if (!hasValidCredentials()) {
            callback.onFailure(new CredentialsManagerException("No Credentials were previously set."));
            return;
        }
        callback.onSuccess(new Credentials(preferences.getString("com.auth0.id_token", null),
                preferences.getString("com.auth0.access_token", null),
                preferences.getString("com.auth0.token_type", null),
                preferences.getString("com.auth0.refresh_token", null),
                new Date(preferences.getLong("com.auth0.expires_at", 0)),
                preferences.getString("com.auth0.scope", null)));
    }

    public void clearCredentials() {
        preferences.edit().clear().apply();
    }

    public boolean hasValidCredentials() {
        return preferences.getString("com.auth0.access_token", null) != null;
    }
}

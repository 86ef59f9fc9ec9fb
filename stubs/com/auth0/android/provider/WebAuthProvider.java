// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here): Universal Login
// in a browser. A login completes with the credentials a test handed over (setCredentials), once;
// with none handed over it is cancelled. A logout always succeeds.
package com.auth0.android.provider;

import android.content.Context;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import java.util.HashMap;
import java.util.Map;

public final class WebAuthProvider {
    private static Credentials handedCredentials;

    private WebAuthProvider() {
    }

    public static void setCredentials(Credentials credentials) {
        handedCredentials = credentials;
    }

    public static Builder login(Auth0 account) {
        return new Builder();
    }

    public static LogoutBuilder logout(Auth0 account) {
        return new LogoutBuilder();
    }

    public static final class Builder {
        public final Map<String, Object> parameters = new HashMap<>();

        public Builder withParameters(Map<String, ?> values) {
            parameters.putAll(values);
            return this;
        }

        public Builder withScheme(String scheme) {
            parameters.put("scheme", scheme);
            return this;
        }

        public Builder withScope(String scope) {
            parameters.put("scope", scope);
            return this;
        }

        public Builder withAudience(String audience) {
            parameters.put("audience", audience);
            return this;
        }

        public Builder withConnection(String connection) {
            parameters.put("connection", connection);
            return this;
        }

        public void start(Context context, Callback<Credentials, AuthenticationException> callback) {
            Credentials credentials = handedCredentials;
            handedCredentials = null;
            if (credentials != null) {
                callback.onSuccess(credentials);
            } else {
                callback.onFailure(new AuthenticationException("a0.authentication_canceled", "The user closed the browser app and the authentication was canceled."));
            }
        }
    }

    public static final class LogoutBuilder {
        public LogoutBuilder withFederated() {
            return this;
        }

        public LogoutBuilder withScheme(String scheme) {
            return this;
        }

        public void start(Context context, Callback<Void, AuthenticationException> callback) {
            callback.onSuccess(null);
        }
    }
}

// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here).
package com.auth0.android.authentication;

import com.auth0.android.Auth0;

public class AuthenticationAPIClient {
    private final Auth0 account;

    public AuthenticationAPIClient(Auth0 account) {
        this.account = account;
    }

    public Auth0 getAccount() {
        return account;
    }
}

// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here).
package com.auth0.android.authentication.storage;

public class CredentialsManagerException extends Exception {
    public CredentialsManagerException(String message) {
        super(message);
    }
}

// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here).
package com.auth0.android.authentication;

public class AuthenticationException extends Exception {
    private final String code;
    private final String description;

    public AuthenticationException(String code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCanceled() {
        return "a0.authentication_canceled".equals(code);
    }
}

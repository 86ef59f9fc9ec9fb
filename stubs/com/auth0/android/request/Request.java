// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here).
package com.auth0.android.request;

public interface Request<T, U extends Exception> {
    T execute() throws U;
}

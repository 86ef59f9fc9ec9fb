// Stand-in for the Auth0 Android SDK (a sign-in service that can't be had here).
package com.auth0.android.callback;

public interface Callback<T, U extends Exception> {
    void onSuccess(T result);

    void onFailure(U error);
}

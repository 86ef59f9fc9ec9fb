package com.melvero.common.network;

/** Adds, renews and checks the auth token of a module's HTTP requests. */
public interface AuthTokenHelperI {
    BaseHttpRequest addAuthToken(BaseHttpRequest request, String authToken, String authType);

    String getNewAuthToken(String authType);

    boolean isTokenValid(String authType, String token);
}

package com.melvero.common.data;

import com.melvero.common.network.AuthTokenHelperI;

import java.util.Map;

/** What a module hands the data loader for its requests: URLs, auth and response shaping. */
public interface DataLoadHelperInterface {
    String buildUrl(String path);

    boolean isHTTPErrorNeeded();

    AuthTokenHelperI getAuthTokenHelper();

    Map manipulateResponse(String actionName, Map data);

    String standardizeResponse(Map loadData, String response);
}

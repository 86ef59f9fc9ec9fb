/*
 * Adapts response handling to the DataLoadHelperInterface contract. Only two hooks do work:
 * manipulateResponse returns the response map unchanged, and standardizeResponse parses the raw
 * text with JsonData and re-serializes it. Calling buildUrl, isHTTPErrorNeeded or
 * getAuthTokenHelper throws NotImplementedError, which extends Error, so a catch of Exception will
 * not stop it.
 */
package app.actiondata;

import com.melvero.common.data.DataLoadHelperInterface;
import com.melvero.common.network.AuthTokenHelperI;

import java.util.Map;

import kotlin.NotImplementedError;

/**
 * Data load helper that passes responses through and standardizes them as JSON.
 * The remaining hooks are not implemented.
 */
public final class ResponseDataLoadHelper implements DataLoadHelperInterface {
    @Override
    public String buildUrl(String path) {
        String reason = "Not yet implemented";
        throw new NotImplementedError("An operation is not implemented: " + reason);
    }

    @Override
    public boolean isHTTPErrorNeeded() {
        String reason = "Not yet implemented";
        throw new NotImplementedError("An operation is not implemented: " + reason);
    }

    @Override
    public AuthTokenHelperI getAuthTokenHelper() {
        String reason = "Not yet implemented";
        throw new NotImplementedError("An operation is not implemented: " + reason);
    }

    @Override
    public Map manipulateResponse(String actionName, Map data) {
        return data;
    }

    @Override
    public String standardizeResponse(Map loadData, String response) {

            JsonData responseJson = new JsonData(response);

            // An empty parse result is returned as an empty string rather than its serialized
            // form; anything else is returned as re-serialized JsonData text.
            if (responseJson.isEmpty()) {
                return "";
            } else {
                String json = responseJson.toString();
                return json;
            }

    }
}

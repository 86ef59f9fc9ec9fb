/*
 * Adapts generic data loading to these actions. URLs pass through unchanged, requests use the
 * ZipLine token helper, and raw responses go through ZipLineSessionHelper's interceptor.
 * standardizeResponse rewrites each response into one shape, marked either by responseCode SUCCESS
 * or by entries in an errors list. The rewrite is driven by the action definition's
 * successHandling and errorHandling blocks, keyed by HTTP status code, whose templates are filled
 * from the response and merged into it.
 */
package session.ui;

import app.actiondata.JsonData;
import app.modules.JsonMapper;

import kotlin.collections.MapsKt;

import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.data.DataLoadHelperInterface;
import com.melvero.common.network.AuthTokenHelperI;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Implements the DataLoadHelperInterface for the ZipLine actions.
 */
public final class ZipLineDataLoadHelper implements DataLoadHelperInterface {

    public String buildUrl(String path) { Intrinsics.checkNotNullParameter(path, "path"); return path; }

    public AuthTokenHelperI getAuthTokenHelper() { return new ZipLineAuthTokenHelper(); }

    public boolean isHTTPErrorNeeded() { return true; }

    /**
     * Converts the map to JsonData for the interceptor and back again, returning null when the
     * interceptor gives null; the result is copied into a mutable map.
     */
    public Map manipulateResponse(String actionName, Map mapData) {
        Intrinsics.checkNotNullParameter(actionName, "actionName");
        Intrinsics.checkNotNullParameter(mapData, "mapData");
        JsonData jsData = JsonMapper.fromMap(mapData);
        JsonData intercepted = ZipLineSessionHelper.instance.interceptAction(actionName, jsData);
        if (intercepted == null) { return null; }
        Map result = JsonMapper.toMap(intercepted);
        return result != null ? MapsKt.toMutableMap(result) : null;
    }

    public String standardizeResponse(Map mapData, String response) {
        Intrinsics.checkNotNullParameter(mapData, "mapData");
        Intrinsics.checkNotNullParameter(response, "response");
        JsonData actionData = JsonMapper.fromMap(mapData);
        JsonData responseData = new JsonData(response);
        // An empty response skips every branch and comes back as an empty string.
        String responseResult = "";
        if (!responseData.isEmpty()) {
            String httpCode = responseData.getString("httpCode");
            JsonData successInfoData = actionData.getJsonData("successHandling");
            // Success handling is checked first: a status code listed under successHandling is
            // filled, merged and marked SUCCESS, and the method returns before any error check.
            if (successInfoData != null && !successInfoData.isEmpty() && successInfoData.has(httpCode)) {
                JsonData successInfo = successInfoData.getJsonData(httpCode);
                String template = DataTools.fillTemplate(successInfo.toString(), responseData);
                JsonData newJson = new JsonData(template);

                responseData.merge(newJson);
                responseData.putString("responseCode", "SUCCESS");
                responseResult = responseData.toString();
                Intrinsics.checkNotNullExpressionValue(responseResult, "toString(...)");
                return responseResult;
            }
            JsonData errorInfoData = actionData.getJsonData("errorHandling");
            // A status code listed under errorHandling gets its filled template merged but no
            // responseCode.
            if(errorInfoData != null && !errorInfoData.isEmpty()) {
                String errorCode = responseData.getString("httpCode");
                if (errorInfoData.has(errorCode)) {
                    JsonData errorInfo = errorInfoData.getJsonData(errorCode);
                    String errorTemplate = DataTools.fillTemplate(errorInfo.toString(), responseData);
                    JsonData newErrorResponse = new JsonData(errorTemplate);
                    responseData.merge(newErrorResponse);
                    responseResult = responseData.toString();
                    Intrinsics.checkNotNullExpressionValue(responseResult, "toString(...)");
                    return responseResult;
                }

                // For HTML actions whose response has no html text, the whole errorHandling block
                // is filled and merged, because no entry for this status code matched above.
                if (actionData.has("responseFormat") && Intrinsics.areEqual(actionData.getString("responseFormat"), "html")) {
                    String HTMLStr = responseData.getString("html");
                    Intrinsics.checkNotNullExpressionValue(HTMLStr, "getString(...)");

                    if (HTMLStr.length() == 0) {
                        String htmlTemplate = DataTools.fillTemplate(errorInfoData.toString(), responseData);
                        JsonData newErrorHTML = new JsonData(htmlTemplate);

                        // The response's own error message goes into errors[0] only when the
                        // filled template left that slot empty, so a template message takes
                        // priority.
                        if (responseData.has("error") && hasNoErrors(newErrorHTML)) {
                           newErrorHTML.putStringAt("errors[0].errorMessage", responseData.getPathValue("error"));
                        }
                        responseData.merge(newErrorHTML);
                        responseResult = responseData.toString();
                        Intrinsics.checkNotNullExpressionValue(responseResult, "toString(...)");
                        return responseResult;
                    }
                }
            }
            // Fallback for responses with an Error object: a non-zero Error.ID becomes an errors
            // entry with a prefixed code, and ID 0 counts as success. With ID 5 the code is 265,
            // or 315 when defaultErrorPrefix is 31; an empty prefix keeps 26.
            if (responseData.has("Error")) {
                JsonData errorData = new JsonData();
                String ID = responseData.getPathValue("Error.ID");
                if (Integer.parseInt(ID) != 0) {
                    String prefix = "26";
                    if(actionData.has("defaultErrorPrefix")) {
                        String extPrefix = actionData.getString("defaultErrorPrefix");
                        Intrinsics.checkNotNullExpressionValue(extPrefix, "getString(...)");
                        if (extPrefix.length() > 0) {
                            prefix = actionData.getString("defaultErrorPrefix");
                            Intrinsics.checkNotNullExpressionValue(prefix, "getString(...)");
                        }
                    }
                    String errorCode = prefix + ID;
                    errorData.putString("errorCode", errorCode);
                    errorData.putString("errorMessage", responseData.getPathValue("Error.Message"));
                    responseData.append("errors", errorData);
                } else {
                    responseData.putString("responseCode", "SUCCESS");
                }
            } else {
                responseData.putString("responseCode", "SUCCESS");
            }
            responseResult = responseData.toString();
        }
        Intrinsics.checkNotNullExpressionValue(responseResult, "toString(...)");
        return responseResult;
    }

    /**
     * Reads the first error's message by path, so data with no errors list counts as error-free
     * whenever that lookup yields an empty string.
     */
    public final boolean hasNoErrors(JsonData data) {
        Intrinsics.checkNotNullParameter(data, "data");
        return data.getPathValue("errors[0].errorMessage").length() == 0;
    }
}

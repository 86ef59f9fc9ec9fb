package app.account2;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.data.DataLoadHelperInterface;

import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.GeoBounds;
import app.actiondata.JsonData;
import app.actiondata.ApiResponse;
import app.actiondata.OfferDataManipulator;
import app.actiondata.Distance;
import app.modules.JsonMapper;
import app.network.ApiClient;
import app.auth.ApiRequest;
import app.interceptor.RequestInterceptor;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberService {
    private static final String TAG = MemberService.class.getSimpleName();

    public static final Map memberCache = new HashMap();
    public static final Map accountCache = new HashMap();
    public static final Map cardLinkKeys = new HashMap();
    public static final Map cacheMap = new HashMap();
    public static final Map pendingRequests = new HashMap();

    /**
     * The holder class is initialized only on first access to INSTANCE, and JVM class
     * initialization creates it exactly once, even across threads.
     */
    private abstract static class InstanceHolder {
        public static final MemberService INSTANCE = new MemberService();
    }

    private Context context;

    private ApiResponse updateMember(JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        // Every member call is skipped and returns null until UserData is loaded, since the URLs
        // depend on UserData.accountNumber.
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        // The member path resolves against params, then the resolved "url" value from params is
        // appended as a suffix.
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|", params) + DataTools.resolveTemplate(params.getString("url"), null)).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }

    private ApiResponse addMemberOffer(JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        // A null params is replaced so the templates below still resolve.
        if (params == null) {
            params = new JsonData();
        }
        // The offer id is resolved separately so the friction status can be updated only after a
        // successful POST.
        String offerId = DataTools.resolveTemplate("|~ Local.pathParams.offerId ~|", params);
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", params)).toString());
        request.setAuthType("memberAuthType");
        JsonData data = new JsonData();
        // The POST always carries an empty JSON body.
        request.setBody(data);
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        ApiResponse apiResponse = new ApiResponse(response);
        if (apiResponse.isSuccess()) {
            OfferDataManipulator.updateFrictionStatus(offerId);
        }
        return apiResponse;
    }

    /**
     * Returns the response unchanged when it is null or has no errors. Otherwise each error is
     * changed in place: prefix "login" and errorCode "E12" give CustomErrorCodeKey "LOGIN_E12".
     * The prefix must be non-null, and every entry in "errors" must be a JsonData.
     */
    private ApiResponse prefixErrorCodes(ApiResponse response, String prefix) {
        if (response == null || response.getList("errors") == null || response.getList("errors").isEmpty()) {
            return response;
        }
        for (Object item : response.getList("errors")) {
            JsonData error = (JsonData) item;
            error.put("CustomErrorCodeKey", new StringBuilder().append(prefix.toUpperCase()).append("_").append(error.getString("errorCode")).toString());
        }
        return response;
    }

    private ApiResponse executeRequest(JsonData params, DataLoadHelperInterface loader) {
        ApiRequest request = null;
        // requestMethod must be present, because switching on a null String throws. Any value
        // other than the four verbs below makes the method return null.
        switch (params.getString("requestMethod")) {
            case "POST":
                request = new ApiRequest(ApiRequest.HttpMethod.POST);
                break;
            case "PUT":
                request = new ApiRequest(ApiRequest.HttpMethod.PUT);
                break;
            case "GET":
                request = new ApiRequest(ApiRequest.HttpMethod.GET);
                break;
            case "DELETE":
                request = new ApiRequest(ApiRequest.HttpMethod.DELETE);
                break;
            default:
                break;
        }
        if (request == null) {
            return null;
        }
        String url = DataTools.resolveTemplate(params.getString("url"), null);
        if (loader != null) {
            // The URL is set before intercepting so the interceptor sees the final address. The
            // interceptor may return a different request object, so the result is reassigned.
            request.setUrl(loader.buildUrl(url));
            request = (ApiRequest) RequestInterceptor.INSTANCE.intercept(request, params, loader);
            if (loader.isHTTPErrorNeeded()) {
                request.enableHttpErrors();
            }
        }
        request = addHeaders(request, params);
        if (params.has("responseFormat")) {
            request.setResponseFormat(params.getString("responseFormat"));
        }
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        // Standardization runs only when there is a loader and a non-empty body, so an empty or
        // null response reaches ApiResponse as-is.
        if (response != null && response.length() > 0 && loader != null) {
            response = loader.standardizeResponse(JsonMapper.getRequestKey(params), response);
        }
        return new ApiResponse(response);
    }

    private ApiResponse deleteMember(JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.DELETE);
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate(params.getString("url"), null)).toString());
        request.setAuthType("memberAuthType");
        request.enableHttpErrors();
        addHeaders(request, params);
        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }

    private ApiResponse updateMemberIdStatus(JsonData params, JsonData data) throws JSONException {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        final JSONObject jsonbody = new JSONObject();
        if (params.has("MemberIdStatusToggle")) {
            // The toggle is inverted: "true" becomes INACT and "false" becomes ACT,
            // case-insensitively, and params is changed in place. Any other value is sent
            // unchanged.
            if (params.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                params.put("MemberIdStatusToggle", "INACT");
            } else if (params.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                params.put("MemberIdStatusToggle", "ACT");
            }
            jsonbody.put("memberIdStatus", params.getString("MemberIdStatusToggle"));
        }


        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        // The URL template resolves against data, while the body comes from params.
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|", data)).toString());
        request.setAuthType("memberAuthType");
        request.setBody(new JsonData(jsonbody));
        addRequestParams(request, data);

        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }


    private ApiResponse updatePaymentCardOpt(JsonData params, JsonData data) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String url = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/paymentcard/opt", data);
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.buildAlternateUrl(url).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, data);

        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }

    private ApiResponse convertMember(JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        String accountNumber = userData.getString("accountNumber");

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        // The account number is concatenated directly rather than resolved from a template.
        request.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/convert/").toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }

    private ApiResponse submitMemberRequest(JsonData params) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate(params.getString("url"), null)).toString());
        request.setAuthType("memberAuthType");
        request.enableHttpErrors();
        addHeaders(request, params);
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }

    private ApiResponse getNearbyLocations(String offerId, JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String pageNumber = null;
        String pageSize = null;
        // PageSize is read only when PageNumber is present, so both stay null without paging.
        if (params.has("PageNumber")) {
            pageNumber = params.getString("PageNumber");
            pageSize = params.getString("PageSize");
        }

        LatLngBounds mapBounds = null;
        if (params.has("latlongBoundForVisibleRegion")) {
            mapBounds = AppDataLoader.helper.parseLatLngBounds(params.getString("latlongBoundForVisibleRegion"));
        }

        // The selected map index is reset before the location check, so it is cleared even when no
        // request is sent.
        AppDataStore.getInstance().putData("selectedMapIndex", null, "no");

        String accountNumber = userData.getString("accountNumber");
        Location location = new Location("ccmdCustom");
        JsonData currentLoc = AppDataStore.getInstance().getData("CurrentLocation");
        // Without a stored current location no request is made and null is returned.
        if( currentLoc != null ) {
            // Latitude and longitude must be numeric strings, or parseDouble throws
            // NumberFormatException.
            location.setLatitude(Double.parseDouble(currentLoc.getString("latitude")));
            location.setLongitude(Double.parseDouble(currentLoc.getString("longitude")));

            // Search area: the visible map region if known, else the configured radius around the user
            GeoBounds geoBounds;
            if (mapBounds != null) {
                geoBounds = GeoBounds.fromBounds(location, mapBounds);
            } else {
                geoBounds = GeoBounds.fromRadius(location, new Distance(Distance.DistanceUnit.KM,
                        Double.parseDouble(AppConfig.getValue("mapRadius"))));
            }

            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            addHeaders(request, params);
            request.setUrl(ApiRequest.buildUrl("locations").toString());
            request.addQueryParam("accountNumber", accountNumber);
            request.addQueryParam("minLatitude", String.valueOf(geoBounds.getMinLatitude()));
            request.addQueryParam("maxLatitude", String.valueOf(geoBounds.getMaxLatitude()));
            request.addQueryParam("minLongitude", String.valueOf(geoBounds.getMinLongitude()));
            request.addQueryParam("maxLongitude", String.valueOf(geoBounds.getMaxLongitude()));
            request.addQueryParam("latitude", currentLoc.getString("latitude"));
            request.addQueryParam("longitude", currentLoc.getString("longitude"));
            request.addQueryParam("rewardsInProgress", "Y");
            // offerId is added only when non-empty, so a null or "" id searches all offers.
            if(!TextUtils.isEmpty(offerId)) {
                request.addQueryParam("offerId", offerId);
            }

            addPagingParams(pageNumber, pageSize, request);

            request.setAuthType("apiAuthType");
            // Extra request params come from the nested "actionsData" object, not from params
            // itself.
            addRequestParams(request, params.getJsonData("actionsData"));

            String response = ApiClient.getInstance().execute(request);

            return new ApiResponse(response);
        }

        return null;
    }

}

package app.account2;

import android.content.Context;
import com.melvero.common.data.DataLoadHelperInterface;

import app.actiondata.ApiResponse;
import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.GeoBounds;
import app.actiondata.JsonData;
import app.auth.ApiRequest;
import app.card.CardStore;
import app.crypto.Logger;
import app.network.ApiClient;
import app.network.BackgroundRunner;
import accesstoken.AccessTokenManager;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class MemberService {
    private static final String TAG = MemberService.class.getSimpleName();
    public static final Map memberCache = new HashMap<>();
    public static final Map accountCache = new HashMap<>();
    public static final Map cacheMap = new HashMap<>();
    public static final Map pendingRequests = new HashMap<>();
    public static final Map callbackMap = new HashMap<>();
    private boolean initialized = false;
    private Context context;

    public ApiResponse setSingleSwipe(JsonData Local) {
        ApiResponse response = null;
        JsonData data = null;
        data = AppDataStore.getInstance().getData("UserData");

        // Returns null without any request when there is no UserData, because the path needs the
        // account number.
        if (data != null && !data.isEmpty()) {
            String
                    url = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/cards/singleswipe", Local);

            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
            request.setUrl(ApiRequest.buildMemberUrl(url).toString());
            request.setAuthType("memberAuthType");
            addRequestParams(request, Local);

            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);
        }

        return response;
    }

    public ApiResponse getTransactionToken(JsonData Local) {
        ApiResponse response = null;
        JsonData Data = AppDataStore.getInstance().getData("UserData");
        if (Data != null && !Data.isEmpty()) {
            String url = "",
                    pathParamsTemplate = "members/|~ UserData.accountNumber ~|/txntoken";

            // build api request
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            url = DataTools.resolveTemplate(pathParamsTemplate, Local);
            request.setUrl(ApiRequest.buildMemberUrl(url).toString());
            request.setAuthType("memberAuthType");
            addRequestParams(request, Local);

            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);
        }

        return response;
    }

    public ApiResponse applyPromoCode(JsonData formLocal, JsonData Local) {
        ApiResponse response = null;
        JsonData Data = AppDataStore.getInstance().getData("UserData");
        if (Data != null && !Data.isEmpty()) {
            String url = "",
                    pathParamsTemplate = "promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|";

            // build api request
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            // Must run before resolving, because the template reads
            // Local.formData.RewardCodeInput; this leaves formData in the caller's Local.
            Local.putObject("formData", formLocal);
            url = DataTools.resolveTemplate(pathParamsTemplate, Local);
            request.setUrl(ApiRequest.buildRetailerUrl(url).toString());
            request.setAuthType("apiAuthType");
            addRequestParams(request, Local);

            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);

            // SUCCESS is set only when ValidCode is present and true; otherwise the response keeps
            // whatever code the server sent.
            if (response.has("ValidCode") && response.getBoolean("ValidCode")) {
                response.put("responseCode", "SUCCESS");
            }
        }

        return response;
    }

    public ApiResponse getTransactionDetail(JsonData Local) {
        ApiResponse response = null;
        JsonData Data = AppDataStore.getInstance().getData("UserData");
        if (Data != null && !Data.isEmpty()) {
            String url = "",
                    pathParamsTemplate = "members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|";

            // build api request
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            url = DataTools.resolveTemplate(pathParamsTemplate, Local);
            request.setUrl(ApiRequest.buildRequestUrl(url).toString());
            request.setAuthType("memberAuthType");
            addRequestParams(request, Local);

            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);
        }

        return response;
    }

    public void addLocationBounds(JsonData params, GeoBounds bounds, ApiRequest apiRequest) {
        apiRequest.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        apiRequest.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        apiRequest.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        apiRequest.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        apiRequest.addParam("latitude", params.getString("latitude"));
        apiRequest.addParam("longitude", params.getString("longitude"));
        apiRequest.addParam("longitude", params.getString("longitude"));
    }

    /**
     * Copies queryParams into request params and merges postParams into the request body; does
     * nothing when either argument is null.
     */
    public void addRequestParams(ApiRequest apiRequest, JsonData jsonData) {
        if (apiRequest != null && jsonData != null) {
            if (jsonData.has("queryParams")) {
                JsonData queryParams = jsonData.getObject("queryParams");
                Iterator i = queryParams.keys();

                while (i.hasNext()) {
                    String key = (String) i.next();
                    String value = queryParams.getString(key);
                    // Query values are resolved with no local data, so templates here can only
                    // read stored data.
                    value = DataTools.resolveTemplate(value, null);
                    apiRequest.addParam(key, value);

                    String str = AppConfig.getConfigValue("configName");

                    // Only under the Generic config do these three keys get a fixed value added
                    // after the resolved one; the config is read again for every key.
                    if (str.equalsIgnoreCase("Generic")) {
                        if (key.equalsIgnoreCase("categoryIds"))
                            apiRequest.addParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");
                        if (key.equalsIgnoreCase("offerType"))
                            apiRequest.addParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT");
                        if (key.equalsIgnoreCase("retailerUdk"))
                            apiRequest.addParam(key, "1P_Smittyscr");
                    }

                }
            }

            if (jsonData.has("postParams")) {
                JsonData params = jsonData.getObject("postParams");
                Iterator i = params.keys();
                JsonData requestParams = apiRequest.getParams();

                // When no body exists yet, one is created so the puts below always have a target;
                // a body set earlier is added to, not replaced.
                if (requestParams == null) {
                    apiRequest.setParams(new JsonData());
                    requestParams = apiRequest.getParams();
                }

                while (i.hasNext()) {
                    String key = (String) i.next();

                    // Arrays, strings and numbers are copied as they are, so only values of
                    // another type reach the template resolution below.
                    if (params.isArray(key)) {
                        requestParams.putArray(key, params.getArray(key));
                        continue;
                    }

                    if (params.isString(key)) {
                        requestParams.putValue(key, params.getString(key));
                        continue;
                    }

                    if (params.isNumber(key)) {
                        requestParams.putValue(key, params.getNumber(key));
                        continue;
                    }
                    String value = params.getString(key);
                    value = DataTools.resolveTemplate(value, null);

                    //if the value field is an object which is the result of a template resolution, then converting value to JsonData should succeed
                    JsonData posParam = new JsonData(value);

                    if (posParam.isEmpty()) {
                        requestParams.putString(key, value);
                    } else {
                        requestParams.putObject(key, posParam);
                    }
                }
            }
        }
    }

    public ApiResponse submitPaymentCard(JsonData cardTypeParams, JsonData paramsObj) {
        JsonData
                singleSwipeSetting = null,
                singleSwipeObject = null;

        singleSwipeSetting = cardTypeParams.getObject(cacheMap);

        // build the api request url
        String linkCardUrlTemplate = "members/|~ UserData.accountNumber ~|/paymentcard/link",
                linkCardUrl = linkCardUrlTemplate;

        AppDataStore store = AppDataStore.getInstance();
        JsonData userData = store.getData("UserData");
        ApiResponse response = null;

        // Without stored UserData no request is sent and null is returned, since the URL template
        // needs UserData.accountNumber.
        if (userData != null && !userData.isEmpty()) {
            linkCardUrl = DataTools.resolveTemplate(linkCardUrlTemplate, paramsObj);

            singleSwipeObject = new JsonData();
            // "true" becomes OptIn and "false" becomes OptOut; any other value leaves
            // enrollmentStatus as an empty object. The singleSwipe key is removed in every case
            // where it was present.
            if (singleSwipeSetting.has("singleSwipe")) {
                if (singleSwipeSetting.getString("singleSwipe").equalsIgnoreCase("true")) {
                    singleSwipeObject.putString("singleSwipe", "OptIn");
                } else if (singleSwipeSetting.getString("singleSwipe").equalsIgnoreCase("false")) {
                    singleSwipeObject.putString("singleSwipe", "OptOut");
                }

                singleSwipeSetting.remove("singleSwipe");
                singleSwipeSetting.putObject("enrollmentStatus", singleSwipeObject);
            }


            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
            request.setUrl(ApiRequest.buildMemberUrl(linkCardUrl).toString());
            request.setAuthType("memberAuthType");
            // Set before addRequestParams so that any postParams are merged into this same body
            // rather than replacing it.
            request.setParams(singleSwipeSetting);


            addRequestParams(request, paramsObj);

            String responseStr = ApiClient.getInstance().performRequest(request);

            response = new ApiResponse(responseStr);
        }

        // Runs even when no member data was found, in which case the logged response is null.
        Logger.log("frictionDebugging*** ", "submit payment card response " + response);

        return response;
    }

    /**
     * No member data is needed here; the request uses the API auth type, not the member auth type.
     */
    public ApiResponse getSecurityQuestions(JsonData jsonData) {
        String url = null;
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        url = ApiRequest.buildRequestUrl("members/security/questions").toString();
        request.setUrl(url);
        request.setAuthType("apiAuthType");
        addRequestParams(request, jsonData);
        String responseStr = ApiClient.getInstance().performRequest(request);
        ApiResponse response = new ApiResponse(responseStr);
        return response;
    }

    public ApiResponse fetchByKey(String templateUrl, JsonData Local) {
        return this.getNearbyLocations(templateUrl, Local);
    }

    public ApiResponse findRetailers(JsonData Local, DataLoadHelperInterface dataLoadHelper) throws JSONException {
        ApiResponse response = null;
        String url = null;

        // build api request
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        String retailerTemplate = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";
        Object localObj = AppDataStore.getInstance().getData("CurrentLocation");

        // Nothing is sent and null is returned when no CurrentLocation is stored. The template is
        // still resolved against Local.actionsData, not the stored location.
        if (localObj != null) {
            url = DataTools.resolveTemplate(retailerTemplate, Local.getObject("actionsData"));
            request.setUrl(ApiRequest.buildRetailerUrl(url).toString());
            addRequestParams(request, Local.getObject("actionsData"));
            // get response body string
            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);

            // The response is marked SUCCESS and retailer details are loaded only when a retailers
            // array is present.
            if (response.has("retailers")) {
                response.put("responseCode", "SUCCESS");
                this.loadRetailerDetails(response.getArray("retailers"), dataLoadHelper);
            }
        }

        return response;
    }

    public void init(Context context) {
        // Holds the application context rather than the one passed in, so a short-lived context
        // such as an Activity is not kept alive.
        this.context = context.getApplicationContext();
        this.initFieldMaps();
        CardStore.instance.clear();
    }

    public void resetState() {
        CardStore.instance.clear();
    }

    public ApiRequest addHeaders(ApiRequest request, JsonData params) {
        if (params != null && !params.isEmpty()) {
            if (params.has("headers")) {
                JsonData headers = params.getObject("headers");
                Iterator i = headers.keys();

                while (i.hasNext()) {
                    String key = (String) i.next();
                    String value = headers.getString(key);

                    // Header values go through resolveValue, not resolveTemplate as request params
                    // do.
                    value = DataTools.resolveValue(value);
                    request.putHeader(key, value);
                }
            }
        }

        return request;
    }

    // Login request
    public ApiResponse login(JsonData params, JsonData Local) {
        JsonData loginParams = params.getObject(memberCache);

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildRequestUrl("login").toString());
        request.setAuthType("apiAuthType");
        request.setParams(loginParams);
        addRequestParams(request, Local);
        request.putHeader("tags", AppDataLoader.helper.getTags());

        // get response body string
        String responseStr = ApiClient.getInstance().performRequest(request);
        ApiResponse response = new ApiResponse(responseStr);

        // The member tokens are stored before any component state is reset.
        if (response.isSuccessful()) {
            // save new member access token
            AccessTokenManager.getInstance().storeMemberTokens(responseStr);
            AppDataStore.getInstance().updateLoggedInLaunchCount();

            // A successful fingerprint login leaves the biometric setup untouched.
            boolean isFingerprintLoginAttempt = Local.getBoolean("isFingerprintLogin");
            if (!isFingerprintLoginAttempt) {
                String username = params.getString("EmailAddressInput");

                //If you log in as someone else to last login user then disable biometric and let it be enabled again when you tap the login button.
                if (!DataTools.resolveValue("|~ SystemData.lastLoggedInUser ~|").equals(username)) {
                    BiometricHelper.disable();
                }

                //If you log in as the same user to the previous login, continuing to refresh any changes on biometric data.
                BiometricHelper.enable(params);
            }

            // reset component data
            resetState();
        } else if (!response.isSuccessful() && Local.getBoolean("isFingerprintLogin")) {
            //disable biometric data if last login was using finger print and now it is failed
            BiometricHelper.disable();
        }
        // Checked whether or not the login succeeded.
        if (response.isSessionExpired()) {
            BackgroundRunner.start();
        }

        return response;
    }

}

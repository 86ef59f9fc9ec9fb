package app.account2;

import app.actiondata.AppConfig;
import app.actiondata.ApiResponse;
import app.actiondata.JsonData;
import app.actiondata.AppDataStore;
import app.auth.ApiRequest;
import app.network.ApiClient;
import app.network.BackgroundRunner;
import accesstoken.AccessTokenManager;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.CommonInit;
import java.util.HashMap;
import java.util.Map;

public class MemberService {
    public static final Map accountCache = new HashMap();
    public static final Map addressFields = new HashMap();
    public static final Map cardLinkKeys = new HashMap();
    public static final Map errorMap = new HashMap();
    public static final Map cacheMap = new HashMap();
    public static final Map pendingRequests = new HashMap();

    // Holds the lazily created single instance.
    private abstract static class InstanceHolder {
        /**
         * Created when InstanceHolder is first accessed. The JVM's class initialisation makes that
         * lazy and runs it once.
         */
        public static final MemberService INSTANCE = new MemberService();
    }

    /**
     * Plain GET to the templated "url" from config, sent with the API auth type.
     */
    private ApiResponse fetchUrl(JsonData config) {
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET);
        String url = DataTools.resolveUrlTemplate(config.getString("url"), null);
        req.setUrl(ApiRequest.buildUrl(url).toString());
        req.setAuthType("apiAuthType");
        this.addRequestParams(req, config);
        String jsonResponse = ApiClient.getInstance().performRequest(req);
        return new ApiResponse(jsonResponse);
    }

    private ApiResponse updateOptIn(JsonData config) {
        JsonData actionsData = config.getObject("actionsData");
        String preferenceId = actionsData.getString("preferenceId");
        boolean optInStatus = actionsData.getBoolean("optInstatus");
        // Fallback when no preferenceId is given directly. Both the id and the opt-in value then
        // come from evaluated postParams expressions, replacing the optInstatus read above.
        if (preferenceId.isEmpty() && actionsData.getObject("postParams") != null) {
            JsonData postParams = actionsData.getObject("postParams");
            preferenceId = postParams.getString("preferenceId");
            preferenceId = CommonInit.Companion.getEvaluator().evaluate(preferenceId);
            optInStatus = CommonInit.Companion.getEvaluator().evaluateToBool(postParams.getString("optIn"));
        }

        // Member endpoints need stored UserData. With none, or when it is empty, no request is
        // sent and null is returned, so callers must handle null.
        JsonData participant = AppDataStore.getInstance().getData("UserData");
        if (participant != null && !participant.isEmpty()) {
            String memberId = participant.getString("accountNumber");
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.POST);
            req.setUrl(ApiRequest.buildUrl("members/" + memberId + "/preferences/" + preferenceId).toString());
            JsonData body = new JsonData();
            body.putBoolean("optin", optInStatus);
            req.setBody(body);
            req.setAuthType("memberAuthType");
            // Request params come from actionsData here, not from the top-level config.
            this.addRequestParams(req, config.getObject("actionsData"));
            String jsonResponse = ApiClient.getInstance().performRequest(req);
            return new ApiResponse(jsonResponse);
        }
        return null;
    }

    private ApiResponse signUp(JsonData config, JsonData params) {
        // The sign-up body is taken from config through errorMap rather than copied whole. The
        // tcAction flag is then always added.
        JsonData body = config.pickKeys(errorMap);
        body.putString("tcAction", "true");
        if (body.containsKey("primaryPhone")) {
            // Phone type defaults to "M". It becomes "O" only when the flag is present and false,
            // so a missing flag keeps "M".
            body.putString("primaryPhoneType", "M");
            if (config.containsKey("PrimaryPhoneMobileTypeImage") && !config.getBoolean("PrimaryPhoneMobileTypeImage")) {
                body.putString("primaryPhoneType", "O");
            }
        }
        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.POST);
        req.setUrl(ApiRequest.buildUrl("members").toString());
        req.setAuthType("apiAuthType");
        req.setBody(body);
        this.addReferringParams(req, "partnerAttributes");
        this.addRequestParams(req, params);
        req.putHeader("tags", AppDataLoader.INSTANCE.buildTags());
        String jsonResponse = ApiClient.getInstance().performRequest(req);
        ApiResponse response = new ApiResponse(jsonResponse);
        if (response.isSuccess()) {
            // A nextStep of "login" means the account still needs verification. Its response is
            // stored for that step and no tokens are saved. Any other nextStep value stores
            // nothing.
            if (response.containsKey("nextStep")) {
                if (response.getString("nextStep").equalsIgnoreCase("login")) {
                    AppDataStore.getInstance().update("SignupVerificationPendingData", response);
                }
            } else if (jsonResponse.contains("memberAccessToken")) {
                AccessTokenManager.getInstance().storeMemberTokens(jsonResponse);
                AppDataStore.getInstance().updateLoggedInLaunchCount();
                String email = config.getString("EmailAddressInput");
                // Biometric login is switched off and the last user is recorded before
                // BiometricHelper.setup runs with the sign-up config.
                AppDataStore.getInstance().putSystemDataBoolean("biometricAuthenticationEnabled", false);
                AppDataStore.getInstance().putSystemDataString("lastLoggedInUser", email);
                BiometricHelper.setup(config);
            }

            // Posted for every successful sign-up, whether or not tokens were received.
            FrictionOffer.getInstance().post("UserSignedUp", null);
        }

        // Checked whether or not the request succeeded.
        if (response.needsRefresh()) {
            BackgroundRunner.runPending();
        }

        return response;
    }

    private ApiResponse getCatalog(JsonData config) {
        JsonData participant = AppDataStore.getInstance().getData("UserData");
        if (participant != null && !participant.isEmpty()) {
            String memberId = participant.getString("accountNumber");
            // The retailer segment of the URL comes from the participantUDK config value, not from
            // the member data.
            String retailerId = AppConfig.getConfigValue("participantUDK");
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET);
            req.setUrl(ApiRequest.buildUrl("members/" + memberId + "/retailers/" + retailerId + "/catalog").toString());
            req.setAuthType("memberAuthType");
            this.addRequestParams(req, config);
            String jsonResponse = ApiClient.getInstance().performRequest(req);
            return new ApiResponse(jsonResponse);
        }
        return null;
    }

    private ApiResponse getRewards(JsonData config) {
        JsonData participant = AppDataStore.getInstance().getData("UserData");
        if (participant != null && !participant.isEmpty()) {
            String memberId = participant.getString("accountNumber");
            String retailerId = AppConfig.getConfigValue("participantUDK");
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.GET);
            req.setUrl(ApiRequest.buildUrl("members/" + memberId + "/retailers/" + retailerId + "/catalog/rewards").toString());
            req.setAuthType("memberAuthType");
            this.addRequestParams(req, config);
            String jsonResponse = ApiClient.getInstance().performRequest(req);
            return new ApiResponse(jsonResponse);
        }
        return null;
    }

    private ApiResponse createProfile(JsonData config, JsonData params) {
        JsonData body = new JsonData();
        JsonData addressObj;
        // With null params the POST is still sent, with an empty body.
        if (params != null) {
            if (params.containsKey("FirstNameInput")) {
                body.putString("firstName", params.getString("FirstNameInput"));
            }

            if (params.containsKey("LastNameInput")) {
                body.putString("lastName", params.getString("LastNameInput"));
            }

            if (params.containsKey("EmailAddressInput")) {
                body.putString("userId", params.getString("EmailAddressInput"));
            }

            if (params.containsKey("MobileNumberInput")) {
                body.putString("phone", params.getString("MobileNumberInput"));
            }

            // Sent as a string here, while signUp reads the same key as a boolean.
            if (params.containsKey("PrimaryPhoneMobileTypeImage")) {
                body.putString("phoneType", params.getString("PrimaryPhoneMobileTypeImage"));
            }

            if (params.containsKey("CategoryInput")) {
                body.putString("category", params.getString("CategoryInput"));
            }

            // termsAcceptance is always sent as the string "true" or "false". A missing flag
            // yields "false".
            if (params.containsKey("TermsOptInImage") && params.getBoolean("TermsOptInImage")) {
                body.putString("termsAcceptance", "true");
            } else {
                body.putString("termsAcceptance", "false");
            }

            addressObj = new JsonData();
            if (params.containsKey("StreetInput")) {
                addressObj.putString("street", params.getString("StreetInput"));
            }

            if (params.containsKey("CityInput")) {
                addressObj.putString("city", params.getString("CityInput"));
            }

            if (params.containsKey("StateInput")) {
                addressObj.putString("state", params.getString("StateInput"));
            }

            if (params.containsKey("ZipcodeInputSignup")) {
                addressObj.putString("zip", params.getString("ZipcodeInputSignup"));
            }

            // The address object is added only when at least one address field was supplied.
            if (!addressObj.isEmpty()) {
                body.putObject("address", addressObj);
            }

            if (params.containsKey("GenderInput")) {
                body.putString("gender", params.getString("GenderInput"));
            }

            if (params.containsKey("DateOfBirthInput")) {
                body.putString("dateOfBirth", params.getString("DateOfBirthInput"));
            }
        }

        ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.POST);
        String url = DataTools.resolveUrlTemplate(config.getString("url"), null);
        req.setUrl(ApiRequest.buildUrl(url).toString());
        req.setBody(body);
        req.setAuthType("memberAuthType");
        req.prepare();
        this.addRequestParams(req, config);
        String jsonResponse = ApiClient.getInstance().performRequest(req);
        return new ApiResponse(jsonResponse);
    }

    private ApiResponse linkCard(JsonData config) {
        JsonData participant = AppDataStore.getInstance().getData("UserData");
        // UserData only gates the call. Unlike the member endpoints, nothing from it goes into the
        // URL.
        if (participant != null && !participant.isEmpty()) {
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.PUT);
            req.setUrl(ApiRequest.buildRelativeUrl("cardlink").toString());
            req.setAuthType("apiAuthType");
            this.addRequestParams(req, config);
            String jsonResponse = ApiClient.getInstance().performRequest(req);
            ApiResponse response = new ApiResponse(jsonResponse);
            // "unlinked" is reported as success and any other linkResult as an error. A response
            // without linkResult is returned unchanged.
            if (response.containsKey("linkResult")) {
                if ("unlinked".equalsIgnoreCase(response.getString("linkResult"))) {
                    response.putString("responseCode", "SUCCESS");
                } else {
                    response.putString("error", "ERROR");
                }
            }

            return response;
        }
        return null;
    }
}

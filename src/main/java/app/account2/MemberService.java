/*
 * Turns named app actions into REST calls for member accounts, offers, locations, retailers, cards
 * and sign-in, and hands back each reply as an ApiResponse. dispatch is the entry point: it
 * resolves templates in the action data, makes sure pathParams, queryParams and postParams objects
 * exist, and picks a handler by actionName. It then post-processes a successful reply through
 * OfferDataManipulator, or tags a failed reply's error codes with the action name. Handlers build
 * an ApiRequest, mostly read the signed-in member from the "UserData" store entry and return null
 * when it is absent or empty, merge extra query and body values through addRequestParams, and send
 * through ApiClient. Shared state lives in the static key maps, which rename form input keys to
 * API field names, and in the context; init sets both, so it must run before the remapping
 * handlers, refreshProjectData and getSettings.
 */
package app.account2;

import android.content.Context;
import android.text.TextUtils;
import app.actiondata.ApiResponse;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;
import app.auth.ApiRequest;
import app.network.ApiClient;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import android.location.Location;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melvero.common.data.DataLoadHelperInterface;
import app.actiondata.AppConfig;
import app.actiondata.GeoBounds;
import app.actiondata.OfferDataManipulator;
import app.actiondata.Distance;
import app.modules.JsonMapper;
import app.interceptor.RequestInterceptor;
import org.json.JSONException;
import org.json.JSONObject;
import app.network.BackgroundRunner;
import accesstoken.AccessTokenManager;
import com.melvero.common.CommonInit;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import app.crypto.Logger;
import app.card.CardStore;
import android.os.Bundle;
import app.actiondata.ApiActionsLoader;
import com.quaridor.ccmd.application.CcmdApplication;
import service.MemberApiService;


/**
 * One instance is shared through getInstance and holds no per-request state. Each handler builds
 * its own ApiRequest and reads member data from AppDataStore at call time.
 */
public class MemberService {
    /**
     * Application context stored by init. refreshProjectData reads preferences through it and
     * getSettings reads the version name through it, so both depend on init having run.
     */
    private Context context;
    /**
     * Login key map filled by initFieldMaps. login uses it to rename the form's email and password
     * inputs to the userId and password body fields.
     */
    public static final Map memberCache = new HashMap<>();
    /**
     * Security-code key map used by sendSecurityCode. EmailAddressInput and UserIdInput both
     * become userId.
     */
    public static final Map accountCache = new HashMap<>();
    /**
     * Card-order key map used by orderFrCard to turn name and address inputs into the
     * cardfulfillment body fields.
     */
    public static final Map addressFields = new HashMap<>();
    /**
     * Retailer card-link key map used by addCardLink and updateCardLink to turn the card number
     * and PIN inputs into cardNumber and memberPin.
     */
    public static final Map cardLinkKeys = new HashMap<>();
    /**
     * Sign-up key map. signUp builds its whole request body by remapping the form through it.
     */
    public static final Map errorMap = new HashMap<>();

    /**
     * Payment card key map used by submitPaymentCard. singleSwipe maps to itself, so the flag
     * keeps its name for the enrollment-status conversion.
     */
    public static final Map cacheMap = new HashMap<>();
    /**
     * Password-change key map used by changePassword for the security code and new password
     * inputs.
     */
    public static final Map pendingRequests = new HashMap<>();

    /**
     * Holder for the lazy singleton. The JVM creates INSTANCE once, when getInstance first
     * initialises the holder class, and class initialisation is thread-safe, so no locking is
     * needed.
     */
    private abstract static class InstanceHolder {
        public static final MemberService INSTANCE = new MemberService();
    }
    /**
     * Fetches one page of the member's transaction history. It returns null before any network
     * call when no signed-in UserData exists. DataTools.buildUrl fills the account placeholder in
     * the path from params. Paging is added only for non-empty values, and queryParams or
     * postParams in params are merged last, on top of what is built here.
     */
    private ApiResponse fetchTransactionHistory(JsonData params, String pageNumber, String pageSize) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String endpoint = "members/|~ UserData.accountNumber ~|/txnhistory";
        String resolved = DataTools.buildUrl(endpoint, params);
        request.setUrl(ApiRequest.buildUrl(resolved).toString());
        addPagingParams(pageNumber, pageSize, request);
        // This is the only call in this class that uses the combined auth type.
        request.setAuthType("combinedAuthType");
        addRequestParams(request, params);
        String responseText = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(responseText);
    }

    /**
     * Adds paging only for values that are present. TextUtils.isEmpty treats null and "" alike, so
     * pageNumber "2" with an empty pageSize sends only pageNumber=2, and two empty values send no
     * paging at all.
     */
    private void addPagingParams(String pageNumber, String pageSize, ApiRequest request) {
        if (!TextUtils.isEmpty(pageNumber)) {
            request.addQueryParam("pageNumber", pageNumber);
        }
        if (!TextUtils.isEmpty(pageSize)) {
            request.addQueryParam("pageSize", pageSize);
        }
    }

    /**
     * Links a retailer card through PUT cardlink for LINKRETAILERCARDFORFR. The body is the form
     * remapped through cardLinkKeys plus the member's accountNumber. With null form data no body
     * is set here, and only postParams from settings can supply one. It returns null without
     * signed-in UserData.
     */
    private ApiResponse updateCardLink(JsonData params, JsonData settings) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.buildUrl("cardlink").toString());
        request.setAuthType("apiAuthType");
        if (params != null) {
            JsonData payload = params.remapKeys(cardLinkKeys);
            payload.put("accountNumber", userData.getString("accountNumber"));
            request.setBody(payload);
        }
        addRequestParams(request, settings);
        String responseText = ApiClient.getInstance().performRequest(request);
        ApiResponse response = new ApiResponse(responseText);
        // Only a reply that carries linkResult is rewritten. "linked" in any letter case marks
        // SUCCESS, any other value adds error=ERROR, and a reply without the key is returned as
        // the server sent it.
        if (response.has("linkResult")) {
            if ("linked".equalsIgnoreCase(response.getString("linkResult"))) {
                response.put("responseCode", "SUCCESS");
            } else {
                response.put("error", "ERROR");
            }
        }
        // After a successful link, the stored matching loyalty card range data is reset with cache
        // mode "no" and its selected retailer is cleared, so no earlier selection outlives the
        // link.
        if (response.isSuccessful()) {
            AppDataStore.getInstance().putData("MatchingLoyaltyCardRangeData", null, "no");
            VariableRegistry.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
        }
        return response;
    }

    /**
     * Copies branch referral values into the request body. Only keys starting with "$exc_" are
     * copied, with that text removed, so "$exc_channel": "app" becomes "channel": "app"; other
     * keys are skipped. The partner attribute list taken from the same data is then added under
     * targetKey, but only when it has at least one entry. Nothing happens when no referral data is
     * stored. The body is used as it stands, so callers set one before calling when referral data
     * may exist.
     */
    private void addReferringParams(ApiRequest request, String targetKey) {
        String refPrefix = "$exc_";
        AppDataStore store = AppDataStore.getInstance();
        JsonData refData = store.getData("Internal_BranchReferringParamData");
        JsonData dest = request.getBody();
        if (refData == null || refData.isEmpty()) {
            return;
        }
        Iterator keys = refData.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (!key.startsWith(refPrefix)) {
                continue;
            }
            String value = refData.getString(key);
            // String.replace removes every occurrence of the prefix, not just the leading one. A
            // later key that strips to the same name overwrites the earlier value.
            dest.put(key.replace(refPrefix, ""), value);
        }
        ArrayList refList = AppDataLoader.helper.extractPartnerAttributes(refData);
        if (refList.size() > 0) {
            dest.putArray(targetKey, refList);
        }
    }

    /**
     * Copies personal-details form inputs into target under API field names. A null target is
     * replaced by a new object, and a null input returns target as given. Only keys present in
     * input are written, so target fields for absent inputs stay as they were. verifyMember relies
     * on this in-place write into an existing object.
     */
    private JsonData mapPersonalInfo(JsonData input, JsonData target) {
        if (input == null) {
            return target;
        }
        if (target == null) {
            target = new JsonData();
        }
        if (input.has("FirstNameInput")) {
            target.put("firstName", input.getString("FirstNameInput"));
        }
        if (input.has("LastNameInput")) {
            target.put("lastName", input.getString("LastNameInput"));
        }
        if (input.has("MiddleNameInput")) {
            target.put("middleName", input.getString("MiddleNameInput"));
        }
        if (input.has("GenderInput")) {
            target.put("gender", input.getString("GenderInput"));
        }
        if (input.has("DateOfBirthInput")) {
            target.put("dateOfBirth", input.getString("DateOfBirthInput"));
        }
        if (input.has("EmailAddressInput")) {
            target.put("emailAddress", input.getString("EmailAddressInput"));
        }
        // PhoneInput gives a single phone object. PrimaryPhoneInput is checked afterwards and
        // replaces phoneNumber with a one-element list, so when both inputs exist the list form
        // wins.
        if (input.has("PhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("PhoneInput"));
            phone.put("type", "M");
            phone.put("category", "P");
            target.putObject("phoneNumber", phone);
        }
        if (input.has("PrimaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("PrimaryPhoneInput"));
            phone.put("category", "P");
            phone.put("type", "M");
            // Any non-blank PrimaryPhoneMobileTypeImage value switches the type from "M" to "O".
            // An absent or whitespace-only value leaves "M".
            if (input.has("PrimaryPhoneMobileTypeImage") && !input.getString("PrimaryPhoneMobileTypeImage").trim().isEmpty()) {
                phone.put("type", "O");
            }
            List phones = new ArrayList();
            phones.add(phone);
            target.putArray("phoneNumber", phones);
        }
        // The address is written only when zip, state, street1 and city are all present; if any
        // one is absent, no address is sent at all. street2 stays optional.
        if (input.has("ZipInput") && input.has("StateInput") && input.has("Street1Input") && input.has("CityInput")) {
            JsonData addr = new JsonData();
            addr.put("street1", input.getString("Street1Input"));
            if (input.has("Street2Input")) {
                addr.put("street2", input.getString("Street2Input"));
            }
            addr.put("city", input.getString("CityInput"));
            addr.put("stateCode", input.getString("StateInput"));
            addr.put("zipCode", input.getString("ZipInput"));
            target.putObject("address", addr);
        }
        return target;
    }

    /**
     * Links a retailer card via POST members/cardlink for LINKRETAILERCARD. cardData is remapped
     * before the signed-in check, so it must be non-null even when the call later returns null for
     * absent UserData. On success it clears the same stored card range data and retailer selection
     * as updateCardLink.
     */
    private ApiResponse addCardLink(JsonData cardData, JsonData settings) {
        JsonData payload = cardData.remapKeys(cardLinkKeys);
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        payload.put("accountNumber", userData.getString("accountNumber"));

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildUrl("members/cardlink").toString());
        request.setAuthType("apiAuthType");
        request.setBody(payload);
        addRequestParams(request, settings);
        String responseText = ApiClient.getInstance().performRequest(request);
        ApiResponse response = new ApiResponse(responseText);
        if (response.isSuccessful()) {
            AppDataStore.getInstance().putData("MatchingLoyaltyCardRangeData", null, "no");
            VariableRegistry.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
        }
        return response;
    }

    /**
     * Builds the body for the profile update that loginUser sends. Inputs are checked in a fixed
     * order and later writes replace earlier ones, which sets precedence: UserIdInput beats
     * EmailAddressTextInput for userId, and PinInput beats memberPinInputProfile through the
     * else-if. A null input returns profile unchanged, and a null profile is replaced by a new
     * object.
     */
    private JsonData buildProfileUpdate(JsonData input, JsonData profile, JsonData settings) {
        if (input == null) {
            return profile;
        }
        if (profile == null) {
            profile = new JsonData();
        }
        if (input.has("EmailAddressTextInput")) {
            profile.put("userId", input.getString("EmailAddressTextInput"));
        }
        if (input.has("UserIdInput")) {
            profile.put("userId", input.getString("UserIdInput"));
        }
        if (input.has("PinInput")) {
            profile.put("memberPin", input.getString("PinInput"));
        } else if (input.has("memberPinInputProfile")) {
            profile.put("memberPin", input.getString("memberPinInputProfile"));
        }
        // The toggle's "true" maps to "INACT" and "false" to "ACT", ignoring case; any other value
        // is sent as given. The converted value is written back into input, so the caller's form
        // data changes too.
        if (input.has("MemberIdStatusToggle")) {
            if (input.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                input.put("MemberIdStatusToggle", "INACT");
            } else if (input.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                input.put("MemberIdStatusToggle", "ACT");
            }
            profile.put("memberIdStatus", input.getString("MemberIdStatusToggle"));
        }
        if (input.has("ProfileFnameTextInput")) {
            profile.put("firstName", input.getString("ProfileFnameTextInput"));
        }
        if (input.has("FirstNameInput")) {
            profile.put("firstName", input.getString("FirstNameInput"));
        }
        // MobileNumberInput, PrimaryPhoneInput and SecondaryPhoneInput each replace phoneNumber
        // with their own one-element list, so only the last one present is sent. PhoneInput,
        // checked last, replaces it again with a single object instead of a list.
        if (input.has("MobileNumberInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("MobileNumberInput"));
            phone.put("type", "M");
            phone.put("category", "P");
            List phones = new ArrayList();
            phones.add(phone);
            profile.putArray("phoneNumber", phones);
        }
        if (input.has("PrimaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("PrimaryPhoneInput"));
            phone.put("category", "P");
            phone.put("type", "M");
            if (input.has("PrimaryPhoneMobileTypeImage") && !input.getString("PrimaryPhoneMobileTypeImage").trim().isEmpty()) {
                phone.put("type", "O");
            }
            List phones = new ArrayList();
            phones.add(phone);
            profile.putArray("phoneNumber", phones);
        }
        // The secondary phone gets category "S", but its "O" type still follows the primary
        // phone's type flag.
        if (input.has("SecondaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("SecondaryPhoneInput"));
            phone.put("category", "S");
            phone.put("type", "M");
            if (input.has("PrimaryPhoneMobileTypeImage") && !input.getString("PrimaryPhoneMobileTypeImage").trim().isEmpty()) {
                phone.put("type", "O");
            }
            List phones = new ArrayList();
            phones.add(phone);
            profile.putArray("phoneNumber", phones);
        }
        if (input.has("PhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("PhoneInput"));
            phone.put("type", "M");
            phone.put("category", "P");
            profile.putObject("phoneNumber", phone);
        }
        // The primary address of type "P" is built and added even when no address input exists, so
        // the body always carries an address list whose first entry has at least type "P". For
        // each field, the plain input such as CityInput is checked after its ...Profile variant
        // and wins when both are present.
        JsonData addr = new JsonData();
        if (input.has("ZipcodeInputProfile")) {
            addr.put("zipCode", input.getString("ZipcodeInputProfile"));
        }
        if (input.has("ZipcodeInput")) {
            addr.put("zipCode", input.getString("ZipcodeInput"));
        }
        addr.put("type", "P");
        if (input.has("StateInputProfile")) {
            addr.put("stateCode", input.getString("StateInputProfile"));
        }
        if (input.has("StateInput")) {
            addr.put("stateCode", input.getString("StateInput"));
        }
        if (input.has("CityInputProfile")) {
            addr.put("city", input.getString("CityInputProfile"));
        }
        if (input.has("CityInput")) {
            addr.put("city", input.getString("CityInput"));
        }
        if (input.has("Street1InputProfile")) {
            addr.put("street1", input.getString("Street1InputProfile"));
        }
        if (input.has("Street1Input")) {
            addr.put("street1", input.getString("Street1Input"));
        }
        if (input.has("Street2InputProfile")) {
            addr.put("street2", input.getString("Street2InputProfile"));
        }
        if (input.has("Street2Input")) {
            addr.put("street2", input.getString("Street2Input"));
        }
        List addrList = new ArrayList();
        addrList.add(addr);
        profile.putArray("address", addrList);
        // When ShippingZipcodeInput is present, a second address of type "S" is appended; the
        // other shipping fields are optional. Putting the list again stores the same list object,
        // which now holds two entries.
        if (input.has("ShippingZipcodeInput")) {
            JsonData shipAddr = new JsonData();
            if (input.has("ShippingZipcodeInput")) {
                shipAddr.put("zipCode", input.getString("ShippingZipcodeInput"));
            }
            shipAddr.put("type", "S");
            if (input.has("ShippingStateInput")) {
                shipAddr.put("stateCode", input.getString("ShippingStateInput"));
            }
            if (input.has("ShippingCityInput")) {
                shipAddr.put("city", input.getString("ShippingCityInput"));
            }
            if (input.has("ShippingStreet1Input")) {
                shipAddr.put("street1", input.getString("ShippingStreet1Input"));
            }
            if (input.has("ShippingStreet2Input")) {
                shipAddr.put("street2", input.getString("ShippingStreet2Input"));
            }
            addrList.add(shipAddr);
            profile.putArray("address", addrList);
        }
        // For date of birth, gender, household size and income, the plain input is checked after
        // its ...Profile variant, so it wins when both exist. LastNameInput has no Profile variant
        // here.
        if (input.has("DateOfBirthInputProfile")) {
            profile.put("dateOfBirth", input.getString("DateOfBirthInputProfile"));
        }
        if (input.has("DateOfBirthInput")) {
            profile.put("dateOfBirth", input.getString("DateOfBirthInput"));
        }
        if (input.has("LastNameInput")) {
            profile.put("lastName", input.getString("LastNameInput"));
        }
        if (input.has("GenderInputProfile")) {
            profile.put("gender", input.getString("GenderInputProfile"));
        }
        if (input.has("GenderInput")) {
            profile.put("gender", input.getString("GenderInput"));
        }
        if (input.has("HouseholdSizeInputProfile")) {
            profile.put("householdSize", input.getString("HouseholdSizeInputProfile"));
        }
        if (input.has("HouseholdSizeInput")) {
            profile.put("householdSize", input.getString("HouseholdSizeInput"));
        }
        if (input.has("HouseholdIncomeInputProfile")) {
            profile.put("householdIncome", input.getString("HouseholdIncomeInputProfile"));
        }
        if (input.has("HouseholdIncomeInput")) {
            profile.put("householdIncome", input.getString("HouseholdIncomeInput"));
        }
        return profile;
    }

    /**
     * Posts to the URL carried in params for LOCATIONCLICK, resolving its placeholders with no
     * extra context. The response cache is turned off for this call, and params may also carry
     * headers, queryParams and postParams.
     */
    private ApiResponse sendRequestFromUrl(JsonData params) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        String url = params.getString("url");
        String resolved = DataTools.buildUrl(url, null);
        request.setUrl(ApiRequest.buildUrl(resolved).toString());
        request.setAuthType("apiAuthType");
        request.disableCache();
        addHeaders(request, params);
        addRequestParams(request, params);
        String responseText = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(responseText);
    }

    /**
     * Returns the one shared instance created by the holder class.
     */
    public static MemberService getInstance() {
        return MemberService.InstanceHolder.INSTANCE;
    }
    private static final String TAG = MemberService.class.getSimpleName();

    /**
     * Updates member data for MWSREPLACEZIPLINECARD with a PUT on the member path plus a suffix
     * from params, so a url of "/x" gives members/<accountNumber>/x. It returns null without
     * signed-in UserData.
     */
    private ApiResponse updateMember(JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|", params) + DataTools.resolveTemplate(params.getString("url"), null)).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }

    /**
     * Opts the member into an offer for OFFEROPTIN with a POST to
     * members/<accountNumber>/offerids/<offerId>, where both values are read through templates. A
     * null params becomes an empty object so template resolution has a context. On success, the
     * friction status is updated for the same offerId that went into the path.
     */
    private ApiResponse addMemberOffer(JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        if (params == null) {
            params = new JsonData();
        }
        String offerId = DataTools.resolveTemplate("|~ Local.pathParams.offerId ~|", params);
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", params)).toString());
        request.setAuthType("memberAuthType");
        // An empty body is set first so addRequestParams has an object to merge postParams into,
        // including the offerOptStatus default that dispatch adds.
        JsonData data = new JsonData();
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
     * Tags each error in a failed reply with CustomErrorCodeKey, built as the upper-cased prefix,
     * "_", and the errorCode; action SUBMITLOGIN with errorCode "E1" gives "SUBMITLOGIN_E1". A
     * null reply, or one with no errors list or an empty one, is returned untouched. Each list
     * item is cast to JsonData and changed in place.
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

    /**
     * Generic request for actions without a dedicated handler. The HTTP method comes from
     * requestMethod and must be exactly "POST", "PUT", "GET" or "DELETE"; any other text returns
     * null. A null requestMethod is not allowed, because switching on a null String throws
     * NullPointerException.
     */
    private ApiResponse executeRequest(JsonData params, DataLoadHelperInterface loader) {
        ApiRequest request = null;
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
        // With a loader, the loader builds the URL, RequestInterceptor may swap in another
        // request, and the loader can ask for HTTP errors to be reported. Without a loader, the
        // URL comes from ApiRequest.buildUrl. The interceptor's result is kept, so every later
        // step works on the returned request.
        if (loader != null) {
            request.setUrl(loader.buildUrl(url));
            request = (ApiRequest) RequestInterceptor.INSTANCE.intercept(request, params, loader);
            if (loader.isHTTPErrorNeeded()) {
                request.enableHttpErrors();
            }
        } else {
            request.setUrl(ApiRequest.buildUrl(url).toString());
        }
        request = addHeaders(request, params);
        // responseFormat, when given, sets the response type before the request is sent.
        if (params.has("responseFormat")) {
            request.setResponseType(params.getString("responseFormat"));
        }
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        // Only a non-empty reply goes to the loader for standardizing, keyed by the request key
        // that JsonMapper derives from params. Null or empty text goes straight into ApiResponse.
        if (response != null && response.length() > 0 && loader != null) {
            response = loader.standardizeResponse(JsonMapper.getRequestKey(params), response);
        }
        return new ApiResponse(response);
    }

    /**
     * Deletes the member account for DELETEACCOUNT with a DELETE on the URL from params, after
     * checking that signed-in UserData exists. HTTP errors are turned on and custom headers are
     * added. queryParams and postParams are not merged here, so only the URL and headers reach the
     * server.
     */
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

    /**
     * Sends only the member ID status for SUBMITMEMBERIDSTATUS. params is the form, while data is
     * the resolved action used for the URL template and extra params. The toggle maps "true" to
     * "INACT" and "false" to "ACT" as in buildProfileUpdate; without the toggle the body is an
     * empty object. JSONException from JSONObject.put is passed on to the caller.
     */
    private ApiResponse updateMemberIdStatus(JsonData params, JsonData data) throws JSONException {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        final JSONObject jsonbody = new JSONObject();
        if (params.has("MemberIdStatusToggle")) {
            if (params.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                params.put("MemberIdStatusToggle", "INACT");
            } else if (params.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                params.put("MemberIdStatusToggle", "ACT");
            }
            jsonbody.put("memberIdStatus", params.getString("MemberIdStatusToggle"));
        }


        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.buildUrl(DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|", data)).toString());
        request.setAuthType("memberAuthType");
        request.setBody(new JsonData(jsonbody));
        addRequestParams(request, data);

        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }


    /**
     * Sets the payment card opt status for OPTPAYMENTCARD with a PUT on
     * members/<accountNumber>/paymentcard/opt, built on the alternate base URL. The URL template
     * and extra params come from data. It returns null without signed-in UserData.
     */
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

    /**
     * Redeems points for REDEEMPOINTS with a POST to members/<accountNumber>/convert/, taking the
     * account number straight from UserData. dispatch passes the raw action data here, not the
     * resolved copy. addRequestParams still resolves query values but copies string post values as
     * written.
     */
    private ApiResponse convertMember(JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        String accountNumber = userData.getString("accountNumber");

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/convert/").toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().execute(request);
        return new ApiResponse(response);
    }

    /**
     * Posts to the URL in params with member auth for REPORTPERMISSIONS. No signed-in check is
     * made. HTTP errors are turned on, and headers, queryParams and postParams from params are all
     * added.
     */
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

    /**
     * Fetches nearby locations from GET locations, optionally for one offer. It returns null when
     * there is no signed-in UserData or no stored CurrentLocation, so a known device location is a
     * precondition. The search area is the visible map region when params carries one, otherwise
     * the box GeoBounds.fromRadius builds from the mapRadius setting.
     */
    private ApiResponse getNearbyLocations(String offerId, JsonData params) {
        // get account details for the user
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String pageNumber = null;
        String pageSize = null;
        // PageSize is read only when PageNumber exists, so a size without a number sends no
        // paging.
        if (params.has("PageNumber")) {
            pageNumber = params.getString("PageNumber");
            pageSize = params.getString("PageSize");
        }

        LatLngBounds mapBounds = null;
        if (params.has("latlongBoundForVisibleRegion")) {
            mapBounds = AppDataLoader.helper.parseBounds(params.getString("latlongBoundForVisibleRegion"));
        }

        // The selected map index is reset before anything else, so it is cleared even when the
        // method later returns null for an absent location.
        AppDataStore.getInstance().putData("selectedMapIndex", null, "no");

        String accountNumber = userData.getString("accountNumber");
        Location location = new Location("ccmdCustom");
        JsonData currentLoc = AppDataStore.getInstance().getData("CurrentLocation");
        if( currentLoc != null ) {
            // The stored coordinates are strings and must parse as doubles; Double.parseDouble
            // throws on text that is not a number.
            location.setLatitude(Double.parseDouble(currentLoc.getString("latitude")));
            location.setLongitude(Double.parseDouble(currentLoc.getString("longitude")));

            // Search area: the visible map region if known, else the configured radius around the user
            GeoBounds geoBounds;
            if (mapBounds != null) {
                geoBounds = GeoBounds.fromBounds(location, mapBounds);
            } else {
                // mapRadius is a config string parsed as a double and taken as kilometres, so a
                // value of "5" asks GeoBounds for bounds 5 km around the user.
                geoBounds = GeoBounds.fromRadius(location, new Distance(Distance.DistanceUnit.KM,
                        Double.parseDouble(AppConfig.getValue("mapRadius"))));
            }

            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            addHeaders(request, params);
            request.setUrl(ApiRequest.buildUrl("locations").toString());
            // The bounding box limits the search, while latitude and longitude send the user's own
            // position as the stored strings.
            request.addQueryParam("accountNumber", accountNumber);
            request.addQueryParam("minLatitude", String.valueOf(geoBounds.getMinLatitude()));
            request.addQueryParam("maxLatitude", String.valueOf(geoBounds.getMaxLatitude()));
            request.addQueryParam("minLongitude", String.valueOf(geoBounds.getMinLongitude()));
            request.addQueryParam("maxLongitude", String.valueOf(geoBounds.getMaxLongitude()));
            request.addQueryParam("latitude", currentLoc.getString("latitude"));
            request.addQueryParam("longitude", currentLoc.getString("longitude"));
            request.addQueryParam("rewardsInProgress", "Y");
            // offerId narrows the search only when non-empty. fetchDefaultData passes null, so it
            // gets every location in range.
            if(!TextUtils.isEmpty(offerId)) {
                request.addQueryParam("offerId", offerId);
            }

            addPagingParams(pageNumber, pageSize, request);

            request.setAuthType("apiAuthType");
            // Extra query and body values are taken from the nested actionsData object, not from
            // params itself.
            addRequestParams(request, params.getJsonData("actionsData"));

            String response = ApiClient.getInstance().execute(request);

            return new ApiResponse(response);
        }

        return null;
    }

    /**
     * Fetches the URL in config for GENERATEACHCARD with GET, resolving its placeholders through
     * resolveUrlTemplate.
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

    /**
     * Sets one opt-in preference for SETUSERPREFERENCES by posting {"optin": <bool>} to
     * members/<accountNumber>/preferences/<preferenceId>. preferenceId and optInstatus come from
     * actionsData. When preferenceId is empty and postParams exist, both values are taken from
     * postParams instead and run through the common evaluator. preferenceId must be present, since
     * isEmpty is called on it directly. It returns null without signed-in UserData.
     */
    private ApiResponse updateOptIn(JsonData config) {
        JsonData actionsData = config.getObject("actionsData");
        String preferenceId = actionsData.getString("preferenceId");
        boolean optInStatus = actionsData.getBoolean("optInstatus");
        if (preferenceId.isEmpty() && actionsData.getObject("postParams") != null) {
            JsonData postParams = actionsData.getObject("postParams");
            preferenceId = postParams.getString("preferenceId");
            preferenceId = CommonInit.Companion.getEvaluator().evaluate(preferenceId);
            optInStatus = CommonInit.Companion.getEvaluator().evaluateToBool(postParams.getString("optIn"));
        }

        JsonData participant = AppDataStore.getInstance().getData("UserData");
        if (participant != null && !participant.isEmpty()) {
            String memberId = participant.getString("accountNumber");
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.POST);
            req.setUrl(ApiRequest.buildUrl("members/" + memberId + "/preferences/" + preferenceId).toString());
            JsonData body = new JsonData();
            body.putBoolean("optin", optInStatus);
            req.setBody(body);
            req.setAuthType("memberAuthType");
            this.addRequestParams(req, config.getObject("actionsData"));
            String jsonResponse = ApiClient.getInstance().performRequest(req);
            return new ApiResponse(jsonResponse);
        }
        return null;
    }

    /**
     * Registers a new member for SUBMITSIGNUP. The body is the form remapped through the sign-up
     * key map, plus tcAction "true" and, when a primary phone was given, a primary phone type.
     * Referral values go under partnerAttributes before extra params are merged, and device info
     * is sent in the tags header.
     */
    private ApiResponse signUp(JsonData config, JsonData params) {
        JsonData body = config.remapKeys(errorMap);
        body.putString("tcAction", "true");
        if (body.containsKey("primaryPhone")) {
            body.putString("primaryPhoneType", "M");
            // Here the phone type becomes "O" only when the flag is present and false; a true or
            // absent flag keeps "M".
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
        req.putHeader("tags", AppDataLoader.helper.getDeviceInfo());
        String jsonResponse = ApiClient.getInstance().performRequest(req);
        ApiResponse response = new ApiResponse(jsonResponse);
        // On success, a reply with nextStep "login" is stored as pending sign-up verification, and
        // a reply with any other nextStep is not stored. Only a reply without nextStep is checked
        // for a member access token. The UserSignedUp event is posted for every successful reply.
        if (response.isSuccess()) {
            if (response.containsKey("nextStep")) {
                if (response.getString("nextStep").equalsIgnoreCase("login")) {
                    AppDataStore.getInstance().update("SignupVerificationPendingData", response);
                }
            } else if (jsonResponse.contains("memberAccessToken")) {
                // A token in the reply means the member is signed in at once. Tokens are saved,
                // the logged-in launch count rises, and biometric sign-in is switched off. The
                // sign-up email is then saved as the last logged-in user before the biometric
                // helper is set up with the form.
                AccessTokenManager.getInstance().storeMemberTokens(jsonResponse);
                AppDataStore.getInstance().updateLoggedInLaunchCount();
                String email = config.getString("EmailAddressInput");
                AppDataStore.getInstance().putSystemDataBoolean("biometricAuthenticationEnabled", false);
                AppDataStore.getInstance().putSystemDataString("lastLoggedInUser", email);
                BiometricHelper.setup(config);
            }

            FrictionOffer.getInstance().post("UserSignedUp", null);
        }

        // An expired session starts the background runner, whether or not the sign-up succeeded.
        if (response.isSessionExpired()) {
            BackgroundRunner.run();
        }

        return response;
    }

    /**
     * Gets the catalog for the member and for the retailer named by the participantUDK config
     * value. It returns null without signed-in UserData. dispatch passes the raw action data here,
     * and its queryParams and postParams are merged.
     */
    private ApiResponse getCatalog(JsonData config) {
        JsonData participant = AppDataStore.getInstance().getData("UserData");
        if (participant != null && !participant.isEmpty()) {
            String memberId = participant.getString("accountNumber");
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

    /**
     * Same as getCatalog, but for the catalog's rewards path.
     */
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

    /**
     * Builds a sweepstake entry body from the form params for SUBMITSWEEPSTAKE; config supplies
     * the URL and extra params. Fields are copied only when present, except termsAcceptance, which
     * is always sent. It is "true" only when TermsOptInImage exists and is true, and "false"
     * otherwise. With null params the body stays an empty object.
     */
    private ApiResponse createProfile(JsonData config, JsonData params) {
        JsonData body = new JsonData();
        JsonData addressObj;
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

            if (params.containsKey("PrimaryPhoneMobileTypeImage")) {
                body.putString("phoneType", params.getString("PrimaryPhoneMobileTypeImage"));
            }

            if (params.containsKey("CategoryInput")) {
                body.putString("category", params.getString("CategoryInput"));
            }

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

            // The address object is attached only when at least one street, city, state or zip
            // input was given.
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

    /**
     * Unlinks a retailer card for UNLINKRETAILERCARDFORFR with PUT cardlink. No body is set here,
     * so it comes only from postParams through addRequestParams. A linkResult of "unlinked" in any
     * case marks SUCCESS, any other value adds error=ERROR, and a reply without linkResult is left
     * as sent. It returns null without signed-in UserData.
     */
    private ApiResponse linkCard(JsonData config) {
        JsonData participant = AppDataStore.getInstance().getData("UserData");
        if (participant != null && !participant.isEmpty()) {
            ApiRequest req = new ApiRequest(ApiRequest.HttpMethod.PUT);
            req.setUrl(ApiRequest.buildUrl("cardlink").toString());
            req.setAuthType("apiAuthType");
            this.addRequestParams(req, config);
            String jsonResponse = ApiClient.getInstance().performRequest(req);
            ApiResponse response = new ApiResponse(jsonResponse);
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

    /**
     * Checks the content service for newer project data and stores it in the default
     * SharedPreferences. The stored projectModificationDate is split at spaces into a date part
     * and a time part. Both parts are sent as date and time only when there are exactly two parts,
     * SettingsData exists and isCoreVersion is false. The app version is always sent, and the
     * method needs the context set by init.
     */
    public ApiResponse refreshProjectData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String modificationDate = preferences.getString("projectModificationDate", "");
        // A value of "A B" splits into two parts and turns on the date filter. The empty default
        // splits into one empty part, and a value with two spaces into three; neither sends a date
        // or time.
        String[] dateParts = modificationDate.split(" ");

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setUrl(ApiRequest.getContentUrl().toString());
        request.setAuthType("contentAuthType");
        request.putHeader("Content-Type", "application/json");
        // Only ask for changes since the stored date when not running the core version
        if (dateParts.length == 2 && AppDataStore.getInstance().getData("SettingsData") != null
                && !AppDataStore.getInstance().getData("SettingsData").getBoolean("isCoreVersion")) {
            request.addQueryParam("date", dateParts[0]);
            request.addQueryParam("time", dateParts[1]);
        }
        request.addQueryParam("version", AppDataLoader.helper.getVersion());
        request.setTimeout(5000);

        String response = ApiClient.getInstance().performRequest(request);
        ApiResponse result = new ApiResponse(response);

        // Preferences change only when the reply is successful and dataChanged is true; otherwise
        // the stored project data and date stay as they were. Absent components are saved as an
        // empty object, and modified_on becomes the date sent next time.
        if (result.isSuccess() && result.getBoolean("dataChanged")) {
            JsonData projectContent = result.getJson("projectDetails").getJson("projectContent");
            JsonData components = result.getJson("projectDetails").getJson("components");
            if (components == null) {
                components = new JsonData();
            }
            String modifiedOn = result.getJson("projectDetails").getString("modified_on");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("projectData", projectContent.toString());
            editor.putString("componentData", components.toString());
            editor.putString("projectModificationDate", modifiedOn);
            // commit writes synchronously, so the new data is stored before the result is
            // returned.
            editor.commit();
        }
        return result;
    }

    /**
     * Loads the category offers screen for GETFROFFERS. For a page number above 1, it only fetches
     * the next offers page for the categoryIds in actionsData.queryParams. Otherwise it fetches
     * all categories and appends extra categories defined in content. It then fetches offers for
     * each category in turn and stores each result under OffersData in that category.
     */
    public ApiResponse loadCategoryOffers(JsonData params) {
        String pageNumber;
        if (params.has("PageNumber")) {
            pageNumber = params.getString("PageNumber");
        } else {
            pageNumber = "";
        }
        // A non-numeric PageNumber throws NumberFormatException. "1", "0" or no page number takes
        // the full reload path.
        if (!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1) {
            return getOffersByCategory(params.getPathValue("actionsData.queryParams.categoryIds"), params);
        }

        JsonData actionsData = params.getJson("actionsData");
        ApiResponse response = getCategories(actionsData);
        List categories = response.getList("categories");

        // The content value is a JSON array of arrays of name/value pairs, so
        // [[{"name":"id","value":"X"}]] adds the category {"id":"X"}. Extra categories are
        // appended to the list from getCategories, so that reply must carry a categories list.
        String additionalCategoriesStr = DataTools.resolveValue("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");
        if (!TextUtils.isEmpty(additionalCategoriesStr)) {
            JsonData additionalContainer = new JsonData(additionalCategoriesStr);
            for (Object item : additionalContainer.getArray()) {
                List categoryArr = ((JsonData) item).getArray();
                JsonData newCategory = new JsonData();
                for (Object subItem : categoryArr) {
                    JsonData subJson = (JsonData) subItem;
                    newCategory.putString(subJson.getString("name"), subJson.getString("value"));
                }
                categories.add(newCategory);
            }
        }

        // One request per category runs in sequence, so the total time grows with the number of
        // categories.
        for (Object item : categories) {
            JsonData category = (JsonData) item;
            String catId = category.getString("id");
            // A category with jsonURL gets its offers by a plain GET on that URL with no auth
            // type, and the parsed text is stored. Other categories use getOffersByCategory, which
            // needs UserData and CurrentLocation and gives null, stored as is, when either is
            // absent.
            if (category.has("jsonURL")) {
                String jsonURL = category.getString("jsonURL");
                ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
                request.setUrl(jsonURL);
                request.putHeader("Content-Type", "application/json");
                String offerResponse = ApiClient.getInstance().performRequest(request);
                JsonData offersData = new JsonData(offerResponse);
                category.put("OffersData", offersData);
            } else {
                ApiResponse offersResponse = getOffersByCategory(catId, params);
                category.put("OffersData", offersResponse);
            }
        }

        // The list is removed and put back so the reply holds the changed list with its OffersData
        // entries.
        response.remove("categories");
        response.putList("categories", categories);
        return response;
    }

    /**
     * Posts member attributes for UPDATEMEMBERATTRIBUTES, carrying any stored branch referral
     * data. With no referral data and empty postParams, it returns a ready-made SUCCESS reply
     * without a network call or a signed-in check. Otherwise it needs UserData, merges extra
     * params, then adds fixed body fields and puts the referral values under memberAttributes.
     */
    public ApiResponse updateMemberAttributes(JsonData params) {
        AppDataStore ds = AppDataStore.getInstance();
        JsonData referringData = ds.getData("Internal_BranchReferringParamData");
        JsonData postParams = params.getJson("postParams");

        if (referringData == null && (postParams == null || postParams.isEmpty())) {
            return new ApiResponse("{\"responseCode\":\"SUCCESS\"}");
        }

        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        String urlPath = DataTools.resolveTemplate("members/attributes", params);
        request.setUrl(ApiRequest.buildUrl(urlPath).toString());
        request.setAuthType("apiAuthType");
        addRequestParams(request, params);
        // The fixed fields are written after addRequestParams, so they replace postParams entries
        // of the same names: accountNumber from UserData, attributeId "14", blank audit fields and
        // reasonCode "Mobile".
        JsonData reqParams = request.getBodyParams();
        JsonData userStore = AppDataStore.getInstance().getData("UserData");
        reqParams.putString("accountNumber", userStore.getString("accountNumber"));
        reqParams = request.getBodyParams();
        reqParams.putString("attributeId", "14");
        reqParams = request.getBodyParams();
        reqParams.putString("auditUserId", "");
        reqParams = request.getBodyParams();
        reqParams.putString("auditUser", "");
        reqParams = request.getBodyParams();
        reqParams.putString("reasonCode", "Mobile");

        if (referringData != null) {
            addReferringParams(request, "memberAttributes");
        }

        String response = ApiClient.getInstance().performRequest(request);
        ApiResponse result = new ApiResponse(response);

        // Stored referral data is cleared only after a successful send, so a failed call keeps it
        // for the next attempt. A later call with no postParams then returns the ready-made
        // success.
        if (result.isSuccess() && referringData != null) {
            AppDataStore.getInstance().putData("Internal_BranchReferringParamData", null, "persist");
        }

        return result;
    }

    /**
     * Fetches an absolute URL given as target with GET and no auth type. Without target it returns
     * an empty-object reply without a call. responseCode is SUCCESS for any non-empty reply text
     * and ERROR for null or empty text, whatever the reply contains.
     */
    public ApiResponse fetchByTarget(JsonData params) {
        if (!params.has("target")) {
            return new ApiResponse("{}");
        }

        String target = params.getString("target");
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.putHeader("Content-Type", "application/json");
        request.setAuthType(null);
        request.setUrl(target);
        addRequestParams(request, params);

        String response = ApiClient.getInstance().performRequest(request);
        ApiResponse result;
        if (response == null || TextUtils.isEmpty(response)) {
            result = new ApiResponse("{}");
            result.putString("responseCode", "ERROR");
        } else {
            result = new ApiResponse(response);
            result.putString("responseCode", "SUCCESS");
        }
        return result;
    }

    /**
     * Sends security answers for VALIDATESECURITYANSWERS. The body is the postParams object
     * itself, so the userId and questionsAndAnswers that dispatch added to it go out. The later
     * merge writes the same keys back into the same object.
     */
    public ApiResponse validateSecurityQuestions(JsonData params) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildUrl("members/security/questions/validate").toString());
        request.setAuthType("apiAuthType");
        JsonData postParams = params.getJson("postParams");
        request.setBody(postParams);
        addRequestParams(request, params);
        String response = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(response);
    }

    /**
     * Location search with no offer filter, for GETLOCATIONS; getNearbyLocations decides the null
     * cases.
     */
    public ApiResponse fetchDefaultData(JsonData params) {
        return getNearbyLocations(null, params);
    }

    /**
     * Gets the member's attributes for GETMEMBERATTRIBUTES, returning null without signed-in
     * UserData. The raw reply text is logged at error level before it is wrapped.
     */
    public ApiResponse fetchMemberAttributes(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlPath = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/attributes", params);
        request.setUrl(ApiRequest.buildUrl(urlPath).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);

        String response = ApiClient.getInstance().performRequest(request);
        Logger.e("PageFragment", "MemberAttributes = " + response);
        return new ApiResponse(response);
    }

    /**
     * Gets the member's balances for GETMEMBERBALANCE; returns null without signed-in UserData.
     */
    public ApiResponse fetchMemberBalances(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlPath = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/balances", params);
        request.setUrl(ApiRequest.buildUrl(urlPath).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(response);
    }

    /**
     * Gets balance details for GETMEMBERBALANCEDETAILS; returns null without signed-in UserData.
     */
    public ApiResponse fetchBalanceDetails(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlPath = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/balance/details", params);
        request.setUrl(ApiRequest.buildUrl(urlPath).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(response);
    }

    /**
     * Gets the member profile for GETMEMBERPROFILE, taking the account number straight from
     * UserData and returning null when it is absent.
     */
    public ApiResponse fetchMemberDetails(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String accountNumber = userData.getString("accountNumber");
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlPath = "members/" + accountNumber;
        request.setUrl(ApiRequest.buildUrl(urlPath).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().performRequest(request);
        ApiResponse result = new ApiResponse(response);
        // The session token is not passed on with the member details
        if (result.has("token")) {
            result.remove("token");
        }
        return result;
    }
	
	private boolean initialized = false;
	
	/**
	 * Gets the offers at one site for GETLOCATIONOFFERS on the given account. It returns null
	 * without a call when accountNumber is null or empty. rewardsInProgress=Y is always sent;
	 * paging is sent only for non-empty values.
	 */
	public ApiResponse getOffersByAccount(String accountNumber, final String siteId, final JsonData params, String pageNumber, String pageSize) {

		ApiResponse apiOffersReponse = null;

		if (!TextUtils.isEmpty(accountNumber)) {
			ApiRequest offers_request =  new ApiRequest(ApiRequest.HttpMethod.GET);
			offers_request.setUrl(ApiRequest.buildUrl("offers").toString());
			offers_request.addParam("accountNumber", accountNumber);
			offers_request.addParam("siteId", siteId);
			offers_request.addParam("rewardsInProgress", "Y");
			offers_request.setAuthType("apiAuthType");
			addPagingParams(pageNumber, pageSize, offers_request); 
			addRequestParams(offers_request, params);

			String offers_response = ApiClient.getInstance().performRequest(offers_request);
			apiOffersReponse = new ApiResponse(offers_response);
		}

		return apiOffersReponse;
	}

	/**
	 * Gets offers around the user, optionally for one category, for GETOFFERSBYCATEGORY and for
	 * each category in loadCategoryOffers. It returns null without signed-in UserData or stored
	 * CurrentLocation. The bounds follow the same rule as getNearbyLocations: the visible map
	 * region when given, else the mapRadius box.
	 */
	public ApiResponse getOffersByCategory(String categoryID, JsonData params) {
		JsonData userData = AppDataStore.getInstance().getData("UserData");

		ApiResponse apiCatOffersReponse  = null;


		if ((userData != null) && (!userData.isEmpty())){
			String pageNumber = "";
			String pageSize = "";
			// PageSize is read only alongside PageNumber. Without PageNumber both stay empty and
			// no paging is sent.
			if(params.has("PageNumber")){
				pageNumber = params.getString("PageNumber");
				pageSize = params.getString("PageSize");
			}

			LatLngBounds mapviewBoundary = null;

			if(params.has("latlongBoundForVisibleRegion")){
				mapviewBoundary = AppDataLoader.helper.parseBounds(params.getString("latlongBoundForVisibleRegion"));
			}


			String accountNumber = userData.getString("accountNumber");




			Location customLocation = new Location("ccmdCustom"); 	
			GeoBounds bounds = null;
			JsonData currentLocation = AppDataStore.getInstance().getData("CurrentLocation");

			if (currentLocation != null) {

				customLocation.setLatitude(Double.parseDouble(currentLocation.getString("latitude")));
				customLocation.setLongitude(Double.parseDouble(currentLocation.getString("longitude")));


				// Use the visible map region if given, else a radius around the current location.
				if (mapviewBoundary != null) {
					bounds = GeoBounds.fromBounds(customLocation, mapviewBoundary);
				} else {
					bounds = GeoBounds.fromRadius(customLocation, new Distance(Distance.DistanceUnit.KM,Double.parseDouble(AppConfig.getValue("mapRadius"))));
				}


				ApiRequest getOffersByCategoryRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
				getOffersByCategoryRequest.setUrl(ApiRequest.buildUrl("offers").toString());
				getOffersByCategoryRequest.addParam("accountNumber", accountNumber);
				// The stored location entry supplies the latitude and longitude strings sent next
				// to the computed bounds.
				addLocationBounds(currentLocation,bounds, getOffersByCategoryRequest);
				getOffersByCategoryRequest.addParam("rewardsInProgress", "Y");
				// A null or empty category id sends no categoryIds parameter.
				if (categoryID != null && !categoryID.equals("")) {
					getOffersByCategoryRequest.addParam("categoryIds", categoryID);
				}

				addPagingParams(pageNumber, pageSize, getOffersByCategoryRequest);
				getOffersByCategoryRequest.setAuthType("apiAuthType");
				addRequestParams(getOffersByCategoryRequest, params);

				String apiCatOffersResponseString = ApiClient.getInstance().performRequest(getOffersByCategoryRequest);
				apiCatOffersReponse = new ApiResponse(apiCatOffersResponseString);

				// The page number and the full reply text are logged under the paginationDebuging
				// tag.
				Logger.log("paginationDebuging", " Offers by Cat PageNumbe :"+pageNumber);
				Logger.log("paginationDebuging", " Offers by Cat response :"+apiCatOffersResponseString);
			}
		}
		return apiCatOffersReponse;
	}

	/**
	 * Gets retailer offers for GETOFFERSBYRETAILER, for the account number evaluated from
	 * UserData. No signed-in check is made before sending.
	 */
	public ApiResponse getRetailerOffers(final JsonData params, String pageNumber, String pageSize) 
	{
		// Build the API requests.
		ApiRequest offers_r =  new ApiRequest(ApiRequest.HttpMethod.GET);
		offers_r.setUrl(ApiRequest.buildUrl("retailer/offers").toString());
		offers_r.addParam("accountNumber", DataTools.evaluate("|~ UserData.accountNumber ~|"));
		addPagingParams(pageNumber, pageSize, offers_r); 
		offers_r.setAuthType("apiAuthType");
		addRequestParams(offers_r, params);
	
		// Run the calls.
		String offers_response = ApiClient.getInstance().performRequest(offers_r);


		// Create and return the action response.
		return new ApiResponse(offers_response);
	}

	/**
	 * Gets one offer's details for GETOFFERDETAILS and UPDATEOFFERREQUIREMENTSTATUS. The stored
	 * OfferDetailsData is reset first, so a failed call leaves no earlier details behind. The
	 * offer id comes from pathParams.offerId in params, which dispatch fills when absent. The
	 * request description and the reply are both logged.
	 */
	public ApiResponse getOfferDetails(final JsonData params){
		AppDataStore.getInstance().putData("OfferDetailsData", null, "no");
		String offerDetailsPath =  "offers/|~ Local.pathParams.offerId ~|";
		offerDetailsPath = DataTools.substitute(offerDetailsPath, params);
		ApiRequest offer_r =  new ApiRequest(ApiRequest.HttpMethod.GET);
		offer_r.setUrl(ApiRequest.buildUrl(offerDetailsPath).toString());
		offer_r.setAuthType("apiAuthType");
		addRequestParams(offer_r, params);
		// Run the calls.
		String offers_response = ApiClient.getInstance().performRequest(offer_r);
		ApiResponse response = new ApiResponse(offers_response);
		Logger.log("frictionDebugging*** ","offerdetails request " + offer_r.describe());
		Logger.log("frictionDebugging*** ","offerdetails response " +response.toString());
		// Create and return the action response.
		return response;
	}

	
	
	/**
	 * Gets payment card configuration from the card base URL with no auth type. A null params is
	 * replaced by an empty object before merging.
	 */
	public ApiResponse getCardConfig(final JsonData params){
		ApiRequest cardConfigRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
		cardConfigRequest.putHeader("Content-Type", "application/json");
		cardConfigRequest.setAuthType(null);
		cardConfigRequest.setUrl(ApiRequest.buildCardUrl("card/config").toString());
		addRequestParams(cardConfigRequest, params == null ? new JsonData() : params);
		String responseString = ApiClient.getInstance().performRequest(cardConfigRequest);
		return new ApiResponse(responseString);
	}

	/**
	 * Gets payment card terms for GETPAYMENTTERMS, then re-keys the terms list by retailer through
	 * mapRetailerTerms before returning.
	 */
	public ApiResponse getPaymentCardTerms(final JsonData params)
	{
		// Build the API request.
		ApiRequest terms_r =  new ApiRequest(ApiRequest.HttpMethod.GET);
		terms_r.setUrl(ApiRequest.buildCardUrl("paymentcard/terms").toString());
		terms_r.setAuthType("apiAuthType");
		addRequestParams(terms_r, params);
	
		// Run the call.
		String response = ApiClient.getInstance().performRequest(terms_r);

		// Create the API response and map it.
		ApiResponse apiTermsResponse = new ApiResponse(response);
		apiTermsResponse = mapRetailerTerms(apiTermsResponse);
		
		// Return the response.
		return apiTermsResponse;
	}

	/**
	 * Gets personal prices for GETPERSONALPRICE around the current location. Unlike the offer and
	 * location searches, it always uses the mapRadius box, never the visible map region. It
	 * returns null without signed-in UserData or stored CurrentLocation, and in those cases no
	 * request is sent.
	 */
	public ApiResponse getPersonalPrice(final JsonData params)
	{
		ApiResponse apiPersonalPriceResponse  = null;

		JsonData userData = AppDataStore.getInstance().getData("UserData");

		if ((userData != null) && (!userData.isEmpty()))
		{
			// Build the API request.
			ApiRequest personalPrice_r = new ApiRequest(ApiRequest.HttpMethod.GET);
			String personalPricePath = "members/|~ UserData.accountNumber ~|/personalprice";		
			personalPricePath = DataTools.substitute(personalPricePath, params); 
			personalPrice_r.setUrl(ApiRequest.buildUrl(personalPricePath).toString());
			personalPrice_r.setAuthType("memberAuthType");



			Location customLocation = new Location("ccmdCustom"); 	
			GeoBounds bounds = null;
			JsonData currentLocation = AppDataStore.getInstance().getData("CurrentLocation");

			if (currentLocation != null) {

				customLocation.setLatitude(Double.parseDouble(currentLocation.getString("latitude")));
				customLocation.setLongitude(Double.parseDouble(currentLocation.getString("longitude")));


				bounds = GeoBounds.fromRadius(customLocation, new Distance(Distance.DistanceUnit.KM,Double.parseDouble(AppConfig.getValue("mapRadius"))));


				personalPrice_r.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
				personalPrice_r.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
				personalPrice_r.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
				personalPrice_r.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
				personalPrice_r.addParam("latitude", currentLocation.getString("latitude"));
				personalPrice_r.addParam("longitude", currentLocation.getString("longitude"));

				// Extra params are merged only on the branch that sends the request.
				addRequestParams(personalPrice_r, params);

				// Call the API.
				final String response = ApiClient.getInstance().performRequest(personalPrice_r);

				// Create an action response: response data to store and response code.
				apiPersonalPriceResponse = new ApiResponse(response);
			}
		}

		return apiPersonalPriceResponse;
	}

	/**
	 * Gets one retailer's details for GETRETAILERDETAILS from the retailer base URL. The id is
	 * taken from actionsData.pathParams.retailerId in params, where loadRetailerDetails places it.
	 * Any reply carrying retailerId is marked SUCCESS; others are returned as sent.
	 */
	public ApiResponse getRetailerDetails(final JsonData params)
	{
		ApiRequest retailer_offerDetails_r;
		String apiResponseString;

		// Get Retailer Details.
		String retailerDetailsPath = "retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|";
		retailerDetailsPath = DataTools.substitute(retailerDetailsPath, params);
		retailer_offerDetails_r = new ApiRequest(ApiRequest.HttpMethod.GET);
		retailer_offerDetails_r.setUrl(ApiRequest.buildRetailerUrl(retailerDetailsPath).toString());
		retailer_offerDetails_r.setAuthType("apiAuthType");
		addRequestParams(retailer_offerDetails_r, params);
		apiResponseString = ApiClient.getInstance().performRequest(retailer_offerDetails_r);
		ApiResponse apiRetailerResponse = new ApiResponse(apiResponseString);

		if (apiRetailerResponse.has("retailerId")) {
			apiRetailerResponse.put("responseCode", "SUCCESS");
		}

		return apiRetailerResponse;	
	}
    public static final Map callbackMap = new HashMap<>();

    /**
     * Opts the member's card into single swipe for OPTCARDFORSINGLESWIPE with a PUT on the member
     * base URL, returning null without signed-in UserData. The body comes only from postParams via
     * addRequestParams.
     */
    public ApiResponse setSingleSwipe(JsonData Local) {
        ApiResponse response = null;
        JsonData data = null;
        data = AppDataStore.getInstance().getData("UserData");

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

    /**
     * Gets a transaction token for the member from the member base URL; returns null without
     * signed-in UserData.
     */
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

    /**
     * Activates a reward code for SUBMITREWARDCODEACTIVATION. formLocal is put into Local under
     * formData so the path template can read Local.formData.RewardCodeInput; this changes the
     * caller's Local object. A reply whose ValidCode is true is marked SUCCESS. It returns null
     * without signed-in UserData.
     */
    public ApiResponse applyPromoCode(JsonData formLocal, JsonData Local) {
        ApiResponse response = null;
        JsonData Data = AppDataStore.getInstance().getData("UserData");
        if (Data != null && !Data.isEmpty()) {
            String url = "",
                    pathParamsTemplate = "promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|";

            // build api request
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            Local.putObject("formData", formLocal);
            url = DataTools.resolveTemplate(pathParamsTemplate, Local);
            request.setUrl(ApiRequest.buildRetailerUrl(url).toString());
            request.setAuthType("apiAuthType");
            addRequestParams(request, Local);

            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);

            if (response.has("ValidCode") && response.getBoolean("ValidCode")) {
                response.put("responseCode", "SUCCESS");
            }
        }

        return response;
    }

    /**
     * Gets one transaction for GETTRANSACTIONDETAIL; dispatch fills pathParams.referenceId from
     * the selected history entry when it is absent. Returns null without signed-in UserData.
     */
    public ApiResponse getTransactionDetail(JsonData Local) {
        ApiResponse response = null;
        JsonData Data = AppDataStore.getInstance().getData("UserData");
        if (Data != null && !Data.isEmpty()) {
            String url = "",
                    pathParamsTemplate = "members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|";

            // build api request
            ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
            url = DataTools.resolveTemplate(pathParamsTemplate, Local);
            request.setUrl(ApiRequest.buildUrl(url).toString());
            request.setAuthType("memberAuthType");
            addRequestParams(request, Local);

            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);
        }

        return response;
    }

    /**
     * Adds the four bound limits plus the user's latitude and longitude. params here is the stored
     * location entry, whose coordinate strings are sent unchanged.
     */
    public void addLocationBounds(JsonData params, GeoBounds bounds, ApiRequest apiRequest) {
        apiRequest.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        apiRequest.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        apiRequest.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        apiRequest.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        apiRequest.addParam("latitude", params.getString("latitude"));
        apiRequest.addParam("longitude", params.getString("longitude"));
    }

    /**
     * Merges the extra values that actions carry into a request: each queryParams entry becomes a
     * request parameter and each postParams entry a body field. A null request or null data does
     * nothing. Most handlers call it after setting their own URL and body, so these values are
     * added on top of what the handler built.
     */
    public void addRequestParams(ApiRequest apiRequest, JsonData jsonData) {
        if (apiRequest != null && jsonData != null) {
            if (jsonData.has("queryParams")) {
                JsonData queryParams = jsonData.getObject("queryParams");
                Iterator i = queryParams.keys();

                while (i.hasNext()) {
                    String key = (String) i.next();
                    String value = queryParams.getString(key);
                    // Query values are template-resolved one by one before they are added.
                    value = DataTools.resolveTemplate(value, null);
                    apiRequest.addParam(key, value);

                    // When the configName setting is "Generic" in any case, categoryIds, offerType
                    // and retailerUdk are added a second time with fixed value lists.
                    // ApiRequest.addParam decides whether that replaces or adds to the first
                    // value. The setting is read once per key.
                    String str = AppConfig.getConfigValue("configName");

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
                JsonData requestParams = apiRequest.getBody();

                // A body is created when the handler set none, so postParams alone can supply the
                // whole body.
                if (requestParams == null) {
                    apiRequest.setBody(new JsonData());
                    requestParams = apiRequest.getBody();
                }

                while (i.hasNext()) {
                    String key = (String) i.next();

                    // Values are typed in order: arrays are copied as arrays, strings and numbers
                    // as they are, and anything else is turned to text, template-resolved and
                    // parsed again. Strings are not resolved here; for calls through dispatch,
                    // their templates were already resolved along with the whole action text.
                    if (params.isArray(key)) {
                        requestParams.putArray(key, params.getArray(key));
                        continue;
                    }

                    if (params.get(key) instanceof String) {
                        requestParams.putValue(key, params.getString(key));
                        continue;
                    }

                    if (params.get(key) instanceof Number) {
                        requestParams.putValue(key, params.getNumber(key));
                        continue;
                    }
                    String value = params.getString(key);
                    value = DataTools.resolveTemplate(value, null);

                    //if the value field is an object which is the result of a template resolution, then converting value to JsonData should succeed
                    JsonData posParam = new JsonData(value);

                    // Text that parses to a non-empty object is stored as an object, so a nested
                    // object stays nested. Text that yields an empty object is stored as a plain
                    // string.
                    if (posParam.isEmpty()) {
                        requestParams.putString(key, value);
                    } else {
                        requestParams.putObject(key, posParam);
                    }
                }
            }
        }
    }

    /**
     * Links a payment card for SUBMITPAYMENTCARD. The secure form is remapped through the payment
     * card key map and becomes the body, with its singleSwipe flag replaced by an enrollmentStatus
     * object. It returns null without signed-in UserData, and the reply or null is logged either
     * way. cardTypeParams is remapped before the signed-in check, so it must be non-null.
     */
    public ApiResponse submitPaymentCard(JsonData cardTypeParams, JsonData paramsObj) {
        JsonData
                singleSwipeSetting = null,
                singleSwipeObject = null;

        singleSwipeSetting = cardTypeParams.remapKeys(cacheMap);

        // build the api request url
        String linkCardUrlTemplate = "members/|~ UserData.accountNumber ~|/paymentcard/link",
                linkCardUrl = linkCardUrlTemplate;

        AppDataStore store = AppDataStore.getInstance();
        JsonData userData = store.getData("UserData");
        ApiResponse response = null;

        if (userData != null && !userData.isEmpty()) {
            linkCardUrl = DataTools.resolveTemplate(linkCardUrlTemplate, paramsObj);

            singleSwipeObject = new JsonData();
            // singleSwipe "true" gives enrollmentStatus {"singleSwipe":"OptIn"}, "false" gives
            // "OptOut", and any other value gives an empty enrollmentStatus object. In all three
            // cases the original singleSwipe key is removed.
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
            request.setBody(singleSwipeSetting);


            addRequestParams(request, paramsObj);

            String responseStr = ApiClient.getInstance().performRequest(request);

            response = new ApiResponse(responseStr);
        }

        Logger.log("frictionDebugging*** ", "submit payment card response " + response);

        return response;
    }

    /**
     * Gets the member's security questions for GETSECURITYQUESTIONS. dispatch adds userId from
     * UserData.emailAddress when the query lacks it.
     */
    public ApiResponse getSecurityQuestions(JsonData jsonData) {
        String url = null;
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        url = ApiRequest.buildUrl("members/security/questions").toString();
        request.setUrl(url);
        request.setAuthType("apiAuthType");
        addRequestParams(request, jsonData);
        String responseStr = ApiClient.getInstance().performRequest(request);
        ApiResponse response = new ApiResponse(responseStr);
        return response;
    }

    /**
     * Location search limited to one offer; the first parameter is passed to getNearbyLocations as
     * its offerId.
     */
    public ApiResponse fetchByKey(String templateUrl, JsonData Local) {
        return this.getNearbyLocations(templateUrl, Local);
    }

    /**
     * Finds retailers near the user for GETRETAILERS, then loads each one's details. It returns
     * null, without a call, when no CurrentLocation is stored. The path has fixed filter segments
     * and takes the coordinates from CurrentLocation through the template. JSONException from
     * loading the details is passed on.
     */
    public ApiResponse findRetailers(JsonData Local, DataLoadHelperInterface dataLoadHelper) throws JSONException {
        ApiResponse response = null;
        String url = null;

        // build api request
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        String retailerTemplate = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";
        Object localObj = AppDataStore.getInstance().getData("CurrentLocation");

        if (localObj != null) {
            url = DataTools.resolveTemplate(retailerTemplate, Local.getObject("actionsData"));
            request.setUrl(ApiRequest.buildRetailerUrl(url).toString());
            addRequestParams(request, Local.getObject("actionsData"));
            // get response body string
            String responseStr = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(responseStr);

            // A reply with a retailers list is marked SUCCESS. loadRetailerDetails then runs one
            // nested dispatch per retailer before this method returns.
            if (response.has("retailers")) {
                response.put("responseCode", "SUCCESS");
                this.loadRetailerDetails(response.getArray("retailers"), dataLoadHelper);
            }
        }

        return response;
    }

    /**
     * Fills the key maps that take form input names to the API's field names.
     */
    private void initFieldMaps() {
        // login
        memberCache.put("EmailAddressInput", "userId");
        // init fills these maps; calling it again puts the same entries again and changes nothing.
        memberCache.put("PasswordInput", "password");
        // sign-up
        errorMap.put("FirstNameInput", "firstName");
        errorMap.put("MiddleNameInput", "middleName");
        errorMap.put("LastNameInput", "lastName");
        errorMap.put("EmailAddressInput", "emailAddress");
        errorMap.put("PasswordInput", "password");
        errorMap.put("PrimaryPhoneInput", "primaryPhone");
        errorMap.put("DateOfBirthInput", "dateOfBirth");
        errorMap.put("GenderInput", "gender");
        errorMap.put("ZipcodeInput", "zipCode");
        // retailer card link
        cardLinkKeys.put("CardNumberInput", "cardNumber");
        cardLinkKeys.put("PinInput", "memberPin");
        // payment card link
        cacheMap.put("CardNumberInput", "cardNumber");
        cacheMap.put("ExpirationMonthInput", "expirationMonth");
        cacheMap.put("ExpirationYearInput", "expirationYear");
        cacheMap.put("singleSwipe", "singleSwipe");
        // FR card order address
        addressFields.put("FirstNameInput", "firstName");
        addressFields.put("LastNameInput", "lastName");
        addressFields.put("StreetInput", "street");
        addressFields.put("CityInput", "city");
        addressFields.put("StateInput", "stateCode");
        addressFields.put("ZipcodeInput", "zipCode");
        // security code request
        accountCache.put("EmailAddressInput", "userId");
        // Both inputs map to userId, so a form with either one sends userId.
        accountCache.put("UserIdInput", "userId");
        // password change
        pendingRequests.put("SecurityCodeInput", "securityCode");
        pendingRequests.put("NewPasswordInput", "password");
    }

    /**
     * Posts the payment card link request for the signed-in member; null without UserData.
     */
    private ApiResponse linkPaymentCard(JsonData params) {
        // The body comes only from postParams via addRequestParams, and the URL is built on the
        // member base URL.
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildMemberUrl(DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/paymentcard/link", params)).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        return new ApiResponse(ApiClient.getInstance().performRequest(request));
    }

    /**
     * Stores the application context rather than the one passed in, fills the key maps that the
     * remapping handlers need, and clears the card store. Call it before dispatching actions that
     * remap form data, and before refreshProjectData or getSettings.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.initFieldMaps();
        CardStore.instance.clear();
    }

    /**
     * Clears the card store; login calls it after each successful sign-in.
     */
    public void resetState() {
        CardStore.instance.clear();
    }

    /**
     * Adds each entry of params.headers as a request header, after resolving its value with
     * DataTools.resolveValue. Null or empty params add nothing. The same request is returned, so
     * callers can chain or reassign it.
     */
    public ApiRequest addHeaders(ApiRequest request, JsonData params) {
        if (params != null && !params.isEmpty()) {
            if (params.has("headers")) {
                JsonData headers = params.getObject("headers");
                Iterator i = headers.keys();

                while (i.hasNext()) {
                    String key = (String) i.next();
                    String value = headers.getString(key);

                    value = DataTools.resolveValue(value);
                    request.putHeader(key, value);
                }
            }
        }

        return request;
    }

    // Login request
    public ApiResponse login(JsonData params, JsonData Local) {
        // Signs the member in for SUBMITLOGIN. The form is remapped through the login key map into
        // the body, extra params come from Local, and device info goes in the tags header. Local
        // must be non-null, because its isFingerprintLogin flag is read on both the success and
        // the failure path.
        JsonData loginParams = params.remapKeys(memberCache);

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildUrl("login").toString());
        request.setAuthType("apiAuthType");
        request.setBody(loginParams);
        addRequestParams(request, Local);
        request.putHeader("tags", AppDataLoader.helper.getDeviceInfo());

        // get response body string
        String responseStr = ApiClient.getInstance().performRequest(request);
        ApiResponse response = new ApiResponse(responseStr);

        // A successful sign-in saves the member tokens and bumps the launch count. A fingerprint
        // sign-in skips the biometric update below. The card store is reset after any successful
        // sign-in.
        if (response.isSuccessful()) {
            // save new member access token
            AccessTokenManager.getInstance().storeMemberTokens(responseStr);
            AppDataStore.getInstance().updateLoggedInLaunchCount();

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
        // An expired session starts the background runner, whether or not the sign-in succeeded.
        if (response.isSessionExpired()) {
            BackgroundRunner.run();
        }

        return response;
    }

    /**
     * Moves each terms entry to a top-level key named by its retailerId, renamed through
     * SettingsData.paymentRetailers when that map has the id. With terms [{"retailerId":"R1"}] and
     * paymentRetailers {"R1":"cardA"}, the entry lands under cardA; without a mapping it lands
     * under R1. The terms list is removed only when it had entries. SettingsData must be stored
     * before this runs.
     */
    public ApiResponse mapRetailerTerms(ApiResponse responseData) {
        List tempTerms = null;
        JsonData terms = AppDataStore.getInstance().getData("SettingsData");
        JsonData tempData = terms.getObject("paymentRetailers");
        if (responseData.has("terms")) {
            tempTerms = responseData.getList("terms");
        }
        if (tempTerms != null && tempTerms.size() > 0) {
            for (int i = 0; i < tempTerms.size(); i++) {
                String key = ((JsonData) tempTerms.get(i)).getString("retailerId");
                if (tempData != null && tempData.has(key)) {
                    String newKey = tempData.getString(key);
                    responseData.put(newKey, (JsonData) tempTerms.get(i));
                } else {
                    responseData.put(key, (JsonData) tempTerms.get(i));
                }
            }
            responseData.remove("terms");
        }
        return responseData;
    }

    /**
     * Fetches details for each retailer by running the GETRETAILERDETAILS action through dispatch.
     * The successful replies are stored, keyed by retailerId, under the store key and cache type
     * named in that action's cached definition. The same rData and actionsData objects are reused
     * with fresh pathParams each time; dispatch builds its request from their text, so earlier
     * replies are not affected. Nothing is stored for a null or empty list.
     */
    public void loadRetailerDetails(List retailers, DataLoadHelperInterface listener) throws JSONException {
        JsonData retailerActionData = new JsonData(String.valueOf(ApiActionsLoader.Companion.getInstance().findCachedAction("GETRETAILERDETAILS")));
        String dataManagerKey = retailerActionData.getString("dataManagerKey");
        String cacheType = retailerActionData.getString("cacheType");
        JsonData rData = new JsonData();
        JsonData actionsData = new JsonData();
        new Bundle();
        if (retailers != null && retailers.size() > 0) {
            JsonData responseToCache = new JsonData();
            for (int i = 0; i < retailers.size(); i++) {
                JsonData obj = (JsonData) retailers.get(i);
                String retailerId = obj.getString("retailerId");
                JsonData pathParams = new JsonData();
                pathParams.putString("retailerId", retailerId);
                actionsData.put("pathParams", pathParams);
                rData.put("actionsData", actionsData);
                rData.putString("actionName", "GETRETAILERDETAILS");
                ApiResponse response = MemberService.getInstance().dispatch(rData, listener);
                // Failed or null replies are left out, so the stored object holds only retailers
                // whose details loaded.
                if (response != null && response.isSuccessful()) {
                    responseToCache.put(retailerId, response);
                }
            }

            AppDataStore.getInstance().putData(dataManagerKey, responseToCache, cacheType);
        }

    }

    /**
     * Orders a physical card for ORDERFRCARD with PUT cardfulfillment. The form is remapped
     * through the card-order key map and gets programId "NA", the member's accountNumber,
     * cardQuantity "1" and addressType "Shipping". Without signed-in UserData it returns null and
     * makes no call.
     */
    public ApiResponse orderFrCard(JsonData formData, JsonData config) {
        ApiResponse response = null;
        JsonData postParams = formData.remapKeys(addressFields);
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.buildUrl("cardfulfillment").toString());
        request.setAuthType("apiAuthType");
        if (config == null) {
            config = new JsonData();
        }

        JsonData credentials = AppDataStore.getInstance().getData("UserData");
        if (credentials != null && !credentials.isEmpty()) {
            String accountNumber = credentials.getString("accountNumber");
            postParams.putString("programId", "NA");
            postParams.putString("accountNumber", accountNumber);
            postParams.putString("cardQuantity", "1");
            postParams.putString("addressType", "Shipping");
            // The same postParams go into config so that addRequestParams sees them.
            config.put("postParams", postParams);
            // The body is set before referral values are added, because addReferringParams writes
            // into the existing body.
            request.setBody(postParams);
            this.addReferringParams(request, "partnerAttributes");
            this.addRequestParams(request, config);
            String data = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(data);
            // Success is read from the Card Order Status text. "Successful order" in any case sets
            // SUCCESS and records the system "now" value as FRCardOrderedTimeStamp; any other
            // reply is returned as sent.
            if (response.has("Card Order Status") && response.getString("Card Order Status").equalsIgnoreCase("Successful order")) {
                response.putString("responseCode", "SUCCESS");
                response.putString("FRCardOrderedTimeStamp", AppDataStore.getInstance().getSystemData().getString("now"));
            }
        }

        return response;
    }

    /**
     * Runs one named action and returns its post-processed reply. An empty or absent actionName
     * returns a reply built from empty text, without a call. Otherwise the whole action text is
     * template-resolved against itself into a new request object. The handler chosen by actionName
     * gets either that resolved copy or, in some cases, the raw action data; form data always
     * comes raw from actionData.formData.
     */
    public ApiResponse dispatch(JsonData actionData, DataLoadHelperInterface dlhi) throws JSONException {
        String pageNumber = "";
        String pageSize = "";
        String actionName = actionData.has("actionName") ? actionData.getString("actionName") : "";
        if (TextUtils.isEmpty(actionName)) {
            return new ApiResponse("");
        } else {
            // PageSize is read only alongside PageNumber, and both come from the action's top
            // level.
            if (actionData.has("PageNumber")) {
                pageNumber = actionData.getString("PageNumber");
                pageSize = actionData.getString("PageSize");
            }

            // The handling blocks are taken before resolution and put back afterwards, replacing
            // their resolved copies, so any templates in them stay unresolved.
            JsonData successHandling = actionData.getObject("successHandling");
            JsonData errorHandling = actionData.getObject("errorHandling");
            String requestString = DataTools.resolveWith(actionData.toString(), actionData);
            JsonData request = new JsonData(requestString);
            if (successHandling != null) {
                request.put("successHandling", successHandling);
            }

            if (errorHandling != null) {
                request.put("errorHandling", errorHandling);
            }

            // pathParams, queryParams and postParams are created empty when absent. The cases
            // below can then add defaults, and addRequestParams finds the objects. The objects
            // live inside request, so changes made here reach the handler.
            JsonData pathParams = request.getObject("pathParams");
            if (pathParams == null) {
                pathParams = new JsonData("{}");
                request.put("pathParams", pathParams);
            }

            JsonData queryParams = request.getObject("queryParams");
            if (queryParams == null) {
                queryParams = new JsonData("{}");
                request.put("queryParams", queryParams);
            }

            JsonData postParams = request.getObject("postParams");
            if (postParams == null) {
                postParams = new JsonData("{}");
                request.put("postParams", postParams);
            }

            ApiResponse response;
            switch(actionName) {
                case "LINKPAYMENTCARD":
                    response = this.linkPaymentCard(request);
                    break;

                case "UNLINKPAYMENTCARD":
                    response = MemberApiService.getInstance().unlinkPaymentCard(request);
                    break;

                case "SUBMITPAYMENTCARD":
                    // The secure form data comes from the raw action data, while the resolved
                    // request supplies the template context and extra params.
                    response = this.submitPaymentCard(actionData.getObject("secureFormData"), request);
                    break;
                case "GETLOCATIONS":
                    response = this.fetchDefaultData(actionData);
                    break;
                case "LOCATIONCLICK":
                    response = this.sendRequestFromUrl(request);
                    break;
                case "REPORTPERMISSIONS":
                    response = this.submitMemberRequest(request);
                    break;
                case "GETTRANSACTIONSHISTORY":
                    response = this.fetchTransactionHistory(request, pageNumber, pageSize);
                    break;
                case "GETLOCATIONSFOREARNEDOFFER": {
                    // The offer id comes from the selected earned reward and only filters the
                    // location search.
                    String offerId = DataTools.resolveWith("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|", null);
                    response = this.fetchByKey(offerId, actionData);
                    break;
                }
                case "GETLOCATIONSFORINPROGRESSOFFER": {
                    String offerId = DataTools.resolve("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|");
                    response = this.fetchByKey(offerId, actionData);
                    break;
                }
                case "GETLOCATIONOFFERS": {
                    String accountNumber = DataTools.resolve("|~ UserData.accountNumber ~|");
                    // An explicit siteId in queryParams wins; otherwise the selected location's id
                    // is used.
                    String siteId = queryParams.has("siteId") ? queryParams.getString("siteId") : DataTools.resolve("|~ LocationsData.locations[selected].id ~|");
                    response = this.getOffersByAccount(accountNumber, siteId, request, pageNumber, pageSize);
                    break;
                }
                case "GETEARNEDREWARDS":
                    response = MemberApiService.getInstance().getRewardsInProgress(request);
                    break;
                case "GETREWARDSINPROGRESS":
                    response = MemberApiService.getInstance().setRewardsInProgress(request);
                    break;
                case "GETOFFERSBYCATEGORY": {
                    String value = DataTools.resolveWith("|~ CategoriesData.categories[selected].id ~|", null);
                    response = this.getOffersByCategory(value, request);
                    break;
                }
                case "GETOFFERSBYRETAILER":
                    response = this.getRetailerOffers(request, pageNumber, pageSize);
                    break;
                case "GETFROFFERS":
                    response = this.loadCategoryOffers(actionData);
                    break;
                case "LINKRETAILERCARD": {
                    JsonData formData = actionData.getObject("formData");
                    response = getInstance().addCardLink(formData, request);
                    break;
                }
                case "UNLINKRETAILERCARD":
                    response = MemberApiService.getInstance().unlinkCard(request);
                    break;
                case "LINKRETAILERCARDFORFR": {
                    JsonData formData = actionData.getObject("formData");
                    response = getInstance().updateCardLink(formData, request);
                    break;
                }
                case "UNLINKRETAILERCARDFORFR":
                    response = this.linkCard(request);
                    break;
                case "GETMEMBERPROFILE":
                    response = this.fetchMemberDetails(request);
                    break;
                case "GETOFFERDETAILS":
                    // Defaults fill only what the action left out: the selected offer's id, the
                    // member's account number and an empty siteId.
                    if (!pathParams.has("offerId")) {
                        pathParams.putString("offerId", DataTools.resolveWith("|~OffersData.offers[selected].id ~|", null));
                    }
                    if (!queryParams.has("accountNumber")) {
                        queryParams.putString("accountNumber", AppDataStore.getInstance().getString("UserData.accountNumber"));
                    }
                    if (!queryParams.has("siteId")) {
                        queryParams.putString("siteId", "");
                    }
                    response = this.getOfferDetails(request);
                    break;
                case "UPDATEOFFERREQUIREMENTSTATUS": {
                    // Without stored friction data this returns null at once, skipping the
                    // post-processing at the end.
                    JsonData frictionData = AppDataStore.getInstance().getData("Internal_FrictionData");
                    if (frictionData == null || frictionData.isEmpty()) {
                        return null;
                    }

                    JsonData activateOfferData = frictionData.getObject("activateOfferActionData");
                    activateOfferData = activateOfferData.getObject("pathParams");
                    String offerId = activateOfferData.getString("offerId");
                    // The site id is derived from the offer id text by replacing every ".id" with
                    // ".location.id", so "a.id" becomes "a.location.id".
                    String siteId = offerId.replace(".id", ".location.id");
                    pathParams.putString("offerId", offerId);
                    queryParams.putString("siteId", siteId);
                    queryParams.putString("accountNumber", AppDataStore.getInstance().getString("UserData.accountNumber"));
                    response = this.getOfferDetails(request);
                    // The offer details reply is adjusted for friction requirements before the
                    // general post-processing.
                    OfferDataManipulator.manipulateFrictionRequirements(response);
                    break;
                }
                case "SUBMITPROFILEUPDATE":
                    // loginUser sends the profile update built by buildProfileUpdate from the raw
                    // form.
                    response = this.loginUser(actionData.getObject("formData"), request);
                    break;
                case "GETCATEGORIES":
                    response = this.getCategories(request);
                    break;
                case "GETRETAILERCARDS":
                    response = MemberApiService.getInstance().getRetailerCards(request);
                    break;
                case "GETLOYALTYCARDS":
                    response = MemberApiService.getInstance().getCards(request);
                    break;
                case "GETUSERPREFERENCES":
                    response = MemberApiService.getInstance().getPreferences(request);
                    break;
                case "SETUSERPREFERENCES":
                    response = this.updateOptIn(actionData);
                    break;
                case "SUBMITPASSWORDCHANGE":
                    response = this.changePassword(actionData.getObject("formData"), request);
                    break;
                case "GENERATESECURITYCODEEMAIL":
                    response = this.sendSecurityCode(actionData.getObject("formData"), "email", request);
                    break;
                case "GENERATESECURITYCODESMS":
                    response = this.sendSecurityCode(actionData.getObject("formData"), "sms", request);
                    break;
                case "SUBMITLOGIN":
                    response = this.login(actionData.getObject("formData"), request);
                    break;
                case "SUBMITSIGNUP":
                    response = this.signUp(actionData.getObject("formData"), request);
                    break;
                case "GETMEMBERATTRIBUTES":
                    response = this.fetchMemberAttributes(request);
                    break;
                case "UPDATEMEMBERATTRIBUTES":
                    response = this.updateMemberAttributes(request);
                    break;
                case "GETMEMBERBALANCE":
                    response = this.fetchMemberBalances(request);
                    break;
                case "GETMEMBERBALANCEDETAILS":
                    response = this.fetchBalanceDetails(request);
                    break;
                case "GETCATALOG":
                    response = this.getCatalog(actionData);
                    break;
                case "GETCATALOGREWARDS":
                    response = this.getRewards(actionData);
                    break;
                case "REDEEMPOINTS":
                    response = this.convertMember(actionData);
                    break;
                case "GETTRANSACTIONDETAIL":
                    if (!pathParams.has("referenceId")) {
                        pathParams.putString("referenceId", DataTools.resolveWith("|~ TransactionsHistoryData.transactions[selected].referenceId ~|", null));
                    }
                    response = this.getTransactionDetail(request);
                    break;
                case "SUBMITMEMBERIDSTATUS":
                    response = this.updateMemberIdStatus(actionData.getObject("formData"), request);
                    break;
                case "SUBMITREWARDCODEACTIVATION":
                    response = this.applyPromoCode(actionData.getObject("formData"), request);
                    break;
                case "ORDERFRCARD":
                    response = this.orderFrCard(actionData.getObject("formData"), request);
                    break;
                case "GETPAYMENTTERMS":
                    response = this.getPaymentCardTerms(request);
                    break;
                case "GETRETAILERS":
                    response = this.findRetailers(request, dlhi);
                    break;
                case "GETRETAILERDETAILS":
                    response = this.getRetailerDetails(request);
                    break;
                case "GETPERSONALPRICE":
                    response = this.getPersonalPrice(request);
                    break;
                case "VALIDATEREWARDCODE":
                    response = this.validatePromoCode(actionData.getObject("formData"), request);
                    break;
                case "GETAPISETTINGS":
                    response = this.getSettings(request);
                    break;
                case "VALIDATEEMAIL":
                    response = this.validateEmail(actionData.getObject("formData"), request);
                    break;
                case "VALIDATEPHONE":
                    response = this.validatePhone(actionData.getObject("formData"), request);
                    break;
                case "GETSECURITYQUESTIONS":
                    if (!queryParams.has("userId")) {
                        queryParams.putString("userId", AppDataStore.getInstance().getString("UserData.emailAddress"));
                    }
                    response = this.getSecurityQuestions(request);
                    break;
                case "VALIDATESECURITYANSWERS": {
                    JsonData formData = actionData.getObject("formData");
                    if (!postParams.has("userId")) {
                        postParams.putString("userId", AppDataStore.getInstance().getString("UserData.emailAddress"));
                    }

                    JsonData rowReq = new JsonData();
                    // The answer is paired with the id of the first stored security question,
                    // parsed as an int. An absent or non-numeric id throws NumberFormatException.
                    rowReq.putInt("questionId", Integer.parseInt(AppDataStore.getInstance().getString("SecurityQuestionsData.questions[0].id")));
                    rowReq.putString("answer", formData.getString("SecurityAnswerInput"));
                    List questionsAndAnswers = new ArrayList<>();
                    questionsAndAnswers.add(rowReq);
                    postParams.putList("questionsAndAnswers", questionsAndAnswers);
                    response = this.validateSecurityQuestions(request);
                    break;
                }
                case "OFFEROPTIN":
                    // OPTIN is the default opt status and applies only when the action gives none.
                    if (!postParams.has("offerOptStatus")) {
                        postParams.putString("offerOptStatus", "OPTIN");
                    }
                    response = this.addMemberOffer(request);
                    break;
                case "GETPAYMENTCARDCONFIG":
                    response = this.getCardConfig(request);
                    break;
                case "OPTCARDFORSINGLESWIPE":
                    response = this.setSingleSwipe(request);
                    break;
                case "VERIFYELIGIBILITY":
                    response = this.verifyMember(actionData.getObject("formData"), request);
                    break;
                case "GETJSONFROMURL":
                    response = MemberApiService.getInstance().postUrlRequest(request);
                    break;
                case "MWSREPLACEZIPLINECARD":
                    response = this.updateMember(request);
                    break;
                case "GENERATEACHCARD":
                    response = this.fetchUrl(request);
                    break;
                case "OPTPAYMENTCARD":
                    response = this.updatePaymentCardOpt(actionData.getObject("formData"), request);
                    break;
                case "UPDATERETAILERRULES":
                    response = this.executeRequest(request, dlhi);
                    break;
                case "GETRETAILERRULES":
                    response = MemberApiService.getInstance().getUrl(request);
                    break;
                case "SUBMITSWEEPSTAKE":
                    response = this.createProfile(request, actionData.getObject("formData"));
                    break;
                case "SUBMITCHECKIN":
                    response = this.submitUrl(request);
                    break;
                case "DELETEACCOUNT":
                    response = this.deleteMember(request);
                    break;
                default:
                    // Unknown actions whose name contains GETFROFFERS reuse the category offer
                    // loader with the resolved request. Every other unknown action becomes a
                    // generic request described by its own requestMethod and url.
                    if (actionName.contains("GETFROFFERS")) {
                        response = this.loadCategoryOffers(request);
                    } else {
                        response = this.executeRequest(request, dlhi);
                    }
            }

            // Successful replies are rebuilt from the text of OfferDataManipulator's output for
            // this action. Other replies, including null, go through prefixErrorCodes with the
            // action name as prefix.
            if (response != null && response.isSuccessful()) {
                JsonData data = OfferDataManipulator.manipulateServiceResponse(actionName, response, dlhi);
                return new ApiResponse(data.toString());
            } else {
                return this.prefixErrorCodes(response, actionName);
            }
        }
    }
	public static final Map fieldMap = new HashMap<>();
	public static final Map userFieldMap = new HashMap<>();
	public static final Map memberFieldMap = new HashMap<>();

	/**
	 * validatePromoCode REST request.
	 * Validates member promo code.
	 *
	 * @param formData Form data containing 'RewardCodeInput'.
	 * @return response        Response after request.
	 */
	public ApiResponse validatePromoCode(JsonData formData, JsonData queryParams)
	{
		// The form is stored under formData in queryParams so the path template can read
		// Local.formData.RewardCodeInput; this changes the caller's object. The path goes through
		// the encoded-URL builder, and a reply whose ValidCode is true is marked SUCCESS.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
		request.setAuthType("apiAuthType");
		queryParams.putObject("formData", formData);
		String endPoint = "promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|";
		endPoint = DataTools.resolvePlaceholders(endPoint, queryParams);
		request.setUrl(ApiRequest.buildEncodedUrl(endPoint).toString());
		addRequestParams(request, queryParams);
		String responseString = ApiClient.getInstance().performRequest(request);

		ApiResponse response = new ApiResponse(responseString);

		if (response.has("ValidCode") && response.getBoolean("ValidCode"))
		{
			response.put("responseCode", "SUCCESS");
		}

		return response;
	}

	/**
	 * securityCodeRequest REST request.
	 * Gets security code for member.
	 *
	 * @param formData Form data to post.
	 * @return response        Response after request.
	 */
	public ApiResponse sendSecurityCode(JsonData formData, String channel, JsonData queryParams)
	{
		// The form is remapped through the security-code key map, so an email or user id input
		// becomes userId. The channel is "sms" only for "sms" in any case, and "email" for
		// anything else. On success the post data is saved as ChangePasswordUserIdData, and
		// changePassword later takes the userId from there.
		JsonData postData = formData.remapKeys(accountCache);
		if(channel.equalsIgnoreCase("sms"))
		{
			postData.put("channel", "sms");
		}
		else
		{
			postData.put("channel", "email");
		}

		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
		request.setUrl(ApiRequest.buildUrl("members/password/securitycode").toString());
		request.setAuthType("apiAuthType");
		request.setBody(postData);
		addRequestParams(request, queryParams);
		String responseString = ApiClient.getInstance().performRequest(request);
		ApiResponse response = new ApiResponse(responseString);
		// Is return code SUCCESS?
		if (response.isSuccess())
		{
			// Remember password change post data
			AppDataStore.getInstance().putData("ChangePasswordUserIdData", postData, "persist");
		}

		return response;
	}

	/**
	 * Change password REST request.
	 * Changes member password.
	 *
	 * @param formData Form data containing 'NewPasswordInput'.
	 * @return response        Response after request.
	 */
	public ApiResponse changePassword(JsonData formData, JsonData queryParams)
	{
		// Changes the password for SUBMITPASSWORDCHANGE with a PUT to members/password. The
		// security code and new password are remapped from the form. userId is added from the data
		// saved by a successful sendSecurityCode, and is left out when none is stored. Device info
		// goes in the tags header.
		JsonData postData = formData.remapKeys(pendingRequests);

		// Fetch user Id data saved during security code request, if any
		JsonData code = null;
		if (Integer.parseInt("0") == 0)
		{
			code = AppDataStore.getInstance().getData("ChangePasswordUserIdData");
		}

		ApiRequest request = null;
		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.PUT);
		}
		request.setUrl(ApiRequest.buildUrl("members/password").toString());
		request.setAuthType("apiAuthType");
		// Adjust post data
		if (code != null && !code.isEmpty())
		{
			postData.put("userId", code.getString("userId"));
		}
		request.setBody(postData);
		addRequestParams(request, queryParams);
		request.putHeader("tags", AppDataLoader.helper.getDeviceInfo());

		String responseString = ApiClient.getInstance().performRequest(request);
		ApiResponse response = new ApiResponse(responseString);

		// On success, a saved login form, if one exists, gets the new password, so later sign-ins
		// from that saved form use it.
		if (response.isSuccess() && AppDataStore.getInstance().getData("Internal_Login_FormData") != null)
		{
			AppDataStore.getInstance().getData("Internal_Login_FormData").put("PasswordInput", formData.getString("NewPasswordInput"));
		}

		response.isSuccess();

		return response;
	}


	/**
	 * validatePhone REST request.
	 * Validates member phone number.
	 *
	 * @param formData Form data containing 'PhoneInput'.
	 * @return response        Response after request.
	 */
	public ApiResponse validatePhone(JsonData formData, JsonData queryParams)
	{
		// Checks a phone number for VALIDATEPHONE with GET members/phone/<PhoneInput>. The form is
		// placed in a fresh context, so the caller's data is not changed. Any reply carrying
		// status is marked SUCCESS, whatever the status value.
		ApiRequest request = null;
		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.GET);
		}
		request.setAuthType("apiAuthType");
		JsonData localContext = null;
		if (Integer.parseInt("0") == 0)
		{
			localContext = new JsonData();
		}
		localContext.putObject("formData", formData);
		String endPoint = DataTools.resolvePlaceholders("members/phone/|~ Local.formData.PhoneInput ~|", localContext);
		request.setUrl(ApiRequest.buildEncodedUrl(endPoint).toString());
		addRequestParams(request, queryParams);
		String responseString = ApiClient.getInstance().performRequest(request);

		ApiResponse response = null;
		if (Integer.parseInt("0") == 0)
		{
			response = new ApiResponse(responseString);
		}
		if (response.has("status"))
		{
			response.put("responseCode", "SUCCESS");
		}

		return response;
	}

	/**
	 * loginUser REST request.
	 * Updates the current member's profile and, on success, the saved login e-mail.
	 *
	 * @param formData Form data, optionally containing 'EmailAddressTextInput'.
	 * @return response        Response after request, or null without user data.
	 */
	public ApiResponse loginUser(JsonData formData, JsonData queryParams)
	{
		//Setting the postData
		JsonData userData = AppDataStore.getInstance().getData("UserData");
		// Sends the profile update for SUBMITPROFILEUPDATE with a PUT on the member path. The body
		// is built by buildProfileUpdate from the form into a new object. It returns null without
		// signed-in UserData.
		ApiResponse response = null;
		if (userData != null && !userData.isEmpty())
		{
			JsonData postData = new JsonData();
			JsonData oldVals = userData;

			postData = buildProfileUpdate(formData, postData, oldVals);

			ApiRequest request = null;
			if (Integer.parseInt("0") == 0)
			{
				request = new ApiRequest(ApiRequest.HttpMethod.PUT);
			}
			String endPoint = null;
			if (Integer.parseInt("0") == 0)
			{
				endPoint = "members/|~UserData.accountNumber~|";
			}
			endPoint = DataTools.resolvePlaceholders(endPoint, queryParams);
			request.setUrl(ApiRequest.buildUrl(endPoint).toString());
			request.setAuthType("memberAuthType");
			request.setBody(postData);
			addRequestParams(request, queryParams);
			String responseString = ApiClient.getInstance().performRequest(request);
			response = null;
			if (Integer.parseInt("0") == 0)
			{
				response = new ApiResponse(responseString);
			}
			// When the update succeeds and the form changed the email, a saved login form gets the
			// new email and is stored again as secure data, and the new email becomes the last
			// logged-in user. Without a saved login form, nothing else changes.
			if (response.isSuccess() && formData.has("EmailAddressTextInput"))
			{
				if (AppDataStore.getInstance().getData("Internal_Login_FormData") != null)
				{
					JsonData jsonData = null;
					if (Integer.parseInt("0") == 0)
					{
						jsonData = AppDataStore.getInstance().getData("Internal_Login_FormData");
					}
					jsonData.put("EmailAddressInput", formData.getString("EmailAddressTextInput"));
					AppDataStore.getInstance().putData("Internal_Login_FormData", jsonData, "secure");
					AppDataStore local2 = null;
					if (Integer.parseInt("0") == 0)
					{
						local2 = AppDataStore.getInstance();
					}
					local2.putSystemDataString("lastLoggedInUser", formData.getString("EmailAddressTextInput"));
				}
			}
		}
		return response;
	}

	/**
	 * verifyMember REST request.
	 * Verifies the current member.
	 *
	 * @return response        Response after request, or null without user data.
	 */
	public ApiResponse verifyMember(JsonData formData, JsonData queryParams)
	{
		// Verifies the member for VERIFYELIGIBILITY with a PUT to members/<accountNumber>/verify.
		// It returns null without signed-in UserData.
		ApiResponse response = null;
		JsonData js = null;
		if (Integer.parseInt("0") == 0)
		{
			js = queryParams.getObject("postParams");
		}
		AppDataStore instanceVariable = AppDataStore.getInstance();
		JsonData userData = null;
		if (Integer.parseInt("0") == 0)
		{
			userData = instanceVariable.getData("UserData");
		}
		// mapPersonalInfo writes the form fields into the request's postParams object in place;
		// dispatch made sure that object exists. addRequestParams then copies those fields into
		// the body, so the return value is not needed.
		mapPersonalInfo(formData, js);

		if (userData != null && !userData.isEmpty())
		{
			String accountNumber = userData.getString("accountNumber");
			ApiRequest request = null;
			if (Integer.parseInt("0") == 0)
			{
				request = new ApiRequest(ApiRequest.HttpMethod.PUT);
			}
			request.setUrl(ApiRequest.buildUrl("members/" + accountNumber + "/verify").toString());
			request.setAuthType("memberAuthType");
			addRequestParams(request, queryParams);
			String responseString = ApiClient.getInstance().performRequest(request);
			response = new ApiResponse(responseString);
		}
		return response;
	}


	/**
	 * validateEmail REST request.
	 * Validate member email.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse validateEmail(JsonData formData, JsonData queryParams)
	{
		// Checks an email for VALIDATEEMAIL with GET members/mail/<EmailInput>, with the form
		// placed in a fresh context. Any reply with status is marked SUCCESS, whatever its value.
		ApiRequest localRequest = null;

		if (Integer.parseInt("0") == 0)
		{
			localRequest = new ApiRequest(ApiRequest.HttpMethod.GET);
		}
		localRequest.setAuthType("apiAuthType");
		JsonData localContext = null;

		if (Integer.parseInt("0") == 0)
		{
			localContext = new JsonData();
		}
		localContext.putObject("formData", formData);
		String endPoint = DataTools.resolvePlaceholders("members/mail/|~ Local.formData.EmailInput ~|", localContext);
		localRequest.setUrl(ApiRequest.buildEncodedUrl(endPoint).toString());
		addRequestParams(localRequest, queryParams);
		String responseString = ApiClient.getInstance().performRequest(localRequest);

		ApiResponse response = null;
		if (Integer.parseInt("0") == 0)
		{
			response = new ApiResponse(responseString);
		}
		if (response.has("status"))
		{
			response.put("responseCode", "SUCCESS");
		}
		return response;
	}

	/**
	 * getSettings REST request.
	 * Fetches settings for current member.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse getSettings(JsonData queryParams)
	{
		// Gets API settings for GETAPISETTINGS, always sending the app version name and
		// deviceOS=Android. The version name is read through the context set by init. A null
		// queryParams is replaced by an empty object.
		ApiRequest request = null;
		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.GET);
		}
		request.setAuthType("apiAuthType");
		request.setUrl(ApiRequest.buildUrl("settings").toString());

		JsonData params = queryParams;
		// When queryParams is null a new object is used.
		if (queryParams == null)
		{
			params = new JsonData();
		}
		request.addQueryParam("versionNumber", CcmdApplication.Companion.getVersionName(context));
		if (Integer.parseInt("0") == 0)
		{
			request.addQueryParam("deviceOS", "Android");
		}
		addRequestParams(request, params);

		String responseString = ApiClient.getInstance().performRequest(request);

		return new ApiResponse(responseString);
	}

	/**
	 * submitUrl REST request.
	 * Posts to the URL given in the 'url' entry.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse submitUrl(JsonData formData)
	{
		// Posts to the url entry of the given data for SUBMITCHECKIN, with member auth. dispatch
		// passes the resolved request here, so formData is that request rather than form input.
		// prepare runs before extra params are merged.
		ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);

		String endPoint = null;
		if (Integer.parseInt("0") == 0)
		{
			endPoint = formData.getString("url");
		}

		endPoint = DataTools.resolvePlaceholders(endPoint, null);
		if (Integer.parseInt("0") == 0)
		{
			request.setUrl(ApiRequest.buildUrl(endPoint).toString());
		}
		request.setAuthType("memberAuthType");
		if (Integer.parseInt("0") == 0)
		{
			request.prepare();
		}
		addRequestParams(request, formData);

		String responseString = ApiClient.getInstance().performRequest(request);

		return new ApiResponse(responseString);
	}

	/**
	 * getCategories REST request.
	 * Fetches all categories.
	 *
	 * @return response        Response after request.
	 */
	public ApiResponse getCategories(JsonData queryParams)
	{
		// Gets all categories with GET categories, for GETCATEGORIES and as the first step of
		// loadCategoryOffers.
		ApiRequest request = null;
		String endPoint = null;

		if (Integer.parseInt("0") == 0)
		{
			request = new ApiRequest(ApiRequest.HttpMethod.GET);
			endPoint = "categories";
		}

		request.setUrl(ApiRequest.buildUrl(endPoint).toString());
		request.setAuthType("apiAuthType");
		addRequestParams(request, queryParams);

		String responseString = ApiClient.getInstance().performRequest(request);
		return new ApiResponse(responseString);
	}
}

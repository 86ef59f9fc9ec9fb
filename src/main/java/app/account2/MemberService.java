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

/**
 * Singleton service for member, card-link and profile requests. Its static maps are shared by
 * every caller in the process.
 */
public class MemberService {
    private Context context;
    public static final Map memberCache = new HashMap<>();
    public static final Map accountCache = new HashMap<>();
    public static final Map addressFields = new HashMap<>();
    public static final Map cardLinkKeys = new HashMap<>();
    public static final Map errorMap = new HashMap<>();

    public static final Map cacheMap = new HashMap<>();
    public static final Map pendingRequests = new HashMap<>();

    /**
     * The holder class is loaded only on the first getInstance call, and the JVM's class
     * initialisation makes INSTANCE be created exactly once even across threads.
     */
    private abstract static class InstanceHolder {
        public static final MemberService INSTANCE = new MemberService();
    }
    /**
     * Returns null without any network call when UserData is missing or empty. Otherwise a
     * response is always built from the request's text.
     */
    private ApiResponse fetchTransactionHistory(JsonData params, String pageNumber, String pageSize) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        // The account placeholder stays in this template until DataTools.buildUrl resolves it
        // together with params.
        String endpoint = "members/|~ UserData.accountNumber ~|/txnhistory";
        String resolved = DataTools.buildUrl(endpoint, params);
        request.setUrl(ApiRequest.buildPath(resolved).toString());
        addPagingParams(pageNumber, pageSize, request);
        request.setAuthType("combinedAuthType");
        addRequestParams(request, params);
        String responseText = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(responseText);
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a blank page number or size leaves that
     * query parameter out.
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
     * Returns null with no request when UserData is missing or empty. With null params the PUT
     * still goes out, but the request carries no body.
     */
    private ApiResponse updateCardLink(JsonData params, JsonData settings) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setUrl(ApiRequest.buildPathSegment("cardlink").toString());
        request.setAuthType("apiAuthType");
        if (params != null) {
            JsonData payload = params.fromMap(cardLinkKeys);
            payload.put("accountNumber", userData.getString("accountNumber"));
            request.setParams(payload);
        }
        addRequestParams(request, settings);
        String responseText = ApiClient.getInstance().performRequest(request);
        ApiResponse response = new ApiResponse(responseText);
        // A linkResult of "linked" in any case marks the response SUCCESS, and any other value
        // adds an error. A response without linkResult is left as the server sent it.
        if (response.has("linkResult")) {
            if ("linked".equalsIgnoreCase(response.getString("linkResult"))) {
                response.put("responseCode", "SUCCESS");
            } else {
                response.put("error", "ERROR");
            }
        }
        // After a successful link, the cached card-range data is reset and its selected retailer
        // is cleared.
        if (response.isSuccessful()) {
            AppDataStore.getInstance().putData("MatchingLoyaltyCardRangeData", null, "no");
            VariableRegistry.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
        }
        return response;
    }

    /**
     * Copies only the keys of Internal_BranchReferringParamData that carry the "$exc_" prefix,
     * with the prefix removed. For example, "$exc_source" becomes "source". replace removes every
     * occurrence of the prefix, not only the leading one.
     */
    private void addReferringParams(ApiRequest request, String targetKey) {
        String refPrefix = "$exc_";
        AppDataStore store = AppDataStore.getInstance();
        JsonData refData = store.getData("Internal_BranchReferringParamData");
        JsonData dest = request.getParams();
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
            dest.put(key.replace(refPrefix, ""), value);
        }
        ArrayList refList = AppDataLoader.helper.parseList(refData);
        // targetKey is written only when the parsed list has entries, so an empty list never
        // overwrites or adds the key.
        if (refList.size() > 0) {
            dest.putArray(targetKey, refList);
        }
    }

    /**
     * With null input the target is returned as given, which may itself be null. Only fields
     * present in input are written, so existing target values survive otherwise.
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
        if (input.has("PhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("PhoneInput"));
            phone.put("type", "M");
            phone.put("category", "P");
            target.putObject("phoneNumber", phone);
        }
        // This check runs after PhoneInput, so when both keys are present this array replaces the
        // single phoneNumber object.
        if (input.has("PrimaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("PrimaryPhoneInput"));
            phone.put("category", "P");
            phone.put("type", "M");
            // Phone type is "M" unless PrimaryPhoneMobileTypeImage is present and non-blank, which
            // makes it "O".
            if (input.has("PrimaryPhoneMobileTypeImage") && !input.isBlank("PrimaryPhoneMobileTypeImage")) {
                phone.put("type", "O");
            }
            List phones = new ArrayList();
            phones.add(phone);
            target.putArray("phoneNumber", phones);
        }
        // An address is written only when zip, state, street1 and city are all present. street2 is
        // optional.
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
     * cardData must be non-null, because the payload is built from it before the UserData check.
     * Returns null when UserData is missing or empty.
     */
    private ApiResponse addCardLink(JsonData cardData, JsonData settings) {
        JsonData payload = cardData.fromMap(cardLinkKeys);
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }
        payload.put("accountNumber", userData.getString("accountNumber"));

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.buildPath("members/cardlink").toString());
        request.setAuthType("apiAuthType");
        request.setParams(payload);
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
     * Each later check overwrites the same profile key, so the order of the blocks decides which
     * input wins. Plain keys are checked after their "...Profile" versions and take priority over
     * them. UserIdInput beats EmailAddressTextInput.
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
        // PinInput is preferred. memberPinInputProfile is read only when PinInput is absent.
        if (input.has("PinInput")) {
            profile.put("memberPin", input.getString("PinInput"));
        } else if (input.has("memberPinInputProfile")) {
            profile.put("memberPin", input.getString("memberPinInputProfile"));
        }
        // "true" maps to "INACT" and "false" to "ACT", ignoring case. Any other value is sent
        // unchanged. The caller's input is modified in place.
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
        // Of the Mobile, Primary, Secondary and plain Phone inputs, the last one present replaces
        // phoneNumber. PhoneInput stores a single object rather than an array.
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
            if (input.has("PrimaryPhoneMobileTypeImage") && !input.isBlank("PrimaryPhoneMobileTypeImage")) {
                phone.put("type", "O");
            }
            List phones = new ArrayList();
            phones.add(phone);
            profile.putArray("phoneNumber", phones);
        }
        if (input.has("SecondaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.put("number", input.getString("SecondaryPhoneInput"));
            phone.put("category", "S");
            phone.put("type", "M");
            if (input.has("PrimaryPhoneMobileTypeImage") && !input.isBlank("PrimaryPhoneMobileTypeImage")) {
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
        // This address is added on every call, even when no address input is present. In that case
        // the list holds one entry carrying only type "P".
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
        if (input.has("ShippingZipcodeInput")) {
            JsonData shipAddr = new JsonData();
            if (input.has("ShippingZipcodeInput")) {
                shipAddr.put("zipCode", input.getString("ShippingZipcodeInput"));
            }
            addr.put("type", "S");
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
            ArrayList shipList = new ArrayList();
            addrList.add(shipAddr);
            profile.putArray("address", shipList);
        }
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
     * params must be non-null and should hold "url". The URL is resolved with no substitution
     * params, and caching is turned off so each call reaches the server.
     */
    private ApiResponse sendRequestFromUrl(JsonData params) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        String url = params.getString("url");
        String resolved = DataTools.buildUrl(url, null);
        request.setUrl(ApiRequest.buildPath(resolved).toString());
        request.setAuthType("apiAuthType");
        request.disableCache();
        addHeaders(request, params);
        addRequestParams(request, params);
        String responseText = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(responseText);
    }

    /**
     * Returns the one shared instance. The first call creates it.
     */
    public static MemberService getInstance() {
        return MemberService.InstanceHolder.INSTANCE;
    }
}

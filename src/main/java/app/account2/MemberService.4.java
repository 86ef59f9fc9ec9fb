package app.account2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.actiondata.ApiResponse;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.auth.ApiRequest;
import app.network.ApiClient;
import app.crypto.Logger;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each request method builds one ApiRequest and waits for the response string that performRequest
 * returns directly. Member endpoints return null instead of a response when no UserData is stored,
 * so callers must check for null.
 */
public class MemberService {
    private Context context;
    public static final Map pendingRequests = new HashMap();
    public static final Map accountCache = new HashMap();
    public static final Map addressFields = new HashMap();

    public ApiResponse fetchProjectContent() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String modificationDate = preferences.getString("projectModificationDate", "");
        // The stored value is split into date and time. The empty default splits into a single
        // empty part, so a first run sends no date or time and asks for the full content.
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
        request.addQueryParam("version", AppDataLoader.instance.getAppVersion());
        request.setTimeout(5000);

        String response = ApiClient.getInstance().performRequest(request);
        ApiResponse result = new ApiResponse(response);

        // Stored content is replaced only when the call succeeds and the server reports a change.
        // Otherwise the previous projectData and its date stay as they are.
        if (result.isSuccess() && result.getBoolean("dataChanged")) {
            JsonData projectContent = result.getJson("projectDetails").getJson("projectContent");
            JsonData components = result.getJson("projectDetails").getJson("components");
            // A missing components block is stored as an empty object, so componentData is written
            // on every update.
            if (components == null) {
                components = new JsonData();
            }
            String modifiedOn = result.getJson("projectDetails").getString("modified_on");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("projectData", projectContent.toString());
            editor.putString("componentData", components.toString());
            // The new modification date is saved with the content it belongs to. The next request
            // then asks only for changes after this snapshot.
            editor.putString("projectModificationDate", modifiedOn);
            // commit writes synchronously. All three keys are saved in one edit, so the stored
            // date never runs ahead of the stored content.
            editor.commit();
        }
        return result;
    }

    public ApiResponse loadCategoryOffers(JsonData params) {
        String pageNumber;
        if (params.has("PageNumber")) {
            pageNumber = params.getString("PageNumber");
        } else {
            pageNumber = "";
        }
        // Pages after the first reuse the category ids from the params and fetch only offers. The
        // category list is built only for page one or when no page is given. A non-numeric page
        // throws NumberFormatException here.
        if (!TextUtils.isEmpty(pageNumber) && Integer.parseInt(pageNumber) > 1) {
            return getOffersByCategory(params.getValueAtPath("actionsData.queryParams.categoryIds"), params);
        }

        JsonData actionsData = params.getJson("actionsData");
        ApiResponse response = getCategories(actionsData);
        List categories = response.getList("categories");

        String additionalCategoriesStr = DataTools.resolveValue("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");
        if (!TextUtils.isEmpty(additionalCategoriesStr)) {
            JsonData additionalContainer = new JsonData(additionalCategoriesStr);
            // Each container entry is a list of name/value pairs, and the pairs become the keys of
            // one new category. These categories are appended after the server's own list.
            for (Object item : additionalContainer.toList()) {
                List categoryArr = ((JsonData) item).toList();
                JsonData newCategory = new JsonData();
                for (Object subItem : categoryArr) {
                    JsonData subJson = (JsonData) subItem;
                    newCategory.putString(subJson.getString("name"), subJson.getString("value"));
                }
                categories.add(newCategory);
            }
        }

        for (Object item : categories) {
            JsonData category = (JsonData) item;
            String catId = category.getString("id");
            // A category with jsonURL takes its offers from that URL, parsed as raw JSON with no
            // auth type set. Other categories query by id with the caller's params.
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

        // The list is put back under the same key, so the returned response includes the added
        // categories and their OffersData.
        response.remove("categories");
        response.putList("categories", categories);
        return response;
    }

    public ApiResponse updateMemberAttributes(JsonData params) {
        AppDataStore ds = AppDataStore.getInstance();
        JsonData referringData = ds.getData("Internal_BranchReferringParamData");
        JsonData postParams = params.getJson("postParams");

        // With nothing to send, a success response is built locally and no request is made.
        if (referringData == null && (postParams == null || postParams.isEmpty())) {
            return new ApiResponse("{\"responseCode\":\"SUCCESS\"}");
        }

        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        String urlPath = DataTools.resolveTemplate("members/attributes", params);
        request.setUrl(ApiRequest.getApiBaseUrl(urlPath).toString());
        request.setAuthType("apiAuthType");
        addRequestParams(request, params);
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

        // Referring parameters are attached only when they are stored.
        if (referringData != null) {
            addReferringParams(request, "memberAttributes");
        }

        String response = ApiClient.getInstance().performRequest(request);
        ApiResponse result = new ApiResponse(response);

        // The stored referring data is cleared only after a successful post, so a failed post
        // leaves it in place for the next attempt.
        if (result.isSuccess() && referringData != null) {
            AppDataStore.getInstance().putData("Internal_BranchReferringParamData", null, "persist");
        }

        return result;
    }

    public ApiResponse fetchByTarget(JsonData params) {
        if (!params.has("target")) {
            // Without a target the result is an empty object with no responseCode.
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
        // Any non-empty body is marked SUCCESS, whatever its content. Only a null or empty body
        // counts as ERROR.
        if (response == null || TextUtils.isEmpty(response)) {
            result = new ApiResponse("{}");
            result.putString("responseCode", "ERROR");
        } else {
            result = new ApiResponse(response);
            result.putString("responseCode", "SUCCESS");
        }
        return result;
    }

    public ApiResponse validateSecurityQuestions(JsonData params) {
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.POST);
        request.setUrl(ApiRequest.getApiBaseUrl("members/security/questions/validate").toString());
        request.setAuthType("apiAuthType");
        JsonData postParams = params.getJson("postParams");
        request.setBody(postParams);
        addRequestParams(request, params);
        String response = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(response);
    }

    public ApiResponse fetchDefaultData(JsonData params) {
        return getNearbyLocations(null, params);
    }

    public ApiResponse fetchMemberAttributes(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlPath = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/attributes", params);
        request.setUrl(ApiRequest.getApiBaseUrl(urlPath).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);

        String response = ApiClient.getInstance().performRequest(request);
        Logger.e("PageFragment", "MemberAttributes = " + response);
        return new ApiResponse(response);
    }

    public ApiResponse fetchMemberBalances(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlPath = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/balances", params);
        request.setUrl(ApiRequest.getApiBaseUrl(urlPath).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(response);
    }

    public ApiResponse fetchBalanceDetails(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        String urlPath = DataTools.resolveTemplate("members/|~ UserData.accountNumber ~|/balance/details", params);
        request.setUrl(ApiRequest.getApiBaseUrl(urlPath).toString());
        request.setAuthType("memberAuthType");
        addRequestParams(request, params);
        String response = ApiClient.getInstance().performRequest(request);
        return new ApiResponse(response);
    }

    public ApiResponse fetchMemberDetails(JsonData params) {
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String accountNumber = userData.getString("accountNumber");
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.GET);
        // The account number is appended directly to the path, not resolved from a template as in
        // the other member calls.
        String urlPath = "members/" + accountNumber;
        request.setUrl(ApiRequest.getApiBaseUrl(urlPath).toString());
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

}

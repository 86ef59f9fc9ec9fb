package app.account2;

import android.os.Bundle;
import android.text.TextUtils;
import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.data.DataLoadHelperInterface;
import app.actiondata.ApiActionsLoader;
import app.actiondata.ApiResponse;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.OfferDataManipulator;
import app.auth.ApiRequest;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Routes named actions to their handlers. Single-retailer lookups made by loadRetailerDetails go
 * through the shared instance.
 */
public class MemberService {
    private static final String TAG = MemberService.class.getSimpleName();
    public static final Map pendingRequests = new HashMap<>();
    public static final Map callbackMap = new HashMap<>();
    public static final Map cacheMap = new HashMap<>();
    public static final Map accountCache = new HashMap<>();
    /**
     * This holds the keys orderFrCard uses to pick address fields out of the form. It is static,
     * so all instances share it.
     */
    public static final Map addressFields = new HashMap<>();
    private boolean initialized;

    public ApiResponse mapRetailerTerms(ApiResponse responseData) {
        List tempTerms = null;
        JsonData terms = AppDataStore.getInstance().getData("SettingsData");
        JsonData tempData = terms.getObject("paymentRetailers");
        // SettingsData is dereferenced without a null check, so it must be loaded before this
        // runs.
        if (responseData.has("terms")) {
            tempTerms = responseData.getList("terms");
        }
        // Each terms entry becomes a top-level key, named by its retailerId or by the
        // paymentRetailers mapping for that id. For example, with terms [{retailerId:"R1"}] and
        // the mapping {"R1":"alias"}, the entry is stored under "alias". An empty or missing list
        // leaves the response as it is, including any empty "terms".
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
     * Sends one GETRETAILERDETAILS request per retailer in turn, then caches the successful
     * responses under each retailerId. Nothing is cached for a null or empty list.
     */
    public void loadRetailerDetails(List retailers, DataLoadHelperInterface listener) throws JSONException {
        JsonData retailerActionData = new JsonData(String.valueOf(ApiActionsLoader.Companion.getAppContext().findCachedAction("GETRETAILERDETAILS")));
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
                // rData and actionsData are reused on every pass, and pathParams is replaced each
                // time. dispatch builds its request from actionData.toString(), so earlier
                // requests keep their own retailerId.
                actionsData.put("pathParams", pathParams);
                rData.put("actionsData", actionsData);
                rData.putString("actionName", "GETRETAILERDETAILS");
                ApiResponse response = MemberService.getInstance().dispatch(rData, listener);
                // Failed or null responses are left out. If every retailer fails, an empty object
                // is still cached.
                if (response != null && response.isSuccessful()) {
                    responseToCache.put(retailerId, response);
                }
            }

            AppDataStore.getInstance().putData(dataManagerKey, responseToCache, cacheType);
        }

    }

    /**
     * Orders a card for the signed-in account, shipped to the address fields taken from formData.
     */
    public ApiResponse orderFrCard(JsonData formData, JsonData config) {
        ApiResponse response = null;
        JsonData postParams = formData.extractKeys(addressFields);
        ApiRequest request = new ApiRequest(ApiRequest.HttpMethod.PUT);
        request.setBody(ApiRequest.of("cardfulfillment").toString());
        request.setAuthType("apiAuthType");
        this.addReferringParams(request, "partnerAttributes");
        // config may be null; it is replaced so that the put below works.
        if (config == null) {
            config = new JsonData();
        }

        JsonData credentials = AppDataStore.getInstance().getData("UserData");
        // With no UserData nothing is sent and null is returned.
        if (credentials != null && !credentials.isEmpty()) {
            String accountNumber = credentials.getString("accountNumber");
            // These fixed values are set after the form fields are extracted, so they override any
            // form field with the same key.
            postParams.putString("programId", "NA");
            postParams.putString("accountNumber", accountNumber);
            postParams.putString("cardQuantity", "1");
            postParams.putString("addressType", "Shipping");
            // The same postParams go into config so that applyActionConfig sees them.
            config.put("postParams", postParams);
            request.setPostParams(postParams);
            this.applyActionConfig(request, config);
            String data = ApiClient.getInstance().performRequest(request);
            response = new ApiResponse(data);
            // Success is recognised only by this status text, compared ignoring case. On success
            // the response gets responseCode SUCCESS and a timestamp; otherwise it is returned
            // unchanged.
            if (response.has("Card Order Status") && response.getString("Card Order Status").equalsIgnoreCase("Successful order")) {
                response.putString("responseCode", "SUCCESS");
                response.putString("FRCardOrderedTimeStamp", AppDataStore.getInstance().getSystemData().getString("now"));
            }
        }

        return response;
    }

    public ApiResponse dispatch(JsonData actionData, DataLoadHelperInterface dlhi) throws JSONException {
        String pageNumber = "";
        String pageSize = "";
        String actionName = actionData.has("actionName") ? actionData.getString("actionName") : "";
        // A missing or empty actionName gives an empty response, and no request is sent.
        if (TextUtils.isEmpty(actionName)) {
            return new ApiResponse("");
        } else {
            // When PageNumber is present, PageSize is read along with it and must also be present.
            if (actionData.has("PageNumber")) {
                pageNumber = actionData.getString("PageNumber");
                pageSize = actionData.getString("PageSize");
            }

            // The handling blocks are taken from the unresolved actionData and put back after
            // resolution, so any placeholders inside them stay unresolved for later use, while the
            // rest of the request is resolved now.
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

            // These three objects are created when absent so the cases below can add entries
            // without null checks.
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
            // Some handlers receive the raw actionData (for example GETLOCATIONS, GETFROFFERS,
            // GETCATALOG and REDEEMPOINTS); most receive the resolved request. Swapping one for
            // the other changes whether placeholders are already resolved.
            switch(actionName) {
                case "LINKPAYMENTCARD":
                    response = this.linkPaymentCard(request);
                    break;

                case "UNLINKPAYMENTCARD":
                    response = this.unlinkPaymentCard(request);
                    break;

                case "SUBMITPAYMENTCARD":
                    response = this.submitPaymentCard(actionData.getObject("secureFormData"), request);
                    break;
                case "GETLOCATIONS":
                    response = this.getLocations(actionData);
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
                    String offerId = DataTools.resolveWith("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|", null);
                    response = this.fetchByKey(offerId, actionData);
                    break;
                }
                case "GETLOCATIONSFORINPROGRESSOFFER": {
                    String offerId = DataTools.resolve("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|");
                    response = this.loadCard(offerId, actionData);
                    break;
                }
                case "GETLOCATIONOFFERS": {
                    String accountNumber = DataTools.resolve("|~ UserData.accountNumber ~|");
                    // An explicit siteId query parameter takes precedence over the selected
                    // location.
                    String siteId = queryParams.has("siteId") ? queryParams.getString("siteId") : DataTools.resolve("|~ LocationsData.locations[selected].id ~|");
                    response = this.getOffersByAccount(accountNumber, siteId, request, pageNumber, pageSize);
                    break;
                }
                case "GETEARNEDREWARDS":
                    response = this.getRewardsInProgress(request);
                    break;
                case "GETREWARDSINPROGRESS":
                    response = this.setRewardsInProgress(request);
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
                    response = this.unlinkCard(request);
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
                    // The defaults below fill only keys the caller left out; siteId defaults to an
                    // empty string.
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
                    JsonData frictionData = AppDataStore.getInstance().getData("Internal_FrictionData");
                    if (frictionData == null || frictionData.isEmpty()) {
                        // With no friction data this returns null without sending a request, and
                        // it skips prefixErrorCodes, so callers must handle a null response.
                        return null;
                    }

                    JsonData activateOfferData = frictionData.getObject("activateOfferActionData");
                    activateOfferData = activateOfferData.getObject("pathParams");
                    String offerId = activateOfferData.getString("offerId");
                    // The site id is built by rewriting the offer id text, and every ".id" is
                    // replaced. For example, "Offers.selected.id" becomes
                    // "Offers.selected.location.id".
                    String siteId = offerId.replace(".id", ".location.id");
                    pathParams.putString("offerId", offerId);
                    queryParams.putString("siteId", siteId);
                    queryParams.putString("accountNumber", AppDataStore.getInstance().getString("UserData.accountNumber"));
                    response = this.getOfferDetails(request);
                    // Friction requirements are applied here, before the generic
                    // manipulateServiceResponse step below runs on the same response.
                    OfferDataManipulator.manipulateFrictionRequirements(response);
                    break;
                }
                case "SUBMITPROFILEUPDATE":
                    response = this.submitProfileUpdate(actionData.getObject("formData"), request);
                    break;
                case "GETCATEGORIES":
                    response = this.getCategories(request);
                    break;
                case "GETRETAILERCARDS":
                    response = this.getRetailerCards(request);
                    break;
                case "GETLOYALTYCARDS":
                    response = this.getLoyaltyCards(request);
                    break;
                case "GETUSERPREFERENCES":
                    response = this.getPreferences(request);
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
                    // The resolved request is passed as the config, so orderFrCard stores its
                    // postParams back into it.
                    response = this.orderFrCard(actionData.getObject("formData"), request);
                    break;
                case "GETPAYMENTTERMS":
                    response = this.getPaymentTerms(request);
                    break;
                case "GETRETAILERS":
                    response = this.findRetailers(request, dlhi);
                    break;
                case "GETRETAILERDETAILS":
                    response = this.getRetailerDetails(request);
                    break;
                case "GETPERSONALPRICE":
                    response = this.getMemberPersonalPrices(request);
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
                    // This needs SecurityQuestionsData loaded with a numeric first id, or parseInt
                    // throws. Only the first question is answered, and formData must not be null.
                    rowReq.putInt("questionId", Integer.parseInt(AppDataStore.getInstance().getString("SecurityQuestionsData.questions[0].id")));
                    rowReq.putString("answer", formData.getString("SecurityAnswerInput"));
                    List questionsAndAnswers = new ArrayList<>();
                    questionsAndAnswers.add(rowReq);
                    postParams.putList("questionsAndAnswers", questionsAndAnswers);
                    response = this.validateSecurityQuestions(request);
                    break;
                }
                case "OFFEROPTIN":
                    // This defaults to OPTIN unless the caller set a status.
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
                    response = this.postUrlRequest(request);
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
                    response = this.updateRetailerRules(request);
                    break;
                case "GETRETAILERRULES":
                    response = this.getUrl(request);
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
                    // Exact "GETFROFFERS" is matched above and passes actionData. Only other names
                    // that contain it reach this branch, and they pass the resolved request.
                    if (actionName.contains("GETFROFFERS")) {
                        response = this.loadCategoryOffers(request);
                    } else {
                        response = this.executeRequest(request, dlhi);
                    }
            }

            // Successful responses are reshaped and wrapped in a new ApiResponse. Failures,
            // including a null response, go to prefixErrorCodes with the action name.
            if (response != null && response.isSuccessful()) {
                JsonData data = OfferDataManipulator.manipulateServiceResponse(actionName, response, dlhi);
                return new ApiResponse(data.toString());
            } else {
                return this.prefixErrorCodes(response, actionName);
            }
        }
    }

    /**
     * INSTANCE is created when InstanceHolder is first used, and class initialisation makes that
     * happen once.
     */
    private static abstract class InstanceHolder {
        public static final MemberService INSTANCE = new MemberService();
    }
}

package com.quaridor.ccmd.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppConfig;
import app.actiondata.JsonData;
import cards.CardStore;
import com.quaridor.ccmd.data.tools.DataTools;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.exception.InvalidActionException;
import app.account2.EventRouter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import app.modules.JsonMapper;
import com.quaridor.ccmd.ui.PageHost;

/**
 * Runs named UI actions for a CcmdActivity. Each handler writes a "status" of "success" or
 * "failed" into the JsonData it is given and returns that object. Some handlers also call finish()
 * with the same word. Several handlers start API loads through ApiActionsLoader under the action's
 * upper-case name.
 */
public class CcmdActionHandler {
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private CcmdActivity activity;
    private HashMap cache;
    /**
     * Maps an action name to Boolean true once its one-shot load has started. The shown code only
     * ever stores true and never removes a key, so a guarded load starts at most once per handler
     * instance.
     */
    private Map requestFlags = new HashMap<>();

    private String currentAction = "";
    private String statusMessage;
    private UiComponent context;

    private String actionName;
    private JsonData actionData;
    private JsonData requestData = new JsonData();
    private JsonData formData;
    private View view;

    private int index = -1;
    /**
     * dispatchAction inserts a GOTO at index 0 of this stack. The stack's other entries are
     * handled by code outside this excerpt.
     */
    private Stack actionStack = new Stack<>();

    /**
     * Starts the SMS load only when the form validates and formData is present; otherwise it
     * finishes with "failed". This handler is not guarded by requestFlags, so each call that
     * passes validation starts a new load.
     */
    private JsonData sendSecurityCodeSms(JsonData data, JsonData result) {

        boolean validate = this.validateForm(this.view);

        if (validate && this.formData != null) {
            // formData goes into the shared requestData field, which getApiSettings and
            // getCategories also send.
            this.requestData.put("formData", this.formData);

            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GENERATESECURITYCODESMS", this.requestData);

            result.putString("status", "success");
        } else {
            finish("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * Only a target whose scheme matches the configured "ccmdScheme" is dispatched, compared
     * ignoring case. Any other scheme is skipped, and the action still reports "success".
     */
    private JsonData handleDeepLink(JsonData data, JsonData result) {
        String target = actionData.getString("target");
        target = DataTools.normalize(target, null);

        Uri targetUri = Uri.parse(target);
        String scheme = targetUri.getScheme();
        // A target with no scheme, such as a bare path like "offers/12", throws
        // NullPointerException here before any status is written.
        Objects.requireNonNull(scheme);

        if (scheme.equalsIgnoreCase(AppConfig.getConfigValue("ccmdScheme"))) {
            if (targetUri.getScheme() != null) {
                EventRouter.getInstance().dispatch(this.activity, "", targetUri, null);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapper.toJson(this.actionData)));
            }
        }

        result.putString("status", "success");
        return result;
    }

    /**
     * Eligibility is requested at most once per handler. When the flag is already set, result is
     * returned without any "status" entry.
     */
    private JsonData verifyEligibility(JsonData data, JsonData result) {

        Map requestFlags = this.requestFlags;
        String name = "VERIFYELIGIBILITY";

        // The cast assumes every stored value is a Boolean, which holds for the values this class
        // writes.
        if (requestFlags.containsKey(name) && ((Boolean)requestFlags.get(name)).booleanValue()) {
            return result;
        } else {
            boolean validate = this.validateForm(this.view);

            if (validate && this.formData != null) {
                this.requestData.put("formData", this.formData);

                ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "VERIFYELIGIBILITY", this.requestData);

                result.putString("status", "success");
            } else {
                result.putString("status", "failed");
            }

            // The flag is set whether validation passed or failed. After one failed attempt, every
            // later call takes the early return above and starts no load.
            this.requestFlags.put("VERIFYELIGIBILITY", true);
            return result;
        }
    }

    /**
     * One-shot load of API settings that sends the shared requestData. Both the first call and
     * every repeat report "success".
     */
    private JsonData getApiSettings(JsonData data, JsonData result) {

        Map requestFlags = this.requestFlags;
        String name = "GETAPISETTINGS";

        if (requestFlags.containsKey(name) && ((Boolean)requestFlags.get(name)).booleanValue()) {
            result.putString("status", "success");
            return result;
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETAPISETTINGS", this.requestData);
            this.requestFlags.put("GETAPISETTINGS", true);
            result.putString("status", "success");
            return result;
        }
    }

    /**
     * Reports the result of AppActions.checkSession() through finish() first and then through the
     * returned status.
     */
    private JsonData handleSessionCheck(JsonData data, JsonData result) {
        boolean b = AppActions.getInstance().checkSession();

        if (b) {
            finish("success");
            result.putString("status", "success");
        } else {
            finish("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    /**
     * The single argument serves as both input and output; dispatchAction passes its result object
     * here. The request sent is a fresh object holding only actionData under "actionsData", so it
     * never includes formData. The local requestData shadows the field.
     */
    private JsonData getCatalog(JsonData data) {
        JsonData requestData;
        String name = "GETCATALOG";

        if (this.requestFlags.containsKey(name) && ((Boolean)this.requestFlags.get(name)).booleanValue()) {
            data.putString("status", "success");
            return data;
        }

        requestData = new JsonData();
        if (this.actionData != null) {
            requestData.put("actionsData", this.actionData);
        }

        ApiActionsLoader.Companion.getInstance().startLoad(this.activity, name, requestData);
        this.requestFlags.put(name, true);
        data.putString("status", "success");
        return data;
    }

    /**
     * Fails in two cases: when "target" is missing or empty, and when normalizing it yields an
     * empty route. Otherwise the outcome of AppActions.navigateTo decides the status.
     */
    private JsonData verifyTarget(JsonData data, JsonData result){
        String target = this.actionData.optString("target");

        if (TextUtils.isEmpty(target)) {
            finish("failed");
            result.putString("status", "failed");
            return result;
        } else {
            String targetRoute = DataTools.normalize(target, null);

            if (TextUtils.isEmpty(targetRoute)) {
                finish("failed");
                result.putString("status", "failed");
                return result;
            } else {

                boolean forwardRoute = AppActions.getInstance().navigateTo(targetRoute);

                if (forwardRoute) {
                    finish("success");
                    result.putString("status", "success");
                } else {
                    finish("failed");
                    result.putString("status", "failed");
                }
                return result;
            }
        }
    }

    /**
     * Maps actionName to one of the handlers below. The action runs only when data is null, lacks
     * "isFirstTimePageLoad", or has it set to true. When the flag is false, the result is "failed"
     * without calling finish().
     */
    private JsonData dispatchAction(JsonData data, JsonData result) {

        if ((data == null || !data.hasKey("isFirstTimePageLoad") || data.getBoolean("isFirstTimePageLoad"))) {

            // Queue a GOTO to the action's target before handling the action itself
            if (this.actionData.hasKey("target") && !this.hasSpecialCharacters(this.actionData.getString("target"))) {
                JsonData item = new JsonData();
                item.putString("cmd", "GOTO");
                item.putString("target", this.actionData.getString("target"));

                if (this.actionData.hasKey("sourceEffect")) {
                    item.putString("sourceEffect", this.actionData.getString("sourceEffect"));
                }

                if (this.actionData.hasKey("targetEffect")) {
                    item.putString("targetEffect", this.actionData.getString("targetEffect"));
                }

                // java.util.Stack pops from the end, so inserting at index 0 puts the GOTO at the
                // bottom. It is popped after every entry already on the stack.
                int index = 0;
                this.actionStack.add(index, item);
            }

            // toUpperCase() uses the default locale, so whether a mixed-case name matches a case
            // label depends on the device locale. A null actionName throws NullPointerException
            // here.
            String actionName = this.actionName.toUpperCase();
            int action;
            // The numbers only link this switch to the next one; they carry no other meaning. A
            // new action needs a case in both switches with the same number. Names not listed here
            // get -1 and fall to the ActionRouter branch.
            switch (actionName) {
                case "SUBMITLOGIN": {
                    action = 31;
                    break;
                }
                case "SELECTBINDINGINDEX": {
                    action = 40;
                    break;
                }
                case "VALIDATEEMAIL": {
                    action = 52;
                    break;
                }
                case "VALIDATEPHONE": {
                    action = 53;
                    break;
                }
                case "GETLOCATIONSFORINPROGRESSOFFER": {
                    action = 8;
                    break;
                }
                case "SUBMITPASSWORDCHANGE": {
                    action = 28;
                    break;
                }
                case "OPENNOTIFICATIONSETTINGS": {
                    action = 57;
                    break;
                }
                case "GETLOCATIONSFOREARNEDOFFER": {
                    action = 7;
                    break;
                }
                case "SUBMITMEMBERIDSTATUS": {
                    action = 42;
                    break;
                }
                case "GENERATESECURITYCODESMS": {
                    action = 30;
                    break;
                }
                case "UNLINKPAYMENTCARD": {
                    action = 1;
                    break;
                }
                case "GETLOYALTYCARDS": {
                    action = 24;
                    break;
                }
                case "GETFROFFERS": {
                    action = 56;
                    break;
                }
                case "GETOFFERDETAILS": {
                    action = 19;
                    break;
                }
                case "GETRETAILERS": {
                    action = 47;
                    break;
                }
                case "VALIDATESECURITYANSWERS": {
                    action = 55;
                    break;
                }
                case "GETPERSONALPRICE": {
                    action = 49;
                    break;
                }
                case "LINKRETAILERCARDFORFR": {
                    action = 16;
                    break;
                }
                case "SUBMITREWARDCODEACTIVATION": {
                    action = 44;
                    break;
                }
                case "GETLOCATIONS": {
                    action = 3;
                    break;
                }
                case "GETMEMBERBALANCE": {
                    action = 35;
                    break;
                }
                case "GETMEMBERPROFILE": {
                    action = 18;
                    break;
                }
                case "GENERATEACHCARD": {
                    action = 60;
                    break;
                }
                case "VALIDATEREWARDCODE": {
                    action = 50;
                    break;
                }
                case "SUBMITPAYMENTCARD": {
                    action = 2;
                    break;
                }
                case "GETTRANSACTIONDETAIL": {
                    action = 41;
                    break;
                }
                case "GETTRANSACTIONSHISTORY": {
                    action = 6;
                    break;
                }
                case "GETRETAILERDETAILS": {
                    action = 48;
                    break;
                }
                case "OPTPAYMENTCARD": {
                    action = 63;
                    break;
                }
                case "REDEEMPOINTS": {
                    action = 39;
                    break;
                }
                case "GETMOREDATA": {
                    action = 66;
                    break;
                }
                case "GETMEMBERATTRIBUTES": {
                    action = 33;
                    break;
                }
                case "GENERATESECURITYCODEEMAIL": {
                    action = 29;
                    break;
                }
                case "UPDATEOFFERREQUIREMENTSTATUS": {
                    action = 20;
                    break;
                }
                case "ORDERFRCARD": {
                    action = 45;
                    break;
                }
                case "DELETEACCOUNT": {
                    action = 67;
                    break;
                }
                case "SUBMITPROFILEUPDATE": {
                    action = 21;
                    break;
                }
                case "TOGGLEMEMBERIDSTATUS": {
                    action = 43;
                    break;
                }
                case "GETUSERPREFERENCES": {
                    action = 25;
                    break;
                }
                case "SUBMITSIGNUP": {
                    action = 32;
                    break;
                }
                case "UPDATEMEMBERATTRIBUTES": {
                    action = 34;
                    break;
                }
                case "UPDATERETAILERRULES": {
                    action = 64;
                    break;
                }
                case "GETOFFERSBYRETAILER": {
                    action = 13;
                    break;
                }
                case "GETCATALOG": {
                    action = 37;
                    break;
                }
                case "SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION": {
                    action = 27;
                    break;
                }
                case "REPORTPERMISSIONS": {
                    action = 5;
                    break;
                }
                case "GETJSONFROMURL": {
                    action = 59;
                    break;
                }
                case "LINKPAYMENTCARD": {
                    action = 0;
                    break;
                }
                case "GETCATALOGREWARDS": {
                    action = 38;
                    break;
                }
                case "GETOFFERSBYCATEGORY": {
                    action = 12;
                    break;
                }
                case "GETRETAILERCARDS": {
                    action = 23;
                    break;
                }
                case "GETRETAILERRULES": {
                    action = 65;
                    break;
                }
                case "GETREWARDSINPROGRESS": {
                    action = 11;
                    break;
                }
                case "GETMEMBERBALANCEDETAILS": {
                    action = 36;
                    break;
                }
                case "GETEARNEDREWARDS": {
                    action = 10;
                    break;
                }
                case "GETSECURITYQUESTIONS": {
                    action = 54;
                    break;
                }
                case "VERIFYELIGIBILITY": {
                    action = 58;
                    break;
                }
                case "SETUSERPREFERENCES": {
                    action = 26;
                    break;
                }
                case "GETLOCATIONOFFERS": {
                    action = 9;
                    break;
                }
                case "LOCATIONCLICK": {
                    action = 4;
                    break;
                }
                case "UNLINKRETAILERCARD": {
                    action = 15;
                    break;
                }
                case "SUBMITSWEEPSTAKE": {
                    action = 61;
                    break;
                }
                case "GETAPISETTINGS": {
                    action = 51;
                    break;
                }
                case "UNLINKRETAILERCARDFORFR": {
                    action = 17;
                    break;
                }
                case "SUBMITCHECKIN": {
                    action = 62;
                    break;
                }
                case "LINKRETAILERCARD": {
                    action = 14;
                    break;
                }
                case "GETPAYMENTTERMS": {
                    action = 46;
                    break;
                }
                case "GETCATEGORIES": {
                    action = 22;
                    break;
                }
                default: {
                    action = -1;
                    break;
                }
            }

            // Some names map to methods with different names: LINKPAYMENTCARD (0) calls
            // requestTxnToken, and SELECTBINDINGINDEX (40) calls applyTypedValue.
            // SUBMITMEMBERIDSTATUS (42) and TOGGLEMEMBERIDSTATUS (43) share submitMemberIdStatus.
            switch (action) {
                case 0: {
                    return this.requestTxnToken(data, result);
                }
                case 1: {
                    return this.unlinkPaymentCard(data, result);
                }
                case 2: {
                    return this.submitPaymentCard(data, result);
                }
                case 3: {
                    return this.fetchLocations(data, result);
                }
                case 4: {
                    return this.locationClick(result);
                }
                case 5: {
                    return this.reportPermissions(result);
                }
                case 6: {
                    return this.fetchTransactionHistory(data, result);
                }
                case 7: {
                    return this.fetchEarnedOfferLocations(data, result);
                }
                case 8: {
                    return this.fetchInProgressLocations(data, result);
                }
                case 9: {
                    return this.fetchLocationOffers(data, result);
                }
                case 10: {
                    return this.fetchEarnedRewards(data, result);
                }
                case 11: {
                    return this.getRewardsInProgress(data, result);
                }
                case 12: {
                    return this.fetchOffersByCategory(data, result);
                }
                case 13: {
                    return this.fetchOffersByRetailer(data, result);
                }
                case 14: {
                    return this.linkRetailerCard(data, result);
                }
                case 15: {
                    return this.unlinkRetailerCard(data, result);
                }
                case 16: {
                    return this.linkRetailerCardForFr(data, result);
                }
                case 17: {
                    return this.unlinkRetailerCardForFr(data, result);
                }
                case 18: {
                    return this.fetchMemberProfile(data, result);
                }
                case 19: {
                    return this.fetchOfferDetails(data, result);
                }
                case 20: {
                    return this.updateOfferRequirementStatus(data, result);
                }
                case 21: {
                    return this.submitProfileUpdate(data, result);
                }
                case 22: {
                    return this.getCategories(data, result);
                }
                case 23: {
                    return this.getRetailerCards(data, result);
                }
                case 24: {
                    return this.fetchLoyaltyCards(data, result);
                }
                case 25: {
                    return this.fetchUserPreferences(data, result);
                }
                case 26: {
                    return this.updateUserPreference(data, result);
                }
                case 27: {
                    return this.saveUserPreferences(data, result);
                }
                case 28: {
                    return this.submitPasswordChange(data, result);
                }
                case 29: {
                    return this.generateSecurityCodeEmail(data, result);
                }
                case 30: {
                    return this.sendSecurityCodeSms(data, result);
                }
                case 31: {
                    return this.submitLogin(data, result);
                }
                case 32: {
                    return this.submitSignup(data, result);
                }
                case 33: {
                    return this.fetchMemberAttributes(data, result);
                }
                case 34: {
                    return this.updateMemberAttributes(data, result);
                }
                case 35: {
                    return this.fetchMemberBalance(data, result);
                }
                case 36: {
                    return this.fetchMemberBalanceDetails(data, result);
                }
                case 37: {
                    // Cases 4, 5, 37, 38, 39, 40, 61 and 62 pass only result. Their handlers do
                    // not see data.
                    return this.getCatalog(result);
                }
                case 38: {
                    return this.getCatalogRewards(result);
                }
                case 39: {
                    return this.redeemPoints(result);
                }
                case 40: {
                    return this.applyTypedValue(result);
                }
                case 41: {
                    return this.fetchTransactionDetail(data, result);
                }
                case 42:
                case 43: {
                    return this.submitMemberIdStatus(data, result);
                }
                case 44: {
                    return this.applyRewardCode(data, result);
                }
                case 45: {
                    return this.orderCard(data, result);
                }
                case 46: {
                    return this.fetchPaymentTerms(data, result);
                }
                case 47: {
                    return this.getRetailers(data, result);
                }
                case 48: {
                    return this.getRetailerDetails(data, result);
                }
                case 49: {
                    return this.getPersonalPrice(data, result);
                }
                case 50: {
                    return this.validateRewardCode(data, result);
                }
                case 51: {
                    return this.getApiSettings(data, result);
                }
                case 52: {
                    return this.validateEmail(data, result);
                }
                case 53: {
                    return this.validatePhone(data, result);
                }
                case 54: {
                    return this.getSecurityQuestions(data, result);
                }
                case 55: {
                    return this.validateSecurityAnswers(data, result);
                }
                case 56: {
                    return this.fetchOffers(data, result);
                }
                case 57: {
                    return this.openNotificationSettings(data, result);
                }
                case 58: {
                    return this.verifyEligibility(data, result);
                }
                case 59: {
                    return this.fetchJsonFromUrl(data, result);
                }
                case 60: {
                    return this.generateAchCard(data, result);
                }
                case 61: {
                    return this.submitSweepstake(result);
                }
                case 62: {
                    return this.submitCheckIn(result);
                }
                case 63: {
                    return this.optPaymentCard(data, result);
                }
                case 64: {
                    return this.updateRetailerRules(data, result);
                }
                case 65: {
                    return this.getRetailerRules(data, result);
                }
                case 66: {
                    return this.fetchMoreData(data, result);
                }
                case 67: {
                    return this.deleteAccount(data, result);
                }
                default: {

                    // Names that match no case here are handed to ActionRouter. Only when the
                    // router reports the action as handled does this method build and return
                    // requestData instead of result.
                    ActionRouter actionRouter = ActionRouter.INSTANCE;
                    JsonData output = actionRouter.route(this, result);
                    boolean isActionHandled = output.isHandled();

                    if (isActionHandled) {
                        boolean validate = this.validateForm(this.view);

                        if (validate && this.formData != null) {
                            // formData is stored before CardStore.create receives this handler.
                            // The object that call returns then replaces requestData.
                            this.requestData.put("formData", this.formData);
                            this.requestData = CardStore.create(this);
                        }

                        // While the status is "running", the object from PageHost.create replaces
                        // the one CardStore produced.
                        if (this.getStatus().equalsIgnoreCase("running")) {
                            this.requestData = PageHost.create(this);
                        }

                        // The caller gets requestData, not the result object it passed in.
                        return this.requestData;
                    } else {
                        return output;
                    }
                }
            }
        } else {
            result.putString("status", "failed");
            return result;
        }
    }

    /**
     * Same one-shot pattern as getCatalog, with its own "GETCATALOGREWARDS" flag. The two loads
     * are tracked independently.
     */
    private JsonData getCatalogRewards(JsonData data) {
        JsonData requestData;
        String name = "GETCATALOGREWARDS";

        if (this.requestFlags.containsKey(name) && ((Boolean)this.requestFlags.get(name)).booleanValue()) {
            data.putString("status", "success");
            return data;
        }

        requestData = new JsonData();
        if (this.actionData != null) {
            requestData.put("actionsData", this.actionData);
        }

        ApiActionsLoader.Companion.getInstance().startLoad(this.activity, name, requestData);
        this.requestFlags.put(name, true);
        data.putString("status", "success");
        return data;
    }

    /**
     * Reports the outcome of AppActions.openNotificationSettings() through finish() and through
     * the returned status.
     */
    private JsonData openNotificationSettings(JsonData data, JsonData result) {
        boolean b = AppActions.getInstance().openNotificationSettings();

        if (b) {
            finish("success");
            result.putString("status", "success");
        } else {
            finish("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    /**
     * One-shot categories load that sends the shared requestData. That object can still hold
     * formData added by an earlier validated action.
     */
    private JsonData getCategories(JsonData data, JsonData result) {
        String name = "GETCATEGORIES";

        // Unboxing the cast value is safe only because every value stored in requestFlags is a
        // non-null Boolean.
        if (requestFlags.containsKey(name) && (Boolean) requestFlags.get(name)) {
            result.putString("status", "success");
            return result;
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(activity, name, requestData);
            requestFlags.put(name, true);
            result.putString("status", "success");
            return result;
        }
    }

    /**
     * Completes the action with "success" unconditionally, calling finish() before writing the
     * status.
     */
    private JsonData reportSuccess(JsonData data, JsonData result) {
        finish("success");
        result.putString("status", "success");
        return result;
    }
}

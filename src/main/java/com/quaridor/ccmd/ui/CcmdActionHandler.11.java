package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import app.actiondata.ActionFacade;
import app.actiondata.ApiActionsLoader;
import app.actiondata.DataList;
import app.actiondata.JsonData;
import app.actiondata.AppDataStore;
import app.action.ActionDispatcher;
import app.action.ActionParams;
import app.action.ActionRegistry;
import app.modules.JsonMapper;
import app.crypto.ConfigManager;
import app.rewards.RewardsConfig;
import app.support.SnapInSupport;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.data.tools.FormulaEvaluator;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.event.EventTask;
import com.melvero.common.exception.InvalidActionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Runs one UI command: init resolves the command and its data, execute dispatches it, and
 * setStatus works through queued nested actions and then reports completion to the parent and the
 * action registry.
 */
public class CcmdActionHandler {

    private static final String TAG = CcmdActivity.class.getSimpleName();

    private CcmdActionHandler parent;
    private String sourceEffect;
    private String scope;
    // set when the command is taken over from the parent handler
    private boolean inheritsParentCommand;
    private CcmdActivity activity;

    private UiComponent context;
    private UiComponent childPage;
    private View view;
    private String statusMessage = "";
    private String viewId = "";

    private JsonData actionData;
    private String actionName;
    private String targetEffect;
    private String status;
    private JsonData formData;
    private JsonData pendingData;
    private FormulaEvaluator expression;
    private Map requestFlags = new HashMap();
    private JsonData requestData = new JsonData();

    private int index = -1;
    private Stack actionStack = new Stack();

    public String getCommand() {
        return actionName;
    }

    public JsonData getActionData() {
        return actionData;
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    public int getActionId() {
        return index;
    }

    public String getStatus() {
        return status;
    }

    public CcmdActionHandler getParent() {
        return parent;
    }

    public UiComponent getCurrentPage() {
        return context;
    }

    /**
     * Resolves the page this command acts on from the "target" id. The result is cached in
     * childPage. A null result is not cached, so a later call tries again.
     */
    public UiComponent resolveTargetPage() {

        if (childPage == null) {

            // A target containing special characters is never resolved and yields null.
            if (!hasSpecialCharacters(viewId)) {
                if (!TextUtils.isEmpty(viewId)) {
                    if (context != null) {
                        if (context.getName().equalsIgnoreCase(viewId)) {
                            childPage = context;
                        }
                    }
                } else {
                    // With no target, the command acts on the current page.
                    childPage = context;
                }

                // look the target up inside the context
                if (!TextUtils.isEmpty(viewId) && childPage == null && context != null) {
                    childPage = context.findItemPage(viewId, null);
                }
            }
        }

        return childPage;
    }

    public View getView() {
        return view;
    }

    public JsonData getResultData() {
        return requestData;
    }

    /**
     * Command names match case-insensitively. An empty command returns "failed" without running
     * anything.
     */
    public JsonData execute(JsonData request, JsonData response) {
        if (TextUtils.isEmpty(actionName)) {
            response.putString("status", "failed");
            return response;
        }
        switch (actionName.toUpperCase()) {

            case "RELOADCONTENT":
                response = this.loadRepoContent(request, response);
                break;
            case "SET":
                response = this.applyProperty(request, response);
                break;
            case "SWITCH":
                response = this.runConditionalActions(request, response);
                break;
            case "SYNC":
                response = this.queueSyncActions(request, response);
                break;
            case "TIMER":
                response = this.scheduleRepeatingAction(request, response);
                break;
            case "GOTO":
                response = this.navigateToTarget(request, response);
                break;
            case "LOG":
                response = this.logCommand(request, response);
                break;
            case "TOAST":
                response = this.showToast(request, response);
                break;
            case "OPENSETUPPAGE":
                response = this.openSetupPage(request, response);
                break;
            case "SELECTTAB":
                response = this.selectTab(request, response);
                break;
            case "OPENDEEPLINK":
                response = this.handleDeepLink(request, response);
                break;
            case "OPENURL":
                response = this.openUrl(request, response);
                break;
            case "BACK":
                response = this.goBack(request, response);
                break;
            case "SHOWCUSTOMPOPUP":
                response = this.showCustomPopup(request, response);
                break;
            case "SHOWSYSTEMPOPUP":
                response = this.showSystemPopup(request, response);
                break;
            case "CLOSECUSTOMPOPUP":
                response = this.closeCustomPopup(request, response);
                break;
            case "CLEARPAGESTACK":
                response = this.clearPageStack(request, response);
                break;
            case "OPENAPPINSTORE":
                response = this.openAppInStore(request, response);
                break;
            case "SENDSUPPORTEMAIL":
                response = this.sendSupportEmail(request, response);
                break;
            case "OPENDIRECTIONS":
                response = this.openDirections(request, response);
                break;
            case "SHARE":
                response = this.share(request, response);
                break;
            case "OPENAPPREVIEW":
                response = this.openAppReview(request, response);
                break;
            case "OPENOSSETTINGS":
                response = this.openOsSettings(request, response);
                break;
            case "OPENDEVICELOCATIONSETTINGS":
                response = this.openDeviceLocationSettings(request, response);
                break;
            case "TOGGLEPASSWORDMASK":
                response = this.togglePasswordVisibility(request, response);
                break;
            case "GETFOCUS":
                response = this.focusTarget(request, response);
                break;
            case "TOGGLESELECTION":
                response = this.toggleSelection(request, response);
                break;
            case "SELECT":
                response = this.selectViewById(request, response);
                break;
            case "DESELECT":
                response = this.deselect(request, response);
                break;
            case "HIDE":
                response = this.hideView(request, response);
                break;
            case "SHOW":
                response = this.revealView(request, response);
                break;
            case "ENABLE":
                response = this.enableView(request, response);
                break;
            case "DISABLE":
                response = this.disableView(request, response);
                break;
            case "COLLAPSE":
                response = this.collapseView(request, response);
                break;
            case "LOGOUT":
                response = this.logout(request, response);
                break;
            case "MATCHLOYALTYCARDSRANGE":
                response = this.matchLoyaltyCardRetailers(request, response);
                break;
            case "MATCHPAYMENTCARDSRANGE":
                response = this.matchPaymentCardsRange(request, response);
                break;
            case "BIOMETRICAUTHENTICATION":
                response = this.authenticateBiometric(request, response);
                break;
            case "ACQUIREBIOMETRICAUTHENTICATION":
                response = this.acquireBiometricAuthentication(request, response);
                break;
            case "OPTCARDFORSINGLESWIPE":
                response = this.optInSingleSwipe(request, response);
                break;
            case "GLOBALOPTCARDSFORSINGLESWIPE":
                response = this.updateSingleSwipeCards(request, response);
                break;
            case "SHOWAPPTRACKINGPERMISSIONPOPUP":
                response = this.showAppTrackingPermissionPopup(request, response);
                break;
            case "TRIGGERAPPTRACKINGPERMISSIONPROMPT":
                response = this.triggerAppTrackingPermissionPrompt(request, response);
                break;
            case "OFFEROPTIN":
                response = this.optInOffer(request, response);
                break;
            case "ACTIVATEOFFER":
                response = this.activateOffer(request, response);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                response = this.updateOfferRequirementStatus(request, response);
                break;
            case "GETPAYMENTCARDCONFIG":
                response = this.fetchPaymentCardConfig(request, response);
                break;
            case "ANIMATE":
                response = this.playAnimation(request, response);
                break;
            case "SNAPINSUPPORT":
                response = SnapInSupport.open(this, this.getActivity());
                break;
            case "SCANPAYMENTCARD":
                response = this.scanPaymentCard(request, response);
                break;
            case "SCANLOYALTYCARD":
                response = this.scanLoyaltyCard(request, response);
                break;
            case "FETCHDATAFORMAPREGION":
                response = this.fetchDataForMapRegion(request, response);
                break;
            case "DIALPHONE":
                response = this.callPhone(request, response);
                break;
            case "UPDATELOCATION":
                response = this.requestLocation(request, response);
                break;
            case "SETDATA":
                response = this.setData(request, response);
                break;
            case "FILTERFIRSTMATCH":
                response = this.filterFirstMatch(request, response);
                break;
            case "MAPDATA":
                response = this.mapData(request, response);
                break;
            case "LOADAPPAPIERRORSUPPRESSION":
                response = this.loadApiErrorSuppression(request, response);
                break;
            case "MANIPULATEDATA":
                response = ActionFacade.manipulateData(this, response);
                break;
            case "FILTER":
                response = ActionFacade.filter(this, response);
                break;
            case "SORTBY":
                response = ActionFacade.sortBy(this, response);
                break;
            case "GROUPBYASARRAY":
                response = ActionFacade.groupByAsArray(this, response);
                break;
            case "GROUPBYASMAP":
                response = ActionFacade.groupByAsMap( getActionData(), response);
                break;
            case "INDEXEDITEMLOOP":
                response = ActionFacade.indexedItemLoop(this, request, response);
                break;
            case "SETVALUEAT":
                response = ActionFacade.setValueAt(this, request, response);
                break;
            case "REMOVEDATA":
                response = ActionFacade.removeData(this, request, response);
                break;
            case "CLEARSTALLEDCATEGORY":
                response = clearStalledCategory(this, request, response);
                break;
            // Commands not listed here go to ActionRouter first. The generic dispatcher only sees
            // commands the router returns nothing for.
            default:
                JsonData routed = ActionRouter.INSTANCE.route(this, response);
                // An empty result means no custom handler took the command: fall back to generic action dispatch
                if (!routed.isEmpty()) {
                    response = routed;
                } else {
                    response = this.dispatchAction(request, response);
                }
                break;
        }
        return response;
    }

    /**
     * Returns false only for a missing or short card number (under 8 characters) or missing page
     * data. Otherwise returns true, even when no participant matches.
     */
    public boolean matchPaymentCardParticipants(String cardNumber, JsonData pageData) {
        if (TextUtils.isEmpty(cardNumber)) {
            return false;
        }
        if (cardNumber.length() < 8) {
            return false;
        }

        if (pageData == null) {
            return false;
        }

        JsonData matchingData = actionData;
        String matchingKey = "MatchingPaymentCardRangeData";
        if (matchingData.has("dataContainer")) {
            matchingKey = matchingData.getString("dataContainer");
        }
        // The old result under the key is cleared before matching, so a failed or empty match does
        // not leave a previous card's participants behind.
        AppDataStore.getInstance().put(matchingKey, null, "no");

        // Range configuration is read from the page's derived data, not from the action data.
        List paymentTechConfigs = pageData.getList("derivedData.paymentCardConfig");
        RewardsConfig rewardsConfig = new RewardsConfig(paymentTechConfigs);

        // Fetch the list of participants
        DataList participants = rewardsConfig.findMatches(cardNumber);

        // Create the participants data structure
        JsonData data = new JsonData();
        data.putList("participants", participants);
        if (!data.isEmpty()) {
            AppDataStore.getInstance().put(matchingKey, data, "no");
        }

        return true;
    }

    /**
     * Resets this handler for a new request. With a null request only parent, view and activity
     * change. The command, action data and stack keep their previous values.
     */
    public void init(CcmdActionHandler parent, UiComponent context, JsonData request, CcmdActivity activity, View view) {
        requestFlags.clear();
        this.parent = parent;
        this.view = view;
        this.activity = activity;
        if (request == null) {
            return;
        }

        // The command comes from "cmd", then the request's first key, then the parent's command,
        // in that order.
        actionName = request.optString("cmd", "");

        if (actionName.length() == 0) {
            actionName = request.firstKey();
        }
        if (actionName.length() == 0) {
            if (parent != null) {
                actionName = parent.getCommand();
                inheritsParentCommand = true;
            }
        }

        // With "cmd", the whole request is the action data. Otherwise the data is the value stored
        // under the command name.
        if (request.has("cmd")) {
            actionData = new JsonData(request.toString());
        } else if (request.getValue(actionName) != null) {
            actionData = new JsonData(request.getValue(actionName).toString());
        } else {
            FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapper.describe(request)));
        }

        if (actionData != null) {
            scope = actionData.optString("scope", "");
            sourceEffect = actionData.optString("sourceEffect", "");
            targetEffect = actionData.optString("targetEffect", "");
            // The page context is assigned only when action data was found. The fallback below
            // leaves the previous context in place.
            this.context = context;
            String expressionstring = actionData.getString("expression");
            if (expressionstring.length() > 0) {
                expression = new FormulaEvaluator(DataTools.parse(expressionstring, null));
            }
        } else {
            // Fallback so actionData is never null after init; setActionId writes into it.
            actionData = new JsonData("{}");
            actionData.putString("cmd", actionName);
        }
        if (actionData != null) {
            requestData.putJson("actionsData", actionData);
        }
        viewId = actionData.optString("target", "");
        // The stack is cleared before the nested actions are pushed, so none carry over from an
        // earlier request. They are pushed in list order, so the last nested action ends up on
        // top.
        actionStack.clear();

        List nestedActions = ApiActionsLoader.Companion.getInstance().getNestedActions(request);
        if (nestedActions != null && nestedActions.size() > 0) {
            for (Object action : nestedActions) {
                actionStack.push((JsonData) action);
            }
        }

        // Registration must come after actionData is set, because setActionId stores the id in it.
        int actionId = ActionRegistry.getInstance().register(this);
        setActionId(actionId);

        setStatus("initialized");
    }

    /**
     * Also writes the id into the action data under "actionId". Calling this before init fails, as
     * actionData is still null.
     */
    public void setActionId(int actionId) {
        index = actionId;
        actionData.putInt("actionId", index);
    }

    /**
     * Every status is forwarded to ConfigManager, including intermediate successes. Completion
     * work runs only for "success" and "failed".
     */
    public void setStatus(String status) {
        ConfigManager configManager = ConfigManager.Companion.getInstance();
        configManager.updateStatus(actionName, status);
        if ("success".equalsIgnoreCase(status)) {
            // While nested actions remain, a success only advances to the next one. The status
            // field, the parent and the registry are not touched until the stack is empty.
            if (!actionStack.empty()) {
                //  execute the next element in the stack
                dispatchNext(pendingData);
            } else {
                this.status = status;
                if (status.equalsIgnoreCase("success") ||
                        status.equalsIgnoreCase("failed")) {

                    // The parent is notified before the registry entry runs and is removed, so the
                    // parent's own completion runs first.
                    if (this.getParent() != null) {
                        this.getParent().setStatus(status);
                    }
                    int actionId = this.getActionId();
                    int idx = ActionRegistry.getInstance().indexOf(actionId);
                    if (idx != -1) {
                        // The registered entry runs once and is then removed. A later success or
                        // failure finds no entry and skips this step.
                        ActionRegistry.getInstance().get(idx).executeAction(pendingData);
                        // remove the executed action from the handlers
                        ActionRegistry.getInstance().remove(actionId);
                    }
                }
            }
        } else {
            // "failed" ends the sequence even if nested actions remain on the stack. Other
            // statuses, such as "initialized", are only recorded.
            this.status = status;
            if (status.equalsIgnoreCase("success") ||
                    status.equalsIgnoreCase("failed")) {
                // notify the parent that executing of the actions has completed

                if (this.getParent() != null) {
                    this.getParent().setStatus(status);
                }
                int actionId = this.getActionId();
                int idx = ActionRegistry.getInstance().indexOf(actionId);
                if (idx != -1) {
                    ActionRegistry.getInstance().get(idx).executeAction(pendingData);
                    // remove the executed action from the handlers
                    ActionRegistry.getInstance().remove(actionId);
                }
            }
        }
    }


    public void setParent(CcmdActionHandler handler) {
        parent = handler;
    }

    /**
     * Only a "page" scope, compared case-insensitively, drops the queued nested actions.
     */
    public void clearStackForPageScope() {
        if ("page".equalsIgnoreCase(scope)) {
            actionStack.clear();
        }
    }

    public void pushAction(JsonData data) {
        actionStack.push(data);
    }


    public JsonData logout(JsonData request, JsonData response) {
        // Always reports success. Any failure inside onLogout is not reflected in the response.
        activity.onLogout(actionData);
        response.putString("status", "success");
        return response;
    }

    /**
     * Runs the actions with the form body captured when it was scheduled. When the action data has
     * "repeat" set, it reposts itself after delay milliseconds.
     */
    private class RepeatingAction implements Runnable {
        int delay;
        JsonData data;
        JsonData formBody;
        Handler handler;

        public RepeatingAction(int delay, JsonData data, JsonData formBody, Handler handler) {
            this.delay = delay;
            this.data = data;
            this.formBody = formBody;
            this.handler = handler;
        }

        @Override
        public void run() {
            // With null data nothing runs and the chain is not rescheduled.
            if (data != null) {
                executeActions(formBody);
                if (data.getBoolean("repeat")) {
                    // The next run captures the page state now, so each repetition sees the state
                    // as of the previous run rather than the original form body.
                    handler.postDelayed(new RepeatingAction(delay, data, getPageState(CcmdActionHandler.this), handler), (long) delay);
                }
            }
        }
    }

    /**
     * Dispatches a payment card submission built from the owner's result data, which includes its
     * "actionsData".
     */
    class SubmitPaymentCardTask implements EventTask {

        private final CcmdActionHandler owner;

        SubmitPaymentCardTask(CcmdActionHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            JsonData formData = new JsonData();
            ActionParams.ParamMerger merger = ActionParams.merger;
            formData = merger.merge(formData, owner.getResultData());
            // Set after the merge so that SUBMITPAYMENTCARD wins over any "cmd" carried in the
            // merged data.
            formData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.dispatch(this.owner, formData);
        }
    }
}

package com.quaridor.ccmd.ui;

import app.action.ActionDispatcher;
import app.action.ActionParams;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import android.text.TextUtils;
import android.view.View;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.data.tools.FormulaEvaluator;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import app.crypto.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CcmdActionHandler {

    private static final String TAG = CcmdActivity.class.getSimpleName();
    private CcmdActivity activity;
    private View view;
    private JsonData actionData;
    private CcmdActionHandler parent;
    private UiComponent context;
    private JsonData formData;
    private JsonData pendingData;
    private Map requestFlags = new HashMap();
    private JsonData requestData = new JsonData();
    private String actionName;
    private boolean finished;
    private String statusMessage = "";
    private String key;
    private HashMap cache;

    private int index = -1;
    private Stack actionStack = new Stack();

    /**
     * Hidden components, components without a view wrapper, and null return true: they are skipped
     * and not written to formData. `&=` is used instead of `&&` so that every child is still
     * visited and collected after one fails.
     */
    private boolean validateAndCollect(UiComponent v) {
        if (v == null) {
            return true;
        }

        boolean result = true;
        if (!v.isVisibleState() || v.getViewWrapper() == null) {
            return result;
        }

        if (v.isContainer()) {
            for (Object child : ((ComponentGroup) v).getChildren()) {
                result &= validateAndCollect((UiComponent) child);
            }
        } else {
            String value = "";
            if (v instanceof TextInputField) {
                TextInputField et = (TextInputField) v;
                value = et.getTextValue();
                // The format is applied before the required check, so the check and formData both
                // use the formatted text.
                if (et.format != null) {
                    value = et.format.format(value);
                }
                if (TextUtils.isEmpty(value) && et.isRequired()) {
                    result = false;
                }

                if (v.isVisibleState()) {
                    formData.putString(v.viewId, value);
                }
            } else if (v instanceof ResponseConverter) {
                ResponseConverter spinner = (ResponseConverter) v;
                value = spinner.getTextValue();
                if (TextUtils.isEmpty(value)) {
                    if (spinner.isRequired()) {
                        result = false;
                    }
                }

                // An empty optional spinner is still written to formData as an empty string.
                if (v.isVisibleState()) {
                    formData.putString(v.viewId, value);
                }
            } else if (v instanceof LayoutNode) {
                if (v.isVisibleState()) {
                    formData.putValue(v.viewId, ((LayoutNode) v).value);
                }

                // Unlike the text fields, a required LayoutNode fails when it is not selected,
                // whatever its value.
                if (!((LayoutNode) v).isSelected() && ((LayoutNode) v).isRequired()) {
                    result = false;
                }
            } else if (v instanceof SwitchControl) {
                // A SwitchControl never fails validation; only its selected state is collected.
                if (v.isVisibleState()) {
                    formData.putValue(v.viewId, ((SwitchControl) v).selected);
                }
            }
        }

        return result;
    }

    /**
     * The status is always "success"; res is not consulted.
     */
    private JsonData closeActivity(JsonData res, JsonData event) {
        activity.showFingerprintPrompt();
        finish("success");
        event.putString("status", "success");
        return event;
    }

    private JsonData submitSweepstake(JsonData event) {
        // The form is validated before formData is checked. If formData is null, the submit fails
        // even when validation passes.
        if (validateForm(view) && formData != null) {
            requestData.putObject("formData", formData);
            ApiActionsLoader.companion
                    .getInstance()
                    .executeApiAction(activity, "SUBMITSWEEPSTAKE", requestData);
        } else {
            finish("failed");
            event.putString("status", "failed");
            return event;
        }
        event.putString("status", "success");
        return event;
    }

    private JsonData requestTxnToken(JsonData event, JsonData result) {
        Logger.debug("frictionDebugging*** ", "TXN Token");
        // The listener is registered before the LINKPAYMENTCARD call starts, so a
        // TxnTokenDataAvailable event raised in response finds the task. This action reports
        // "waiting", not "success".
        EventManager.addEventTask("TxnTokenDataAvailable", new SubmitPaymentCardTask(this));
        finish("waiting");
        ApiActionsLoader.companion
                .getInstance()
                .executeApiAction(activity, "LINKPAYMENTCARD", requestData);
        result.putString("status", "waiting");
        return result;
    }

    private JsonData fetchTransactionHistory(JsonData event, JsonData result) {
        // the history is requested only once
        if (requestFlags.containsKey("GETTRANSACTIONSHISTORY") && (Boolean) requestFlags.get("GETTRANSACTIONSHISTORY")) {
            result.putString("status", "success");
            return result;
        }
        ApiActionsLoader.companion
                .getInstance()
                .executeApiAction(activity, "GETTRANSACTIONSHISTORY", requestData);
        // The flag is set only after the call returns. If executeApiAction throws, a later run
        // requests the history again.
        requestFlags.put("GETTRANSACTIONSHISTORY", true);

        result.putString("status", "success");
        return result;
    }

    private JsonData fetchTransactionDetail(JsonData event, JsonData result) {
        // the detail is requested only once
        if (requestFlags.containsKey("GETTRANSACTIONDETAIL") && (Boolean) requestFlags.get("GETTRANSACTIONDETAIL")) {
            result.putString("status", "success");
            return result;
        }

        // Unlike the history request, the flag is set before the call. A throwing call still
        // blocks any retry.
        requestFlags.put("GETTRANSACTIONDETAIL", true);

        ApiActionsLoader.companion
                .getInstance()
                .executeApiAction(activity, "GETTRANSACTIONDETAIL", requestData);

        result.putString("status", "success");
        return result;
    }

    private JsonData runConditionalActions(JsonData event, JsonData result) {
        boolean success = false;
        if (actionData.has("cmd")) {
            List cases = actionData.getList("cases");
            for (Object caseItem : cases) {
                JsonData dt = (JsonData) caseItem;
                String condition = dt.getString("condition");
                List actions = dt.getList("actions");
                String nextCmd = "";
                // A condition containing "|~" is resolved as a binding against the event. Anything
                // else is resolved and then evaluated as a formula.
                if (condition.contains("|~")) {
                    nextCmd = DataTools.resolveExpression(condition, event);
                } else {
                    nextCmd = new FormulaEvaluator(DataTools.resolveExpression(condition, null)).evaluateWith(event);
                }

                if ("true".equalsIgnoreCase(nextCmd)) {
                    if (cases.size() <= 0) {
                        result.putString("status", "failed");
                        return result;
                    }
                    // Handlers are cached by the JSON text of their action. A repeated identical
                    // action reuses the same handler and its state, such as requestFlags.
                    if (null == cache) {
                        cache = new HashMap();
                    }
                    for (Object actionItem : actions) {
                        JsonData action = (JsonData) actionItem;
                        if (cache.containsKey(action.toString())) {
                            ((CcmdActionHandler) cache.get(action.toString())).executeAction(event);
                        } else {
                            CcmdActionHandler handler = new CcmdActionHandler(resolveTargetPage(), action, activity, view);
                            cache.put(action.toString(), handler);
                            handler.executeAction(event);
                        }
                    }
                    success = true;
                    // Only the first case whose condition is "true" runs.
                    break;
                }
            }
        } else {
            // An empty list, or one with no true condition, ends in "failed".
            for (Object obj : actionData.getList(key)) {
                JsonData data = (JsonData) obj;

                String condition = data.getString("condition");
                JsonData actions = data.getObject("actions");

                String nextCmd = "";
                if (condition.contains("|~")) {
                    nextCmd = DataTools.resolveExpression(condition, null);
                } else {
                    nextCmd = new FormulaEvaluator(DataTools.resolveExpression(condition, null)).evaluateWith(event);
                }

                if ("true".equalsIgnoreCase(nextCmd)) {
                    success = true;
                    List stack = ActionDispatcher.buildActions(resolveTargetPage(), actions, activity, view);
                    if (resolveTargetPage() != null) {
                        ActionDispatcher.runActions(stack, event);
                    } else {
                        ActionDispatcher.runActions(stack, event);
                    }
                    break;
                }
            }
        }

        if (success) {
            finish("success");
            result.putString("status", "success");
        } else {
            finish("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    private JsonData queueSyncActions(JsonData customResp, JsonData event) {
        pendingData = customResp;
        boolean success = true;
        if (actionData.has("cmd")) {
            List syncActions = actionData.getList("syncActions");
            // pushed in reverse so the first action ends up on top
            for (int i = syncActions.size() - 1; i >= 0; i--) {
                actionStack.push((JsonData) syncActions.get(i));
            }
            dispatchNext(customResp);

        } else {
            success = false;
        }

        if (success) {
            event.putString("status", "success");
        } else {
            finish("failed");
        }
        return event;
    }

    private JsonData activateOffer(JsonData event, JsonData result) {
        Logger.debug("frictionDebugging*** ", "cmdActivateOffer");
        String currentBinding = "";
        JsonData frictionData = new JsonData();
        frictionData.putObject("activateOfferActionData", actionData);
        String offerId = actionData.getObject("pathParams").getString("offerId");
        if (!TextUtils.isEmpty(offerId)) {
            // For an offerId of "|~Offers.item.id~|", both replaces leave the binding
            // "Offers.item", and the first path segment "Offers" becomes currentDataManagerKey.
            if (offerId.contains(".id ~|")) {
                currentBinding = offerId.replace(".id ~|", "").replace("|~", "");
            }
            if (offerId.contains(".id~|")) {
                currentBinding = offerId.replace(".id~|", "").replace("|~", "");
            }
            frictionData.putString("currentBinding", currentBinding);
            String[] split = currentBinding.split("\\.");

            frictionData.putString("currentDataManagerKey", split[0]);
            AppDataStore.getInstance().saveData("Internal_FrictionData", frictionData, "no");

            if (DataTools.resolveValue("|~ " + currentBinding + ".derivedData.allRequirementsMet ~|").equalsIgnoreCase("No")) {
                JsonData staticSettings = AppDataStore.getInstance().getData("SettingsData");
                ArrayList<String> frictionOrder;

                // A frictionOfferRequirementOrder list in SettingsData takes precedence. Otherwise
                // the order comes from a pipe-separated static content string, e.g. "a|b" gives
                // [a, b].
                if (staticSettings != null && staticSettings.has("frictionOfferRequirementOrder")) {
                    frictionOrder = AppDataStore.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
                } else {
                    String frictionOrderVal = DataTools.resolveValue("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|");
                    List items = Arrays.asList(frictionOrderVal.split("\\|"));
                    frictionOrder = new ArrayList(items);
                }

                String popupView = "";
                // the first unmet requirement decides which popup is shown
                for (String order : frictionOrder) {
                    String result1 = DataTools.resolveValue("|~ " + currentBinding + ".requirements." + order + " ~|");
                    if (result1.equalsIgnoreCase("NO")) {
                        // When satisfyRequirement is set, only that requirement can select a
                        // popup, even if an earlier one is unmet.
                        if (actionData.has("satisfyRequirement") && !actionData.getString("satisfyRequirement").equalsIgnoreCase(order)) {
                            continue;
                        }
                        if (staticSettings != null && staticSettings.has("frictionOfferRequirementPageMapping")) {
                            popupView = DataTools.resolveValue("|~ SettingsData.frictionOfferRequirementPageMapping." + order + " ~|");
                        } else {
                            popupView = DataTools.resolveValue("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping." + order + ".value ~|");
                        }
                        frictionData.putString("currentRequirement", order);
                        frictionData.putString("currentRequirementPopUp", popupView);
                        AppDataStore.getInstance().saveData("Internal_FrictionData", frictionData, "no");
                        break;
                    }
                }
                // No popup is shown when no listed requirement is "NO" or the mapping resolves to
                // empty. The status is still "success".
                if (!TextUtils.isEmpty(popupView)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("{\"cmd\":\"ShowCustomPopup\",").append("\"target\":\"").append(popupView)
                            .append("\",\"targetEffect\":\"").append("FadeIn").append("\"}");
                    CcmdActionHandler handler = new CcmdActionHandler(context, new JsonData(builder.toString()), activity, view);
                    handler.executeAction(null);
                }
            } else {
                // With all requirements met, the offer is opted into directly, without a popup.
                optInOffer(null, result);
            }
        }
        result.putString("status", "success");
        return result;
    }

    class SubmitPaymentCardTask implements EventTask {
        private final CcmdActionHandler owner;

        SubmitPaymentCardTask(CcmdActionHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            // The event is built from a new JsonData, with cmd added to it rather than to the
            // owner's requestData.
            JsonData event = ActionParams.merger.merge(new JsonData(), owner.getRequestData());
            event.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.dispatchEvent(owner, event);
        }
    }
}

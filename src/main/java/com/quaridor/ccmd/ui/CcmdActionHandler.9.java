package com.quaridor.ccmd.ui;

import app.account.DeleteAccountKt;
import app.action.ActionDispatcher;
import app.action.ActionHandler;
import app.action.ActionParams;
import app.action.UiUtils;
import app.actiondata.ActionEventTask;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppDataStore;
import app.actiondata.ContentCache;
import app.actiondata.JsonData;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import app.crypto.Logger;

public class CcmdActionHandler {

    private static final String TAG = CcmdActivity.class.getSimpleName();
    private UiComponent component;
    private View view;
    private CcmdActivity activity;
    private String viewId = "";
    private String statusMessage = "";
    private JsonData requestData = new JsonData();
    /**
     * Keyed by command name. A true value marks a request of that kind as already in flight.
     */
    private Map requestFlags = new HashMap();
    private Stack actionStack = new Stack();
    private int index = -1;
    private JsonData actionData;
    private JsonData formData;
    private JsonData stateData;
    private String status;
    private HashMap variables;

    /**
     * Re-runs the actions on the handler's looper. Each run executes once and then re-posts itself
     * while data still has a "repeat" key. Nothing in this class ever removes the key, so the
     * chain goes on until the posted callback is removed elsewhere. A null data does nothing and
     * ends the chain.
     */
    private class RepeatingAction implements Runnable {

        Handler handler;
        int delay;
        JsonData data;
        JsonData formBody;

        public RepeatingAction(int delay, JsonData actionParams, JsonData formBody, Handler handler) {
            this.delay = delay;
            this.data = actionParams;
            this.formBody = formBody;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (this.data != null) {
                CcmdActionHandler.this.executeActions(this.formBody);
                if (this.data.has("repeat")) {
                    Handler handler = this.handler;
                    // Page state is read again after the actions ran, so the next run works on the
                    // form as it is now, not on the first snapshot.
                    RepeatingAction repeatingAction = new RepeatingAction(this.delay, this.data, CcmdActionHandler.getPageState(CcmdActionHandler.this), this.handler);
                    if (Integer.parseInt("0") != 0) {
                        repeatingAction = null;
                    }
                    // The same delay is reused every time, so runs are spaced by delay plus
                    // however long executeActions takes.
                    handler.postDelayed(repeatingAction, this.delay);
                }
            }
        }
    }

    /**
     * Forwards the owner's result data as a SUBMITPAYMENTCARD command when its event fires.
     */
    class SubmitPaymentCardTask implements EventTask {
        private final CcmdActionHandler owner;

        SubmitPaymentCardTask(CcmdActionHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            ActionParams.Companion paramMerger = ActionParams.Companion;
            JsonData jsonData = new JsonData();
            JsonData resultData = null;
            if (Integer.parseInt("0") == 0) {
                resultData = this.owner.getResultData();
            }
            JsonData mergeParams = paramMerger.mergeParams(jsonData, resultData);
            // Set after the merge, so any "cmd" carried in the result data is replaced.
            mergeParams.put("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.forwardAction(this.owner, mergeParams);
        }
    }

    /**
     * Sends the validated form as "formData" inside the shared requestData. Success only starts
     * the load and does not call finish. A failed validation or a null formData finishes as
     * failed.
     */
    private JsonData submitMemberIdStatus(JsonData context, JsonData jsonData) {
        if (validateForm(this.view)) {
            JsonData jsonData2 = this.formData;
            if (jsonData2 != null) {
                JsonData requestData = this.requestData;
                if (Integer.parseInt("0") != 0) {
                    requestData = null;
                    jsonData2 = null;
                }
                requestData.putObject("formData", jsonData2);
                ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
                apiActionsLoader.startLoad(this.activity, "SUBMITMEMBERIDSTATUS", this.requestData);
                jsonData.put("status", "success");
                return jsonData;
            }
        }
        finish("failed");
        jsonData.put("status", "failed");
        return jsonData;
    }

    /**
     * Shows the popup and finishes as success right away, without waiting for what the user does
     * in it.
     */
    private JsonData applyVerifyMode(JsonData jsonData, JsonData jsonData2) {
        CcmdActivity activity = this.activity;
        JsonData actionData = Integer.parseInt("0") != 0 ? null : this.actionData;
        activity.showFingerprintPopup(actionData, "verifyMode");
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    private JsonData optPaymentCard(JsonData context, JsonData jsonData) {
        if (validateForm(this.view)) {
            JsonData jsonData2 = this.formData;
            if (jsonData2 != null) {
                JsonData requestData = this.requestData;
                if (Integer.parseInt("0") != 0) {
                    requestData = null;
                    jsonData2 = null;
                }
                requestData.putObject("formData", jsonData2);
                ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
                apiActionsLoader.startLoad(this.activity, "OPTPAYMENTCARD", this.requestData);
                jsonData.put("status", "success");
                return jsonData;
            }
        }
        finish("failed");
        jsonData.put("status", "failed");
        return jsonData;
    }

    /**
     * Flips masking on the field tagged with "target". A null transformation means the text is
     * shown, so masking is turned on; any other transformation is cleared. The tag must name an
     * EditText inside the currently visible container.
     */
    private JsonData togglePasswordVisibility(JsonData jsonData, JsonData jsonData2) {
        String str;
        EditText editText;
        if (resolveTargetPage() == null) {
            finish("failed");
            jsonData2.put("status", "failed");
            return jsonData2;
        }
        JsonData data = this.actionData;
        CcmdActivity ccmdActivity = null;
        if (Integer.parseInt("0") != 0) {
            str = null;
        } else {
            str = data.getString("target");
            ccmdActivity = this.activity;
        }
        // The field lives in whichever container is currently visible
        if (ccmdActivity.binding.primaryContainer.isShown()) {
            editText = (EditText) this.activity.binding.primaryContainer.findViewWithTag(str);
        } else {
            editText = (EditText) this.activity.binding.secondaryContainer.findViewWithTag(str);
        }
        if (editText.getTransformationMethod() == null) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            editText.setTransformationMethod(null);
        }
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * The status reflects only whether the page stack could be cleared.
     */
    private JsonData checkStatus(JsonData context, JsonData jsonData) {
        if (this.activity.clearPageStack()) {
            finish("success");
            jsonData.put("status", "success");
        } else {
            finish("failed");
            jsonData.put("status", "failed");
        }
        return jsonData;
    }

    private JsonData linkRetailerCardForFr(JsonData context, JsonData jsonData) {
        if (validateForm(this.view)) {
            JsonData jsonData2 = this.formData;
            if (jsonData2 != null) {
                JsonData requestData = this.requestData;
                if (Integer.parseInt("0") != 0) {
                    requestData = null;
                    jsonData2 = null;
                }
                requestData.putObject("formData", jsonData2);
                ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
                apiActionsLoader.startLoad(this.activity, "LINKRETAILERCARDFORFR", this.requestData);
                jsonData.put("status", "success");
                return jsonData;
            }
        }
        finish("failed");
        jsonData.put("status", "failed");
        return jsonData;
    }

    /**
     * resolveTargetPage is called again here. A null from this second call is not guarded.
     */
    private JsonData refreshPanel(JsonData jsonData, JsonData jsonData2) {
        if (resolveTargetPage() == null) {
            finish("failed");
            jsonData2.put("status", "failed");
            return jsonData2;
        }
        resolveTargetPage().toggleSelected();
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Reads "target" from the given handler's action data, not from this instance's actionData.
     */
    private JsonData resetTarget(CcmdActionHandler handler, JsonData context, JsonData jsonData) {
        String str;
        ActionHandler actionHandler;
        JsonData actionData = handler.getActionData();
        if (Integer.parseInt("0") != 0) {
            str = null;
            actionHandler = null;
        } else {
            str = actionData.getString("target");
            actionHandler = ActionHandler.Companion.getInstance();
        }
        actionHandler.handleAction(str);
        finish("success");
        jsonData.put("status", "success");
        return jsonData;
    }

    private JsonData linkRetailerCard(JsonData context, JsonData jsonData) {
        if (validateForm(this.view)) {
            JsonData jsonData2 = this.formData;
            if (jsonData2 != null) {
                JsonData requestData = this.requestData;
                if (Integer.parseInt("0") != 0) {
                    requestData = null;
                    jsonData2 = null;
                }
                requestData.putObject("formData", jsonData2);
                ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
                apiActionsLoader.startLoad(this.activity, "LINKRETAILERCARD", this.requestData);
                jsonData.put("status", "success");
                return jsonData;
            }
        }
        finish("failed");
        jsonData.put("status", "failed");
        return jsonData;
    }

    /**
     * Always finishes and reports success.
     */
    private JsonData acknowledge(JsonData context, JsonData jsonData) {
        if (Integer.parseInt("0") == 0) {
            finish("success");
        }
        jsonData.put("status", "success");
        return jsonData;
    }

    /**
     * Mutates actionData. Once "target" has been evaluated it is stored back, so dispatchEvent and
     * later reads see the result instead of the expression. "target" must be present, because
     * startsWith is called on it directly.
     */
    private JsonData evaluateTarget(JsonData context, JsonData jsonData) {
        String string;
        JsonData actionData = this.actionData;
        if (Integer.parseInt("0") != 0) {
            string = null;
        } else {
            string = actionData.getString("target");
        }
        // Targets wrapped in "|~" are expressions that must be evaluated first
        if (string.startsWith("|~")) {
            string = DataTools.evaluate(string, this.component.buildStaticParameters());
            this.actionData.put("target", string);
        }
        if (this.activity.dispatchEvent(this.actionData)) {
            finish("success");
            jsonData.put("status", "success");
        } else {
            finish("failed");
            jsonData.put("status", "failed");
        }
        return jsonData;
    }

    /**
     * If the suppression container has content, a LoadAppApiErrorSuppression action is queued
     * under the key "AppSuppressAPIError" plus the cache suffix. Otherwise the parsed result is
     * stored in session scope. Both paths report success.
     */
    private JsonData loadApiErrorSuppression(JsonData jsonData, JsonData jsonData2) {
        JsonData parsePageData = UiUtils.parsePageData("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
        if (parsePageData.hasContent()) {
            JsonData jsonData3 = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            // The event task needs an activity, so the shared instance is used when none was set.
            if (this.activity == null) {
                this.activity = CcmdActivity.instance;
            }
            StringBuilder sb = new StringBuilder();
            String suffix;
            if (Integer.parseInt("0") != 0) {
                suffix = null;
            } else {
                sb.append("AppSuppressAPIError");
                suffix = ContentCache.suffix;
            }
            EventManager.addEventTask(sb.append(suffix).toString(), new ActionEventTask(jsonData3, this.activity));
        } else {
            AppDataStore.getInstance().putData("AppApiErrorSuppressionData", parsePageData, "session");
        }
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Uses requestData as it stands, with no form validation and no finish call, and always
     * reports success.
     */
    private JsonData unlinkRetailerCardForFr(JsonData context, JsonData jsonData) {
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "UNLINKRETAILERCARDFORFR", this.requestData);
        jsonData.put("status", "success");
        return jsonData;
    }

    /**
     * The page collapse is posted to the UI thread, so success is reported before the collapse has
     * happened. Without a target page, the view tagged viewId is set to GONE (8).
     */
    private JsonData hideOverlay(JsonData jsonData, JsonData jsonData2) {
        boolean z;
        if (resolveTargetPage() != null) {
            CcmdActivity activity = this.activity;
            if (Integer.parseInt("0") == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CcmdActionHandler.this.resolveTargetPage().collapse();
                    }
                });
            }
            z = true;
        } else {
            View findViewByTag = this.activity.findViewByTag(this.viewId);
            z = false;
            if (findViewByTag != null) {
                findViewByTag.setVisibility(8);
                z = true;
            }
        }
        if (z) {
            finish("success");
            jsonData2.put("status", "success");
        } else {
            finish("failed");
            jsonData2.put("status", "failed");
        }
        return jsonData2;
    }

    /**
     * Starts the load with the current requestData and reports success without calling finish.
     */
    private JsonData locationClick(JsonData jsonData) {
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "LOCATIONCLICK", this.requestData);
        jsonData.put("status", "success");
        return jsonData;
    }

    /**
     * Any actionData or postParams that is missing is created empty, so the request always carries
     * a postParams object.
     */
    private JsonData unlinkPaymentCard(JsonData context, JsonData jsonData) {
        if (this.actionData == null) {
            this.actionData = new JsonData();
        }
        JsonData postParams = this.actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        // Identify the selected payment card for the unlink request
        String virtualCardNumber = DataTools.evaluate("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
        String retailerId = DataTools.evaluate("|~RetailerCardsData.paymentCards[selected].retailerId~|", null);
        // Overwrites any card fields already in postParams with the currently selected card's
        // values.
        postParams.put("virtualCardNumber", virtualCardNumber);
        postParams.put("retailerId", retailerId);
        this.actionData.putObject("postParams", postParams);
        // The whole actionData, with the new postParams, travels as "actionsData" in the shared
        // requestData.
        this.requestData.putObject("actionsData", this.actionData);
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "UNLINKPAYMENTCARD", this.requestData);
        jsonData.put("status", "success");
        return jsonData;
    }

    /**
     * A second call while the flag is true reports success without starting another delete.
     * Nothing here sets the flag back to false.
     */
    private JsonData deleteAccount(JsonData jsonData, JsonData jsonData2) {
        // Only one delete request may run at a time
        if (this.requestFlags.containsKey("DELETEACCOUNT")) {
            if (((Boolean) this.requestFlags.get("DELETEACCOUNT")).booleanValue()) {
                jsonData2.put("status", "success");
                return jsonData2;
            }
        }
        Map map = this.requestFlags;
        if (Integer.parseInt("0") == 0) {
            // The flag is raised before the delegate runs, so a call coming in during the delete
            // already sees it.
            map.put("DELETEACCOUNT", Boolean.TRUE);
        }
        return DeleteAccountKt.deleteAccount(this, jsonData2);
    }

    /**
     * Logs both the raw message and its formatted form, so a template can be compared with its
     * result.
     */
    private JsonData logCommand(JsonData jsonData, JsonData jsonData2) {
        String string = this.actionData.getString("message");
        String formatMessage = DataTools.formatMessage(string);
        StringBuilder builder = new StringBuilder();
        builder.append("Log command :: message = ");
        builder.append(string);
        builder.append(", evaluatedMessage = ");
        builder.append(formatMessage);
        builder.append(", ");
        Logger.log(TAG, builder.toString());
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Like the payment-card unlink, except that no post parameters are added first.
     */
    private JsonData unlinkRetailerCard(JsonData jsonData, JsonData jsonData2) {
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "UNLINKRETAILERCARD", this.requestData);
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Unlike hideOverlay, this runs on the calling thread. It deselects the page, or else clears
     * the selected state of the view tagged viewId. It fails only when neither one exists.
     */
    private JsonData dismissOverlay(JsonData jsonData, JsonData jsonData2) {
        boolean z;
        if (resolveTargetPage() != null) {
            resolveTargetPage().deselect();
            z = true;
        } else {
            View findViewByTag = this.activity.findViewByTag(this.viewId);
            z = false;
            if (findViewByTag != null) {
                findViewByTag.setSelected(false);
                z = true;
            }
        }
        if (z) {
            finish("success");
            jsonData2.put("status", "success");
        } else {
            finish("failed");
            jsonData2.put("status", "failed");
        }
        return jsonData2;
    }
}

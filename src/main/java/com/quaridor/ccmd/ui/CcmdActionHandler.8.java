package com.quaridor.ccmd.ui;

import app.action.ActionDispatcher;
import app.action.ActionParams;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;
import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.event.EventTask;
import app.crypto.ConfigManager;
import app.crypto.Logger;
import crypto.ParseUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.ui2.AnimationUtils2;

public class CcmdActionHandler {

    /**
     * Log lines from this handler use the activity's simple class name as their tag, so they sit
     * with the activity's own log output.
     */
    private static final String TAG = CcmdActivity.class.getSimpleName();

    private boolean finished;
    private String actionType;
    private CcmdActivity activity;
    private View view;
    private JsonData formData;
    private JsonData actionData;
    private UiComponent context;
    private HashMap cache;
    private String activeTarget;
    private String statusMessage = "";
    private String currentAction;
    private String viewId = "";
    private JsonData requestData = new JsonData();
    private int index = -1;

    /**
     * Runs the action's form body and then, while the action data says "repeat", schedules a new
     * instance on the same handler with the same delay. A null data makes a run do nothing and
     * ends the chain.
     */
    private class RepeatingAction implements Runnable {
        JsonData data;
        int delay;
        JsonData formBody;
        Handler handler;

        public RepeatingAction(int i, JsonData data2, JsonData formData2, Handler handler2) {
            this.delay = i;
            this.data = data2;
            this.formBody = formData2;
            this.handler = handler2;
        }

        @Override
        public void run() {
            if (this.data != null) {
                if (Integer.parseInt("0") == 0) {
                    CcmdActionHandler.this.executeActions(this.formBody);
                }
                if (this.data.getBoolean("repeat")) {
                    // Each new run gets the page state as it is at scheduling time, not the first
                    // run's form body. Repeats stop once "repeat" reads false in the shared action
                    // data.
                    this.handler.postDelayed(Integer.parseInt("0") != 0 ? null : new RepeatingAction(this.delay, this.data, CcmdActionHandler.getPageState(CcmdActionHandler.this), this.handler), (long) this.delay);
                }
            }
        }
    }

    class SubmitPaymentCardTask implements EventTask {
        private final CcmdActionHandler owner;

        SubmitPaymentCardTask(CcmdActionHandler ccmdActionHandler) {
            this.owner = ccmdActionHandler;
        }

        @Override
        public void onEvent() {
            ActionParams.ParamMerger paramMerger = ActionParams.merger;
            JsonData jsonData = new JsonData();
            JsonData jsonData2 = null;
            JsonData jsonData3 = Integer.parseInt("0") != 0 ? null : this.owner.getResultData();
            if (Integer.parseInt("0") == 0) {
                jsonData2 = paramMerger.mergeParams(jsonData, jsonData3);
                // The cmd is set after merging, so it replaces any cmd carried in the result data.
                jsonData2.put("cmd", "SUBMITPAYMENTCARD");
            }
            ActionDispatcher.forwardAction(this.owner, jsonData2);
        }
    }

    /**
     * The reported status follows whether the system popup was shown. Finish is called before the
     * status is written.
     */
    private JsonData reportPaymentResult(JsonData jsonData, JsonData jsonData2) {
        if (this.activity.showSystemPopup(this.actionData)) {
            finish("success");
            jsonData2.put("status", "success");
        } else {
            finish("failed");
            jsonData2.put("status", "failed");
        }
        return jsonData2;
    }

    /**
     * Fails when validation fails or there is no form data. Success means the request was started,
     * not that the code was accepted.
     */
    private JsonData applyRewardCode(JsonData jsonData, JsonData jsonData2) {
        if (validateForm(this.view)) {
            JsonData jsonData4 = this.formData;
            if (jsonData4 != null) {
                // The normalized code is written back into the form data before that object is
                // attached to the request, so the request carries the normalized form.
                String normalizedCode = DataTools.normalizeCode(jsonData4.getStringValue("RewardCodeInput"));
                this.formData.put("RewardCodeInput", normalizedCode);
                this.requestData.putObject("formData", this.formData);
                ApiActionsLoader.companion.get().startLoad(this.activity, "SUBMITREWARDCODEACTIVATION", this.requestData);
                jsonData2.put("status", "success");
                return jsonData2;
            }
        }
        finish("failed");
        jsonData2.put("status", "failed");
        return jsonData2;
    }

    /**
     * Sends only the cards whose single swipe state differs from the target state. Cards whose
     * enrollment is in progress, or whose toggle is not enabled, are skipped.
     */
    private JsonData updateSingleSwipeCards(JsonData jsonData, JsonData jsonData2) {
        if (this.actionData == null) {
            this.actionData = new JsonData();
        }
        JsonData object = this.actionData.getObject("postParams");
        if (object == null) {
            object = new JsonData("{}");
        }
        AppDataStore instance = AppDataStore.getInstance();
        JsonData retailerCards = instance.getData("RetailerCardsData");
        // Cards are opted in when the global single swipe toggle is off, opted out otherwise
        boolean parseBoolean = !Boolean.parseBoolean(retailerCards.getString("derivedData.paymentCards.globalSingleSwipeToggleStatus"));
        List paymentCards = retailerCards.getList("paymentCards");
        List<JsonData> changedCards = new ArrayList<>();
        for (Object item : paymentCards) {
            JsonData next = (JsonData) item;
            String singleSwipeStatus = next.getString("enrollmentStatus.SingleSwipe");
            if (!singleSwipeStatus.equalsIgnoreCase("INPROGRESS") && next.getString("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                JsonData jsonData4 = new JsonData();
                jsonData4.put("virtualCardNumber", next.getStringValue("virtualCardNumber"));
                jsonData4.put("retailerId", next.getStringValue("orgRetailerId"));
                JsonData jsonData5 = new JsonData("{}");
                if (parseBoolean && !next.getString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                    jsonData5.put("singleSwipe", "OPTIN");
                    jsonData4.putObject("enrollmentStatus", jsonData5);
                    changedCards.add(jsonData4);
                } else if (!parseBoolean && !next.getString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                    jsonData5.put("singleSwipe", "OPTOUT");
                    jsonData4.putObject("enrollmentStatus", jsonData5);
                    changedCards.add(jsonData4);
                }
            }
        }
        // With no changed cards no request is sent, yet the result is still success.
        if (changedCards.size() > 0) {
            object.putList("cards", changedCards);
            this.actionData.putObject("postParams", object);
            this.requestData.putObject("actionsData", this.actionData);
            ApiActionsLoader.companion.get().startLoad(this.activity, "OPTCARDFORSINGLESWIPE", this.requestData);
        }
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * The same interval is used as the first delay and as the gap between repeats. The first run
     * uses the given form body.
     */
    private JsonData scheduleRepeatingAction(JsonData jsonData, JsonData jsonData2) {
        Handler handler;
        int parseDuration = ParseUtils.parseDuration(this.actionData.getStringValue("timeInterval"));
        // Page-level repeats go on the main handler and all others on the UI handler.
        if ("page".equalsIgnoreCase(this.currentAction)) {
            handler = this.activity.getMainHandler();
        } else {
            handler = this.activity.getUiHandler();
        }
        handler.postDelayed(new RepeatingAction(parseDuration, this.actionData, jsonData, handler), (long) parseDuration);
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Fails only when the target page, its view wrapper, its view or the effect name is missing.
     * An unknown effect does nothing and still reports success.
     */
    private JsonData playAnimation(JsonData jsonData, JsonData jsonData2) {
        if (resolveTargetPage() == null) {
            jsonData2.put("status", "failed");
            return jsonData2;
        }
        if (resolveTargetPage().getViewWrapper() == null) {
            jsonData2.put("status", "failed");
            return jsonData2;
        }
        if (resolveTargetPage().getViewWrapper().getView() == null) {
            jsonData2.put("status", "failed");
            return jsonData2;
        }
        String actionDataValue = getActionDataValue("targetEffect");
        if (TextUtils.isEmpty(actionDataValue)) {
            jsonData2.put("status", "failed");
            return jsonData2;
        }
        String stringValue = this.actionData.getStringValue("duration");
        // With no duration given, animations last 500.
        int parseDuration = !TextUtils.isEmpty(stringValue) ? ParseUtils.parseDuration(stringValue) : 500;
        switch (actionDataValue.toUpperCase()) {
            case "ZOOMINOUT": {
                // A new zoom in/out only starts once the previous one has completed
                if (!TextUtils.isEmpty(resolveTargetPage().getAnalyticsName()) && !resolveTargetPage().getAnalyticsName().equalsIgnoreCase("Completed")) {
                    break;
                }
                Animation createAnimation = AnimationUtils2.createAnimation(resolveTargetPage().getActivity(), "ZoomInOut");
                resolveTargetPage().getViewWrapper().getView().startAnimation(createAnimation);
                resolveTargetPage().setAnalyticsName("Started");
                this.activity.getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CcmdActionHandler.this.resolveTargetPage().setAnalyticsName("Completed");
                    }
                }, createAnimation.getDuration() * 2L);
                break;
            }
            case "ZOOMIN": {
                Animation animation = AnimationUtils2.createAnimation(resolveTargetPage().getActivity(), "ZoomIn");
                resolveTargetPage().getViewWrapper().getView().startAnimation(animation);
                break;
            }
            case "ZOOMOUT": {
                Animation animation = AnimationUtils2.createAnimation(resolveTargetPage().getActivity(), "ZoomOut");
                resolveTargetPage().getViewWrapper().getView().startAnimation(animation);
                break;
            }
            case "PROGRESSFILL": {
                UiComponent component2 = this.context;
                if (component2 instanceof ProgressComponent) {
                    View innerView = ((ProgressComponent) component2).getInnerView();
                    if (innerView == null) {
                        break;
                    }
                    AnimatorSet animatorSet2 = new AnimatorSet();
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(innerView, View.SCALE_X, new float[]{0.0f, 1.0f});
                    // The pivot sits at the left edge, so the bar grows from the left rather than
                    // from the centre.
                    innerView.setPivotX(0.0f);
                    innerView.setPivotY(0.0f);
                    objectAnimator.setDuration((long) parseDuration);
                    animatorSet2.playTogether(objectAnimator);
                    animatorSet2.start();
                }
                break;
            }
            case "PROGRESSMOVE":
                if (this.context instanceof ProgressComponent) {
                    // -1 marks a width that has not been measured yet. The distance is the parent
                    // width minus the target width, times the progress fraction. For example, 300
                    // minus 50 at 0.4 moves the target to 100.
                    if (resolveTargetPage().getParent().getMeasuredWidth2() != -1 && resolveTargetPage().getMeasuredWidth2() != -1) {
                        float f2 = (float) (resolveTargetPage().getParent().getMeasuredWidth2() - resolveTargetPage().getMeasuredWidth2());
                        AnimationUtils2.animateTo(f2 * ((ProgressComponent) this.context).getProgressFraction(), resolveTargetPage(), parseDuration);
                        break;
                    }
                    // Widths are not measured yet, so move once the layout is done
                    resolveTargetPage().getViewWrapper().getView().getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutScaler(this, parseDuration));
                }
                break;
            case "PROGRESSCOUNTER": {
                UiComponent component = this.context;
                if (component instanceof ProgressComponent) {
                    float totalValue;
                    float progressValue;
                    if (component instanceof ProgressComponent) {
                        totalValue = ((ProgressComponent) component).getTotalValue();
                        progressValue = ((ProgressComponent) this.context).getProgressValue();
                    } else {
                        totalValue = this.actionData.getFloat("totalValue");
                        progressValue = this.actionData.getFloat("progressValue");
                    }
                    // Counts down from the total to what remains. For example, a total of 100 with
                    // 30 progress counts 100 to 70.
                    AnimationUtils2.animateRange(totalValue, totalValue - progressValue, resolveTargetPage(), parseDuration);
                }
                break;
            }
            case "COUNTER": {
                // Start defaults to 0. End comes from "end", else from the target's value when
                // numeric, else 0. Float.parseFloat throws NumberFormatException on non-numeric
                // start or end text.
                float f4 = 0.0f;
                float f = 0.0f;
                String stringValue2 = this.actionData.getStringValue("start");
                if (!TextUtils.isEmpty(stringValue2)) {
                    f4 = Float.parseFloat(stringValue2);
                }
                String stringValue3 = this.actionData.getStringValue("end");
                if (!TextUtils.isEmpty(stringValue3)) {
                    f = Float.parseFloat(stringValue3);
                } else if (DataTools.isNumeric(resolveTargetPage().getValue2())) {
                    f = Float.parseFloat(resolveTargetPage().getValue2());
                }
                AnimationUtils2.animateRange(f4, f, resolveTargetPage(), parseDuration);
                break;
            }
            default:
                break;
        }
        jsonData2.put("status", "success");
        return jsonData2;
    }

    private JsonData navigateToTarget(JsonData jsonData, JsonData jsonData2) {
        // The page names are compared without regard to case. When already on the target page,
        // only the action status is set and no navigation happens.
        String currentPage = this.activity.getCurrentPage();
        if (currentPage.equalsIgnoreCase(this.actionData.getStringValue("target"))) {
            ActionDispatcher.updateActionStatus(this.actionData, "success");
            return jsonData2;
        }
        ConfigManager.ConfigManagerHolder configManagerHolder = ConfigManager.holder;
        // Skip while another navigation is still running
        if (configManagerHolder.getConfig().getValue("GOTOINPROGRESS") != null) {
            ConfigManager config = configManagerHolder.getConfig();
            if (config.getValue("GOTOINPROGRESS").equalsIgnoreCase("running")) {
                // Returns without setting any status, so an overlapping navigation is dropped.
                return jsonData2;
            }
        }
        CcmdActivity ccmdActivity3 = this.activity;
        // Overlays are hidden before the navigation is posted to the UI thread.
        ccmdActivity3.hideOverlays();
        ccmdActivity3 = this.activity;
        ccmdActivity3.runOnUiThread(new GoToInProgressRunnable(this));
        return jsonData2;
    }

    private JsonData showToast(JsonData jsonData, JsonData jsonData2) {
        String str2 = this.actionData.getStringValue("message");
        // The message is formatted before display. Toast duration 0 is LENGTH_SHORT.
        str2 = DataTools.formatMessage(str2);
        CcmdActivity ccmdActivity2 = this.activity;
        if (ccmdActivity2 != null) {
            Toast.makeText(ccmdActivity2, str2, 0).show();
        } else {
            Logger.log(TAG, "Could not show toast as mCcmdActivity is null");
        }
        // Success is reported even when no toast could be shown.
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    private JsonData runAndReportSuccess(JsonData jsonData, JsonData jsonData2) {
        String str;
        CcmdActionHandler ccmdActionHandler;
        Activity activity2 = this.activity;
        if (Integer.parseInt("0") != 0) {
            ccmdActionHandler = null;
            str = null;
        } else {
            str = "success";
            // The result is displayed later on the UI thread, while finish and the success status
            // happen right away without waiting for it.
            activity2.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CcmdActionHandler.this.displayResult();
                }
            });
            ccmdActionHandler = this;
        }
        ccmdActionHandler.finish(str);
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Fails only when neither the target page nor a view tagged with the view id is found.
     */
    private JsonData refreshOrHideView(JsonData jsonData, JsonData jsonData2) {
        boolean z = true;
        if (resolveTargetPage() != null) {
            Activity activity2 = this.activity;
            activity2.runOnUiThread(Integer.parseInt("0") != 0 ? null : new Runnable() {
                @Override
                public void run() {
                    CcmdActionHandler.this.resolveTargetPage().setHidden();
                }
            });
        } else {
            // The tagged view is hidden on the calling thread, unlike the page branch, which posts
            // to the UI thread.
            View findViewByTag = this.activity.findViewByTag(this.viewId);
            if (findViewByTag != null) {
                // Visibility 4 is INVISIBLE, so the view keeps its space in the layout.
                findViewByTag.setVisibility(4);
            } else {
                z = false;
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

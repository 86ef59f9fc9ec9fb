package com.quaridor.ccmd.ui;
import android.os.Handler;
import android.view.View;
import app.action.ActionDispatcher;
import app.action.ActionParams;
import app.action.UiUtils;
import app.actiondata.ApiActionsLoader;
import app.actiondata.JsonData;
import actiondata.PageLoader;
import app.actiondata.VariableRegistry;
import app.rewards.RedeemPointsHandler;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.data.tools.FormulaEvaluator;
import com.melvero.common.event.EventTask;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CcmdActionHandler {
  private static final String TAG        = CcmdActivity.class.getSimpleName();
  private JsonData           actionData;
  private UiComponent        currentPage;
  private FormulaEvaluator   evaluator;
  private CcmdActionHandler  parent;
  private boolean            finished;
  private CcmdActivity       activity;
  private JsonData           savedData;
  private HashMap            valueMap;
  private String             statusMessage = "";
  private String             viewId        = "";
  // request commands already started, so each one is sent only once
  private Map                requestFlags  = new HashMap<>();
  private JsonData           requestData   = new JsonData();
  private int                index         = -1;

  private JsonData redeemPoints(JsonData sendData) {
    // The map only ever receives true, so a present key means the request was already started, and
    // a repeat call reports success without sending it again.
    if (requestFlags.containsKey("REDEEMPOINTS") && (Boolean) requestFlags.get("REDEEMPOINTS")) {
      sendData.putString("status", "success");
      return sendData;
    }

    JsonData requestData = new JsonData();
    if (actionData != null)
      requestData.putObject("actionsData", actionData);

    // The flag is set only after redeemPoints returns, so a call that throws leaves the request
    // open for another attempt.
    setCurrentPage("waiting");
    RedeemPointsHandler redeemPointsHandler = new RedeemPointsHandler();
    redeemPointsHandler.redeemPoints(this);
    requestFlags.put("REDEEMPOINTS", true);
    return sendData;
  }

  private String evaluateExpression(String key, JsonData data) {
    if (actionData.has("expression")) {
      String expression = actionData.getString("expression");
      // An empty expression returns "" without building an evaluator. A missing "expression" key
      // also returns "".
      if (expression.length() == 0)
        return "";
      String resolved = DataTools.resolveExpression(expression, null);
      return new FormulaEvaluator(resolved).evaluate(data);
    }
    return "";
  }

  private JsonData reportPermissions(JsonData result) {
    ApiActionsLoader.Companion.getInstance().startLoad(activity, "REPORTPERMISSIONS", requestData);

    result.putString("status", "success");
    return result;
  }

  private JsonData fetchMemberAttributes(JsonData workData, JsonData sendData) {
    if (requestFlags.containsKey("GETMEMBERATTRIBUTES") && (Boolean) requestFlags.get("GETMEMBERATTRIBUTES")) {
      sendData.putString("status", "success");
      return sendData;
    }

    // This local shadows the requestData field, so this request carries actionsData, while the
    // fetches that use the field send whatever the shared object holds.
    JsonData requestData = new JsonData();
    if (actionData != null)
      requestData.putObject("actionsData", actionData);

    ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETMEMBERATTRIBUTES", requestData);
    requestFlags.put("GETMEMBERATTRIBUTES", true);
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData restoreActivityStateX(JsonData workData, JsonData sendData) {
    // Success is reported as soon as the scanner opens. The scan result is not awaited here.
    activity.openBarcodeScanner();
    setCurrentPage("success");
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData restoreActivityStateY(JsonData workData, JsonData sendData) {
    activity.openCardScanner();
    setCurrentPage("success");
    sendData.putString("status", "success");
    return sendData;
  }

  private String getActionDataValue(String key) {
    return actionData.getString(key);
  }

  private JsonData fetchMemberBalance(JsonData workData, JsonData sendData) {
    if (requestFlags.containsKey("GETMEMBERBALANCE") && (Boolean) requestFlags.get("GETMEMBERBALANCE")) {
      sendData.putString("status", "success");
      return sendData;
    }

    JsonData requestData = new JsonData();
    if (actionData != null)
      requestData.putObject("actionsData", actionData);

    ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETMEMBERBALANCE", requestData);
    requestFlags.put("GETMEMBERBALANCE", true);
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData selectViewById(JsonData workData, JsonData sendData) {
    boolean      success = true;
    JsonData     result  = sendData;
    UiComponent  control = getCurrentPage();

    // An existing current page wins. The view lookup by viewId tag is only a fallback when no page
    // is set.
    if (control != null)
      getCurrentPage().select();
    else {
      View theView = activity.findViewByTag(viewId);

      if (theView != null)
        theView.setSelected(true);
      else
        success = false;
    }

    if (success) {
      setCurrentPage("success");
      result.putString("status", "success");
    }
    else {
      setCurrentPage("failed");
      result.putString("status", "failed");
    }

    return result;
  }

  private JsonData verifyAndReport(JsonData workData, JsonData sendData) {
    JsonData result = sendData;

    boolean found = SessionManager.getInstance().hasView(viewId);
    if (found) {
      setCurrentPage("success");
      result.putString("status", "success");
    }
    else {
      setCurrentPage("failed");
      result.putString("status", "failed");
    }
    return result;
  }

  private JsonData fetchMemberBalanceDetails(JsonData workData, JsonData sendData) {
    if (requestFlags.containsKey("GETMEMBERBALANCEDETAILS") && (Boolean) requestFlags.get("GETMEMBERBALANCEDETAILS")) {
      sendData.putString("status", "success");
      return sendData;
    }

    // Sends the shared requestData field, not a per-call copy holding actionsData.
    ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETMEMBERBALANCEDETAILS", requestData);
    requestFlags.put("GETMEMBERBALANCEDETAILS", true);
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData fetchUserPreferences(JsonData workData, JsonData sendData) {
    if (requestFlags.containsKey("GETUSERPREFERENCES") && (Boolean) requestFlags.get("GETUSERPREFERENCES")) {
      sendData.putString("status", "success");
      return sendData;
    }

    ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETUSERPREFERENCES", requestData);
    requestFlags.put("GETUSERPREFERENCES", true);
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData fetchMemberProfile(JsonData workData, JsonData sendData) {
    if (requestFlags.containsKey("GETMEMBERPROFILE") && (Boolean) requestFlags.get("GETMEMBERPROFILE")) {
      sendData.putString("status", "success");
      return sendData;
    }

    ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETMEMBERPROFILE", requestData);
    requestFlags.put("GETMEMBERPROFILE", true);
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData showTab(JsonData workData, JsonData sendData) {
    UiComponent page = getCurrentPage();
    if (page == null) {
      String pageName = activity.getPageName();
      // With no current page, the page the activity names is loaded and searched for viewId. A
      // miss leaves currentPage null, and the action fails below.
      currentPage = PageLoader.getInstance().loadPage(pageName, actionData, activity).findComponent(viewId, null);
    }

    if (getCurrentPage() != null && getCurrentPage() instanceof TabbedPage) {
      TabbedPage tabbedPage = (TabbedPage) getCurrentPage();
      tabbedPage.selectTab(actionData.getString("tabName"));
      setCurrentPage("success");
      sendData.putString("status", "success");
      return sendData;
    }

    setCurrentPage("failed");
    sendData.putString("status", "failed");
    return sendData;
  }

  private JsonData reloadCurrentPage(JsonData workData, JsonData sendData) {
    UiComponent page = getCurrentPage();
    if (page == null)
      resolveCurrentPage();

    if (page == null) {
      setCurrentPage("failed");
      sendData.putString("status", "failed");
      return sendData;
    }

    String pageName    = page.getName();
    // The refresh request name is derived from the page name and is sent with an empty body.
    String requestName = UiUtils.toRequestName(pageName);
    ApiActionsLoader.Companion loaderCompanion = ApiActionsLoader.Companion;
    loaderCompanion.getInstance().refresh(activity, requestName, new JsonData());

    setCurrentPage("success");
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData fetchEarnedOfferLocations(JsonData workData, JsonData sendData) {
    if (requestFlags.containsKey("GETLOCATIONSFOREARNEDOFFER") && (Boolean) requestFlags.get("GETLOCATIONSFOREARNEDOFFER")) {
      sendData.putString("status", "success");
      return sendData;
    }

    // Unlike the fetches above, the flag is set before the load starts, so if startLoad throws,
    // the request is still marked as started and is never sent again.
    requestFlags.put("GETLOCATIONSFOREARNEDOFFER", true);

    ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETLOCATIONSFOREARNEDOFFER", requestData);
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData fetchLoyaltyCards(JsonData workData, JsonData sendData) {
    if (requestFlags.containsKey("GETLOYALTYCARDS") && (Boolean) requestFlags.get("GETLOYALTYCARDS")) {
      sendData.putString("status", "success");
      return sendData;
    }

    requestFlags.put("GETLOYALTYCARDS", true);

    ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETLOYALTYCARDS", requestData);
    sendData.putString("status", "success");
    return sendData;
  }

  private JsonData applyTypedValue(JsonData workData) {
    // The status is written into workData, the only argument. setVariable receives type, value and
    // name in that order.
    String varName = actionData.getString("target");
    String valueExp = DataTools.resolveValue(actionData.getString("value"));
    String varType = actionData.getString("type");

    boolean success = VariableRegistry.getInstance().setVariable(varType, valueExp, varName);
    if (success) {
      setCurrentPage("success");
      workData.putString("status", "success");
    } else {
      setCurrentPage("failed");
      workData.putString("status", "failed");
    }

    return workData;
  }

  private boolean hasSpecialCharacters(String string) {
    // Matches any character other than an ASCII letter, digit, underscore or space. For example,
    // "a_b 1" gives false, "a-b" gives true, and "" gives false.
    Pattern pattern = Pattern.compile("[^A-Za-z0-9_ ]");
    Matcher m       = pattern.matcher(string);

    return m.find();
  }

  class SubmitPaymentCardTask implements EventTask {
    private final CcmdActionHandler owner;
    SubmitPaymentCardTask(CcmdActionHandler owner) {
      this.owner = owner;
    }

    @Override
    public void onEvent() {
        ActionParams.ParamMerger merger = ActionParams.merger;
        JsonData requestData = new JsonData();
        // cmd is set after the merge, so it replaces any cmd carried in the result data.
        requestData = merger.mergeParams(requestData, owner.getResultData());
        requestData.putString("cmd", "SUBMITPAYMENTCARD");
        ActionDispatcher.forwardAction(owner, requestData);
    }
  }

  private class RepeatingAction implements Runnable {
    int      delay;
    JsonData data;
    JsonData formBody;
    Handler  handler;

    public RepeatingAction(int delay, JsonData data, JsonData formBody, Handler handler) {
      super();

      this.delay    = delay;
      this.data     = data;
      this.formBody = formBody;
      this.handler  = handler;
    }

    @Override
    public void run() {
      // A null data ends the cycle without running any actions.
      if (data != null) {
        executeActions(formBody);

        // Each repeat posts a new instance with a fresh page-state snapshot, so later runs act on
        // current form values. The delay is in milliseconds, and the chain stops once "repeat"
        // reads false.
        if (data.getBoolean("repeat"))
          handler.postDelayed(new RepeatingAction(delay, data, getPageState(CcmdActionHandler.this), handler), delay);
      }
    }
  }

}

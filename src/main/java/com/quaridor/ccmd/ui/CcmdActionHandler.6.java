package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import com.outsitenetworks.citgo.R;
import com.melvero.common.event.EventTask;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import app.action.ActionDispatcher;
import app.action.ActionParams;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;
import app.crypto.CipherUtils;
import app.crypto.Logger;
import app.network.BackgroundRunner;
import com.quaridor.ccmd.data.tools.DataTools;
import result.ActionResult;

public class CcmdActionHandler {
   private static final String TAG = CcmdActivity.class.getSimpleName();
   private String key;
   private JsonData actionData;
   private String statusMessage = "";
   private JsonData pendingData;
   private String viewId = "";
   private Map requestFlags = new HashMap<>();
   private UiComponent childPage;
   private JsonData requestData = new JsonData();
   private UiComponent controller;
   private JsonData formData;
   private int index = -1;
   private String currentAction;
   private View view;
   private CcmdActivity activity;
   private CcmdActionHandler parent;
   private Stack actionStack = new Stack<>();

   private JsonData saveUserPreferences(JsonData params, JsonData resultData) {
      JsonData obj = this.requestData.getObject("actionsData");
      // The view supplies the preference id and opt-in state only when actionsData lacks a
      // preferenceId. A SwitchCompat gives its checked state; any other view falls back to the
      // controller's selection.
      if (!obj.has("preferenceId")) {
         View targetView = this.view;
         if (targetView != null) {
            if (targetView.getTag(R.id.action_param_tag) != null) {
               obj.put("preferenceId", this.view.getTag(R.id.action_param_tag).toString());
            }

            if (this.view instanceof SwitchCompat) {
               obj.put("optInstatus", ((SwitchCompat)this.view).isChecked());
            } else {
               obj.put("optInstatus", this.controller.isSelected());
            }
         }
      }

      ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SETUSERPREFERENCES", this.requestData);
      this.finish("success");
      resultData.put("status", "failed");
      return resultData;
   }

   private void checkEligibility(JsonData resultData) {
      // Success or failure follows only the boolean returned by performAction for the current
      // action data.
      boolean result = this.activity.performAction(this.actionData);
      if (result) {
         this.finish("success");
         resultData.put("status", "success");
      } else {
         this.finish("failed");
         resultData.put("status", "failed");
      }

   }

   private JsonData getPersonalPrice(JsonData params, JsonData resultData) {
      // A true flag means this handler already started the load, so later calls report success
      // without loading again. Nothing in this class clears these flags.
      if (this.requestFlags.containsKey("GETPERSONALPRICE") && (Boolean)this.requestFlags.get("GETPERSONALPRICE")) {
         resultData.put("status", "success");
         return resultData;
      } else {
         ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETPERSONALPRICE", this.requestData);
         this.requestFlags.put("GETPERSONALPRICE", true);
         resultData.put("status", "success");
         return resultData;
      }
   }

   private JsonData revealView(JsonData params, JsonData resultData) {
      boolean isDone = false;
      UiComponent page = this.resolveTargetPage();
      if (page != null) {
         // Expanding must run on the UI thread. Success is reported before the posted expand
         // actually runs.
         this.activity.runOnUiThread(new Runnable() {
            public void run() {
               CcmdActionHandler.this.resolveTargetPage().expand();
            }
         });
         isDone = true;
      } else {
         // When no page resolves, the view tagged with viewId is made visible instead (0 is
         // View.VISIBLE). Failure is reported only when neither is found.
         View view = this.activity.findViewByTag(this.viewId);
         if (view != null) {
            view.setVisibility(0);
            isDone = true;
         }
      }

      if (isDone) {
         this.finish("success");
         resultData.put("status", "success");
      } else {
         this.finish("failed");
         resultData.put("status", "failed");
      }

      return resultData;
   }

   private void resolveTarget() {
      String target = this.actionData.getString("target");
      // Only targets starting with "|~" get placeholder substitution. The result is written back
      // so the popup and later reads see the resolved target.
      if (target.startsWith("|~")) {
         target = DataTools.replacePlaceholders(target, this.controller.buildStaticParameters());
         this.actionData.put("target", target);
      }

      this.activity.showPopup(this.actionData);
   }

   class SubmitPaymentCardTask implements EventTask {
      private final CcmdActionHandler owner;

      SubmitPaymentCardTask(CcmdActionHandler owner) {
         this.owner = owner;
      }

      public void onEvent() {
         // Builds the command from the owner's current result data merged with empty params, then
         // forwards it as SUBMITPAYMENTCARD.
         ActionParams.ParamMerger merger = ActionParams.merger;
         JsonData params = new JsonData();
         JsonData resultData = this.owner.getResultData();
         JsonData merged = merger.mergeParams(params, resultData);
         merged.put("cmd", "SUBMITPAYMENTCARD");
         ActionDispatcher.forwardAction(this.owner, merged);
      }
   }

   private JsonData getRetailerCards(JsonData params, JsonData resultData) {
      if (this.requestFlags.containsKey("GETRETAILERCARDS") && (Boolean)this.requestFlags.get("GETRETAILERCARDS")) {
         resultData.put("status", "success");
         return resultData;
      } else {
         ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETRETAILERCARDS", this.requestData);
         this.requestFlags.put("GETRETAILERCARDS", true);
         resultData.put("status", "success");
         return resultData;
      }
   }

   private JsonData markSuccess(JsonData params, JsonData resultData) {
      this.finish("success");
      resultData.put("status", "success");
      return resultData;
   }

   private ActionResult finishSignup() {
      this.activity.logout(new JsonData());
      return null;
   }

   private JsonData getRetailerDetails(JsonData params, JsonData resultData) {
      ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETRETAILERDETAILS", this.requestData);
      resultData.put("status", "success");
      return resultData;
   }

   private JsonData resolveTargetOnUi(JsonData params, JsonData resultData) {
      // The popup has to be shown from the UI thread. No status is set here, so resultData comes
      // back as passed in.
      this.activity.runOnUiThread(() -> {
         this.resolveTarget();
      });
      return resultData;
   }

   private JsonData getRetailers(JsonData params, JsonData resultData) {
      if (this.requestFlags.containsKey("GETRETAILERS") && (Boolean)this.requestFlags.get("GETRETAILERS")) {
         resultData.put("status", "success");
         return resultData;
      } else {
         // The flag is set before the stored-data check, so a second call is skipped even when the
         // first one found retailer details and started no load.
         this.requestFlags.put("GETRETAILERS", true);
         // Any earlier matching range data and its selected retailer are cleared on every first
         // call, whether or not the retailers list is reloaded.
         AppDataStore.getInstance().putData("MatchingLoyaltyCardRangeData", null, "no");
         VariableRegistry.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
         JsonData retailerDetailsData = AppDataStore.getInstance().getData("RetailerDetailsData");
         // A missing or empty RetailerDetailsData map triggers the load; any stored entries make
         // it skip the request.
         if (retailerDetailsData == null || retailerDetailsData.size() <= 0) {
            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETRETAILERS", this.requestData);
         }

         resultData.put("status", "success");
         return resultData;
      }
   }

   private JsonData submitSignup(JsonData params, JsonData resultData) {
      boolean valid = this.validateForm(this.view);
      if (valid && this.formData != null) {
         this.requestData.putObject("formData", this.formData);
         ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SUBMITSIGNUP", this.requestData);
         // The biometric step is pushed onto the action stack before the background logout starts.
         JsonData actionActivationRelationship = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
         this.actionStack.push(actionActivationRelationship);
         // finishSignup logs out off the calling thread and returns no result.
         BackgroundRunner.run(() -> {
            return this.finishSignup();
         });
         resultData.put("status", "success");
         return resultData;
      } else {
         this.finish("failed");
         resultData.put("status", "failed");
         return resultData;
      }
   }

   private JsonData getRetailerRules(JsonData params, JsonData resultData) {
      if (this.requestFlags.containsKey("GETRETAILERRULES") && (Boolean)this.requestFlags.get("GETRETAILERRULES")) {
         resultData.put("status", "success");
         return resultData;
      } else {
         ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETRETAILERRULES", this.requestData);
         this.requestFlags.put("GETRETAILERRULES", true);
         resultData.put("status", "success");
         return resultData;
      }
   }

   /**
    * The status is written into the given params object itself, which is also what gets returned.
    */
   private JsonData submitCheckIn(JsonData params) {
      ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SUBMITCHECKIN", this.requestData);
      params.put("status", "success");
      return params;
   }

   private JsonData getRewardsInProgress(JsonData params, JsonData resultData) {
      if (this.requestFlags.containsKey("GETREWARDSINPROGRESS") && (Boolean)this.requestFlags.get("GETREWARDSINPROGRESS")) {
         resultData.put("status", "success");
         return resultData;
      } else {
         JsonData data = new JsonData();
         if (this.actionData != null) {
            data.putObject("actionsData", this.actionData);
         }

         // Unlike the other loaders, this request is built fresh and carries only actionsData, not
         // the shared requestData.
         ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETREWARDSINPROGRESS", data);
         this.requestFlags.put("GETREWARDSINPROGRESS", true);
         resultData.put("status", "success");
         return resultData;
      }
   }

   private JsonData submitPaymentCard(JsonData params, JsonData resultData) {
      Logger.debug("frictionDebugging*** ", "Submit PaymentCard ");

      JsonData txnTokenData = AppDataStore.getInstance().getData("TxnTokenData");
      JsonData token = null;
      if (txnTokenData != null) {
         token = txnTokenData.getObject("token");
      }

      boolean valid = this.validateForm(this.view);
      // Fails unless the form validates, form data exists, and TxnTokenData holds a token object
      // with a non-empty txnToken.
      if (!valid || this.formData == null || token == null || TextUtils.isEmpty(token.getString("txnToken"))) {
         this.finish("failed");
         resultData.put("status", "failed");
         return resultData;
      } else {
         String txnToken = token.getString("txnToken");
         JsonData data = new JsonData();
         Iterator iterator = this.formData.keys();

         // Card number and expiry fields are encrypted with the transaction token and masked in the form data
         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            // Only these three keys, matched case-insensitively, are encrypted. All other fields
            // are copied unchanged into the secure request.
            if (!key.equalsIgnoreCase("CardNumberInput") && !key.equalsIgnoreCase("ExpirationMonthInput") && !key.equalsIgnoreCase("ExpirationYearInput")) {
               data.put(key, this.formData.getString(key));
            } else {
               String cardNumberInput = this.formData.getString(key);
               cardNumberInput = CipherUtils.encryptAes(txnToken, cardNumberInput);
               data.put(key, cardNumberInput);
               this.formData.put(key, "XXXXXXXXXX");
            }
         }

         // Clearing the form and the stored token means each token serves one submission. Another
         // submit fails at the check above until new TxnTokenData is stored.
         this.formData = new JsonData("{}");
         AppDataStore.getInstance().putData("TxnTokenData", null, "secure");
         this.requestData.putObject("secureFormData", data);
         ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SUBMITPAYMENTCARD", this.requestData);
         resultData.put("status", "success");
         return resultData;
      }
   }

   private JsonData getSecurityQuestions(JsonData params, JsonData resultData) {
      if (this.requestFlags.containsKey("GETSECURITYQUESTIONS") && (Boolean)this.requestFlags.get("GETSECURITYQUESTIONS")) {
         resultData.put("status", "success");
         return resultData;
      } else {
         // The flag is set before validation, so a failed validation still blocks a later
         // GETSECURITYQUESTIONS call from this handler.
         this.requestFlags.put("GETSECURITYQUESTIONS", true);
         boolean valid = this.validateForm(this.view);
         if (valid && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETSECURITYQUESTIONS", this.requestData);
            resultData.put("status", "success");
            return resultData;
         } else {
            this.finish("failed");
            resultData.put("status", "failed");
            return resultData;
         }
      }
   }
}

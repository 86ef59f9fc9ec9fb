package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import com.outsitenetworks.citgo.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.event.EventTask;

import app.action.ActionDispatcher;
import app.action.ActionParams;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.PreferenceSelection;
import crypto.ExpiryTime;
import app.crypto.Logger;
import app.crypto.ViewState;
import com.quaridor.ccmd.data.tools.DataTools;
import java.util.HashMap;
import java.util.Map;

import result.ActionResult;

public class CcmdActionHandler {
    private static final String TAG = CcmdActivity.class.getSimpleName();

    private CcmdActivity activity;
    private UiComponent context;
    private View view;
    private String actionName;
    private JsonData actionData;
    private JsonData formData;

    private String statusMessage = "";
    private String viewId = "";
    /**
     * Keys are command names; the value is true once that command's load has started.
     */
    private Map requestFlags = new HashMap<>();// for data load control
    private JsonData requestData = new JsonData();
    private HashMap cache ;
    private int index = -1;

    class SubmitPaymentCardTask implements EventTask {
        private final CcmdActionHandler handler;

        SubmitPaymentCardTask(CcmdActionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onEvent() {
            // The result data is merged into a fresh JsonData, and "cmd" is set after the merge,
            // so it overrides any "cmd" carried in the result data.
            JsonData resultData = ActionParams.merger.mergeParams(new JsonData(), handler.getResultData());
            resultData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.forwardAction(handler, resultData);
        }
    }

    private JsonData fetchPaymentCardConfig(JsonData data, JsonData result) {
        // A key with no entry counts as not yet requested. Only true is ever stored, so a stored
        // value must be a Boolean for this cast.
        boolean bCalled = requestFlags.containsKey("GETPAYMENTCARDCONFIG") && (boolean)requestFlags.get("GETPAYMENTCARDCONFIG");
        if(bCalled == true){ // this is a data return. have to continue
            result.putString("status", "success");
        } else {
            // On the first call the load starts and the flag is set, so a later call with the same
            // flag is treated as the data return and does not load again. Both paths report
            // success, because the data itself arrives later.
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETPAYMENTCARDCONFIG", requestData);
            requestFlags.put("GETPAYMENTCARDCONFIG", true);
            result.putString("status", "success");
        }
        return result;
    }
    private JsonData submitProfileUpdate(JsonData data, JsonData result) {
        // validateForm replaces formData before this null check, so the check sees the freshly
        // collected fields.
        if(validateForm(view) == true && formData != null){
            requestData.putJson("formData", formData);
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "SUBMITPROFILEUPDATE", requestData);
            result.putString("status", "success");
        } else {
            finish("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    private JsonData applyProperty(JsonData data, JsonData result) {

        // A one-element array lets the Runnable below write the outcome back to this method.
        final boolean[] bDone = {false};
        if (resolveTargetPage() == null) {
            result.putString("status", "failed");
            return result;
        }

        String key = getActionDataValue("property");
        String str = getActionDataValue("value");
        String value = DataTools.resolveValue(str, null);

        // Values containing "|~" skip the type conversion and keep the resolved value as is.
        if (!str.contains("|~")) {
            switch (key) {
                case "visibility": {
                    // Visibility text is normalised through ViewState. An empty evaluation keeps
                    // the resolved value.
                    String v = evaluateExpression("value", data);
                    if (!TextUtils.isEmpty(v)) {
                        ViewState viewState = new ViewState(v);
                        value = viewState.toString();
                    }
                    break;
                }
                case "value": {
                    String v = evaluateExpression("value", data);
                    if (!TextUtils.isEmpty(v)) {
                        value = v;
                    }
                    break;
                }
                default:
                    // Other properties pass the resolved value unchanged.
                    Logger.e(TAG, "Type conversion not needed. : " + key);
            }
        }

        final String[] keyArr = {key};
        final String[] valueArr = {value};
        final String[] finalValue = valueArr;
        // runOnUiThread runs the Runnable at once only when already on the UI thread; otherwise it
        // is queued, and bDone is read before it has run.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                bDone[0] = resolveTargetPage().updateData(keyArr, finalValue);
            }}
        );

        if(bDone[0] == true){
            finish("success");
            result.putString("status", "success");
        } else {
            finish("failed");
            result.putString("status", "failed");
        }

        return result;
    }
    private JsonData fetchOffersByCategory(JsonData data, JsonData result) {
        boolean bCalled = requestFlags.containsKey("GETOFFERSBYCATEGORY") && (boolean)requestFlags.get("GETOFFERSBYCATEGORY");
        if(bCalled == true){ // this is a data return.
            result.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETOFFERSBYCATEGORY", requestData);
            requestFlags.put("GETOFFERSBYCATEGORY", true);
            result.putString("status", "success");
        }
        return result;
    }
    private JsonData fetchOffersByRetailer(JsonData data, JsonData result) {
        boolean bCalled = requestFlags.containsKey("GETOFFERSBYRETAILER") && (boolean)requestFlags.get("GETOFFERSBYRETAILER");
        if(bCalled == true){ // this is a data return.
            result.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETOFFERSBYRETAILER", requestData);
            requestFlags.put("GETOFFERSBYRETAILER", true);
            result.putString("status", "success");
        }
        return result;
    }
    private JsonData fetchOfferDetails(JsonData data, JsonData result) {
        boolean bCalled = requestFlags.containsKey("GETOFFERDETAILS") && (boolean)requestFlags.get("GETOFFERDETAILS");
        if(bCalled == true){ // this is a data return. have to continue
            result.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(activity,"GETOFFERDETAILS", requestData);
            requestFlags.put("GETOFFERDETAILS", true);
            result.putString("status", "success");
        }
        return result;
    }
    private JsonData fetchPaymentTerms(JsonData data, JsonData result) {
        boolean bCalled = requestFlags.containsKey("GETPAYMENTTERMS") && (boolean)requestFlags.get("GETPAYMENTTERMS");
        if(bCalled == true){ // this is a data return.
            result.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(activity,"GETPAYMENTTERMS", requestData);
            requestFlags.put("GETPAYMENTTERMS", true);
            result.putString("status", "success");
        }
        return result;
    }

    private JsonData storeSessionData(JsonData data, JsonData result) {
        String key = actionData.getString("key");
        if (key.contains("|~")) {
            key = DataTools.resolveKey(key);
        }
        String strVal = actionData.getString("value");
        String strExpiry = actionData.getString("expiry");
        // The first dot segment names the table and the rest is the key inside it. For example,
        // "SessionData.user.name" gives table "SessionData" and key "user.name". With no dot,
        // indexOf returns -1, so both parts are the whole key.
        String[] fullKey = key.split("\\.");
        String tableKey = fullKey[0];
        String dataKey = key.substring(key.indexOf(".") + 1);
        JsonData saveData = new JsonData();
        saveData.putString("key", key);

        String value = DataTools.resolveValue(strVal, null);
        String type = "";
        if (actionData.has("type")) {
            type = actionData.getString("type");
        }

        // Values starting with "{" are stored as nested JSON; anything else is stored as a plain
        // value.
        if(value.startsWith("{") ) {
            saveData.putJson("value", new JsonData(value));
        }
        else {
            saveData.putValue("value", value);
        }
        if(!TextUtils.isEmpty(strExpiry)) {
            // set Expiry date
            saveData.putEntry("expiry", new ExpiryTime(strExpiry).value());
        }

        switch (tableKey) {
            case "SessionData": {
                // Session and install entries keep the whole record (key, value and optional
                // expiry). They are saved with type "no" and "persist" respectively.
                JsonData all_sessionData = AppDataStore.getInstance().getData("Internal_SessionData");
                if(all_sessionData == null || all_sessionData.isEmpty()){
                    all_sessionData = new JsonData();
                }

                all_sessionData.putJson(dataKey, saveData);

                AppDataStore.getInstance().saveWithType("Internal_SessionData", all_sessionData, "no");
                break;
            }
            case "InstallData": {
                JsonData all_installData = AppDataStore.getInstance().getData("Internal_InstallData");
                if(all_installData == null || all_installData.isEmpty()){
                    all_installData = new JsonData();
                }

                all_installData.putJson(dataKey, saveData);

                AppDataStore.getInstance().saveWithType("Internal_InstallData", all_installData, "persist");
                break;
            }
            default: {
                JsonData dataStore = AppDataStore.getInstance().getData(tableKey);

                if(dataStore == null || dataStore.isEmpty()){
                    dataStore = new JsonData();
                }

                // Other tables store the full record only when an expiry is set; otherwise they
                // store just the value.
                if (saveData.has("expiry")) {
                    dataStore.putJson(dataKey, saveData);
                } else if (value.startsWith("{") ) {
                    dataStore.putJson(dataKey, new JsonData(value));
                } else {
                    dataStore.putValue(dataKey, value);
                }
                // Without a "type" in the action data, the table is saved with the store's default
                // handling.
                if(type == null || type.isEmpty()) {
                    AppDataStore.getInstance().save(tableKey, dataStore);
                } else {
                    AppDataStore.getInstance().saveWithType(tableKey, dataStore, type);
                }
                break;
            }
        }

        finish("success");
        result.putString("status", "success");
        return result;
    }

    private JsonData updateUserPreference(JsonData data, JsonData result) {
        boolean enroll = false;

        JsonData actionsData = requestData.getJson("actionsData");
        String preference_id = "";
        // When the request lacks a preference id, it is taken from the view's tag. The opt-in
        // state comes from a switch, or from the component's selection. With no view, neither is
        // filled in.
        if(!actionsData.has("preferenceId")) {
            if (view != null) {
                if(view.getTag(R.id.action_param_tag) != null) {
                    preference_id = view.getTag(R.id.action_param_tag).toString();
                    actionsData.putString("preferenceId", preference_id);
                }
                if (view instanceof SwitchCompat) {
                    actionsData.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                }else{
                    actionsData.putBoolean("optInstatus", context.isSelected());
                }
            }
        } else {
            preference_id = actionsData.getString("preferenceId");
        }
        boolean bOptinStatus = actionsData.getBoolean("optInstatus");

        // Opting out always sends the update. Opting in sends it only if this preference is
        // selected under the current action id; otherwise the selection is reset.
        if(bOptinStatus == false) {
            enroll = true;
        }
        if(bOptinStatus == true && PreferenceSelection.Companion.isSelected(getActionId(), preference_id))
            enroll = true;

        if(enroll == true) {
            // The listener is registered before the load starts, so the preference list is
            // reloaded once the update event fires.
            EventManager.addEventTask("UserPreferenceUpdated", new EventTask() {
                @Override
                public void onEvent() {
                    JsonData jsonData = new JsonData();
                    jsonData.putString("cmd", "GETUSERPREFERENCES");
                    ActionDispatcher.runData(jsonData);
                }
            });
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "SETUSERPREFERENCES", requestData);
        } else {
            PreferenceSelection.Companion.reset(this);
        }

        finish("success");
        result.putString("status", "failed");
        return result;
    }

    private boolean validateForm(View v){
        boolean bResult;
        // formData is rebuilt on every call. Without a context, the form passes with empty
        // formData.
        formData = new JsonData();
        if(context ==null) return true;
        bResult = validateAndCollect(context.root);

        if(bResult == false){
            activity.showRequiredFieldError();
        }
        return bResult;
    }

    private void displayResult() {
        activity.onBackNavigation(actionData);
    }

    /**
     * Logs out with an empty payload and always returns null.
     */
    private ActionResult sendEmptyPayload() {
        JsonData payload = new JsonData();
        activity.logout(payload);
        return null;
    }



}

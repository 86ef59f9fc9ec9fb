package com.quaridor.ccmd.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import app.account2.BiometricHelper;
import app.action.ActionDispatcher;
import app.action.ActionParams;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppDataStore;
import app.actiondata.DataList;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;
import app.crypto.Logger;
import app.functions.Task;
import app.location.LocationPermissions;
import app.network.BackgroundRunner;
import com.quaridor.ccmd.data.tools.CardRangeValidator;
import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.common.event.EventTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CcmdActionHandler {
	private String statusMessage = "";
	private static final String TAG = CcmdActivity.class.getSimpleName();	

	private UiComponent context;
	private CcmdActionHandler parent;
	private CcmdActivity activity;
	private JsonData actionData;
	private JsonData requestData = new JsonData();
	private Map requestFlags = new HashMap<>();

	private String actionType;
	private String actionName;
	private String activeTarget;
	private String currentAction;
	private String key;
	private String viewId = "";
	private Stack actionStack = new Stack();
	private JsonData formData;
	private View view;
	private int index = -1;
		
	public void executeAction(JsonData result) {
		finish("running");
		execute(result, new JsonData());
		JsonData response = new JsonData();
		response.putJson("action", response);
	}
	
	/**
	 * Each entry in "actions" gets its own handler and runs in order with the same result.
	 * actionData must hold an "actions" array.
	 */
	public void executeActions(JsonData result) {
		for (Object object: actionData.getArray("actions")) {
			JsonData actionData = (JsonData)object;
			CcmdActionHandler action = new CcmdActionHandler(resolveTargetPage(), actionData, activity, view);
			action.executeAction(result);
		}
	}
		
	/**
	 * Permission is only requested when no CurrentLocation is stored. The status is success
	 * whether or not it is granted.
	 */
	private JsonData requestLocation(JsonData params, JsonData result) {
		JsonData data = AppDataStore.getInstance().getData("CurrentLocation");
		if (data == null) {
			LocationPermissions.request();
		}
		finish("success");
		result.putString("status", "success");
		return result;
	}
		
	private JsonData callPhone(JsonData params, JsonData result) {
		JsonData actionData = new JsonData("{}");
		// The action is wrapped under its name so the permission request carries it. The call is
		// only attempted when permission is already granted. Otherwise the status is failed.
		actionData.putJson(actionName, this.actionData);
		boolean isPermissionGranted = activity.requestPermission(android.Manifest.permission.CALL_PHONE, context, actionData);
		boolean isCallSuccess = isPermissionGranted && AppActions.getInstance().callPhone(DataTools.resolveValue(this.actionData.getString("target"), null));
		if (isCallSuccess) {
			finish("success");
			result.putString("status", "success");
		}
		else {
			finish("failed");
			result.putString("status", "failed");
		}
		return result;
	}
	
	/**
	 * This reports success as soon as the load starts and never calls finish.
	 */
	private JsonData updateMemberAttributes(JsonData params, JsonData result) {
		JsonData data = new JsonData();
		if (actionData != null) {
			data.putJson("actionsData", this.actionData);
		}
		ApiActionsLoader.Companion.getAppContext().startLoad(activity, "UPDATEMEMBERATTRIBUTES", data);
		result.putString("status", "success");
		return result;
	}
	
	/**
	 * The resolved target page takes precedence over a view tagged with viewId. Finding neither
	 * still reports success.
	 */
	private JsonData disableView(JsonData params, JsonData result) {
		UiComponent page = resolveTargetPage();
		if (page != null) {
			page.disable();
		}
		else {
			View viewObj = activity.findViewByTag(viewId);
			if (viewObj != null) {
				viewObj.setEnabled(false);
			}
		}
		finish("success");
		result.putString("status", "success");
		return result;
	}
	
	/**
	 * Stores the list at the target key, projected to the field named by "key", under the dotted
	 * "dataContainer" path. For example, "Cart.items" gives the keys ["Cart", "items"], and the
	 * result is stored under "Cart". Any exception ends as "failed" and leaves result without a
	 * status.
	 */
	private JsonData storeDataContainer(JsonData params, JsonData result) {
		try {
			String key = actionData.optString("key");
			String dataContainer = actionData.optString("dataContainer");

			// The target may be wrapped in "|~" and "~|" markers, which are stripped to get the
			// store key.
			String containerKeys = actionData.optString("target").replace("|~", "").replace("~|", "").trim();
			JsonData dataContainerJsonData = new DataList(AppDataStore.getInstance().getList(containerKeys)).projectKey(key);
			ArrayList<String> keys = new ArrayList<String>(Arrays.asList(dataContainer.split("\\.")));
			dataContainerJsonData.wrapInPath(keys);
			AppDataStore.getInstance().update(keys.get(0), dataContainerJsonData);
			finish("success");
		}
		catch (Exception e) {
			finish("failed");
		}
		return result;
	}
	
	/**
	 * The requestFlags entry means this handler starts the load at most once. Later calls report
	 * success without loading again.
	 */
	private JsonData updateRetailerRules(JsonData params, JsonData result) {
		if (requestFlags.containsKey("UPDATERETAILERRULES") && requestFlags.get("UPDATERETAILERRULES").equals(true)) {
			result.putString("status", "success");
			return result;
		}
		ApiActionsLoader.Companion.getAppContext().startLoad(activity, "UPDATERETAILERRULES", requestData);
		requestFlags.put("UPDATERETAILERRULES", true);
		result.putString("status", "success");
		return result;
	}
	
	/**
	 * If a requirement popup is showing, the activate-offer action is pushed first and the
	 * close-popup action second, so the close-popup entry sits on top of the Stack.
	 */
	private JsonData updateOfferRequirementStatus(JsonData params, JsonData result) {
		Logger.debug("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
		JsonData frictionData = AppDataStore.getInstance().getData("Internal_FrictionData");
		if (frictionData != null && frictionData.has("currentRequirementPopUp")) {
			JsonData activateOfferActionData = frictionData.getJson("activateOfferActionData");
			// A "cmd" is only supplied when the stored activate-offer data has none.
			if (!activateOfferActionData.has("cmd")) {
				activateOfferActionData.putString("cmd", "ACTIVATEOFFER");
			}
			actionStack.push(activateOfferActionData);
			String closePopupAction = new StringBuilder("{")
					.append("\"").append("cmd").append("\":\"").append("CLOSECUSTOMPOPUP").append("\",")
					.append("\"").append("target").append("\":\"").append(frictionData.optString("currentRequirementPopUp")).append("\",")
					.append("\"").append("targetEffect").append("\":\"").append("FadeOut").append("\"")
					.append("}").toString();
			Logger.debug("frictionDebugging*** ", "closeCustomPopupAction = "+closePopupAction);
			actionStack.push(new JsonData(closePopupAction));
		}
		ApiActionsLoader.Companion.getAppContext().startLoad(activity, "UPDATEOFFERREQUIREMENTSTATUS", requestData);
		requestFlags.put("UPDATEOFFERREQUIREMENTSTATUS", true);
		result.putString("status", "success");
		return result;
	}
	
	private JsonData enableView(JsonData params, JsonData result) {
		UiComponent page = resolveTargetPage();
		if (page != null) {
			page.enable();
		}
		else {
			View viewObj = activity.findViewByTag(viewId);
			if (viewObj != null) {
				viewObj.setEnabled(true);
			}
		}
		finish("success");
		result.putString("status", "success");
		return result;
	}
	
	/**
	 * The fingerprint path needs params and uses them as the form data without validating the
	 * form. Neither success path calls finish.
	 */
	private JsonData submitLogin(JsonData params, JsonData result) {
		JsonData data = new JsonData();
		Task submit = () -> sendEmptyPayload();

		if (params != null && actionData.getBoolean("isFingerprintLogin")) {
			data.putJson("formData", params);
			data.putJson("actionsData", actionData);
			ApiActionsLoader.Companion.getAppContext().startLoad(activity, "SUBMITLOGIN", data);
			BackgroundRunner.run(submit);
			result.putString("status", "success");
			return result;
		}
		if (validateForm(view) && formData != null) {
			data.putJson("formData", formData);
			data.putJson("actionsData", actionData);
			ApiActionsLoader.Companion.getAppContext().startLoad(activity, "SUBMITLOGIN", data);

			// When biometrics are available, an AcquireBiometricAuthentication entry is queued
			// after the login load starts.
			if (BiometricHelper.isAvailable()) {
				JsonData registerFingerprint = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
				actionStack.push(registerFingerprint);
			}
			BackgroundRunner.run(submit);
			result.putString("status", "success");
			return result;
		}
		
		finish("failed");
		result.putString("status", "failed");
		return result;
	}

	/**
	 * Works only when the context is a TextInputField. Values shorter than 8 characters clear any
	 * earlier matches and selection.
	 */
	private JsonData matchLoyaltyCardRetailers(JsonData params, JsonData result) {
		if (!(context instanceof TextInputField)) {
			finish("failed");
			result.putString("status", "failed");
			return result;
		}
		if (validateForm(view) && formData != null) {
			String value = formData.optString(context.getName());
			if (TextUtils.isEmpty(value) || value.length() < 8) {
				AppDataStore.getInstance().putData("MatchingLoyaltyCardRangeData", null, "no");
				VariableRegistry.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
			}
			else {
				JsonData retailersData = new JsonData("{}");
				JsonData retailerDetailsData = AppDataStore.getInstance().getData("RetailerDetailsData");
				if (retailerDetailsData == null) {
					finish("failed");
					result.putString("status", "failed");
					return result;
				}
				Iterator keys = retailerDetailsData.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					JsonData retailer = retailerDetailsData.getJson(key);
					if (CardRangeValidator.matchesCardRanges(value, retailer)) {
						retailersData.appendToArray("retailers", retailer);
					}
				}
				AppDataStore.getInstance().putData("MatchingLoyaltyCardRangeData", retailersData, "no");
				List retailersList = retailersData.getArray("retailers");
				// Exactly one match is selected automatically at index 0.
				if (retailersList.size() == 1) {
					VariableRegistry.getInstance().storeSelection("MatchingLoyaltyCardRangeData.retailers[selected]:0");
					finish("success");
					result.putString("status", "success");
					return result;
				}
				else if (retailersList.size() > 1 && actionData.has("cmd")) {
					List actionsList = actionData.getArray("conflictActions");
					if (actionsList.size() > 0) {
						InputMethodManager imm = (InputMethodManager) context.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						for (Object o : actionsList) {
							JsonData json = (JsonData) o;
							CcmdActionHandler handler = new CcmdActionHandler(resolveTargetPage(), json, activity, view);
							handler.executeAction(params);
						}
					}
					finish("success");
					result.putString("status", "success");
					return result;
				}
			}
		}
		
		finish("failed");
		result.putString("status", "failed");
		return result;
	}

	class SubmitPaymentCardTask implements EventTask {
		private final CcmdActionHandler owner;

		SubmitPaymentCardTask(CcmdActionHandler owner) {
			this.owner = owner;
		}

		/**
		 * The owner's result data is merged into fresh params, then "cmd" is set to
		 * SUBMITPAYMENTCARD before the action is forwarded through the owner.
		 */
		@Override
		public void onEvent() {
			ActionParams.Companion merger = ActionParams.Companion;
			JsonData params = merger.mergeParams(new JsonData(), owner.getResultData());
			params.putString("cmd", "SUBMITPAYMENTCARD");
			ActionDispatcher.forwardAction(owner, params);
		}
	}
}

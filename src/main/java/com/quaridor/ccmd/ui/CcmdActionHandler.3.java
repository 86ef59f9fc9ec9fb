package com.quaridor.ccmd.ui;

import android.view.View;

import app.actiondata.ApiActionsLoader;
import app.actiondata.JsonData;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.DataTools;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Runs one JSON-described action against the activity. Most load actions report "success" as soon
 * as the ApiActionsLoader request is started, not when it completes.
 */
public class CcmdActionHandler {
    // log tag
    private static final String TAG  = CcmdActivity.class.getSimpleName();

    // ui context for the ccmd action handler
    private UiComponent context = null;
    // reference to the ccmd activity
    private CcmdActivity activity = null;
    // action data
    private JsonData actionData = null;
    // current form data from a submit
    private JsonData formData = null;
    private String statusMessage = "";
    // requests tracking
    private Map requestFlags = new HashMap();
    // request data
    private JsonData requestData = new JsonData();

    private int index = -1;
    // action stack
    private Stack actionStack = new Stack();
    // action cache
    private HashMap cache = null;

    private View view;

    // load the locations for the in-progress offer only once
    private JsonData fetchInProgressLocations(JsonData actionData, JsonData response) {
        // The containsKey check comes before the (boolean) cast so that a missing key is never
        // unboxed from null. Flags are only ever set to true and nothing here clears them, so each
        // handler instance starts this load once; later calls just report success.
        if (requestFlags.containsKey("GETLOCATIONSFORINPROGRESSOFFER")
                && (boolean) requestFlags.get("GETLOCATIONSFORINPROGRESSOFFER")) {
            response.putString("status", "success");
        } else {
            // The flag is set before startLoad, so if starting the load throws, later calls will
            // not try it again.
            requestFlags.put("GETLOCATIONSFORINPROGRESSOFFER", true);
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETLOCATIONSFORINPROGRESSOFFER",
                    requestData);
            response.putString("status", "success");
        }

        return response;
    }

    // load the FR offers only once
    private JsonData checkTarget(JsonData actionData, JsonData response) {
        if (requestFlags.containsKey("GETFROFFERS")
                && (boolean) requestFlags.get("GETFROFFERS")) {
            response.putString("status", "success");
        } else {
            // Here the flag is set after startLoad, so if starting the load throws, the flag stays
            // unset and a later call tries again.
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETFROFFERS",
                    requestData);
            requestFlags.put("GETFROFFERS", true);
            response.putString("status", "success");
        }

        return response;
    }

    private JsonData executeTarget(JsonData actionData, JsonData response) {
        // resolve the target expression
        String target = DataTools.resolveTemplate(this.actionData.getString("target"), null);
        // The boolean from openTarget decides both the finish status and the response status, so
        // the two always match.
        if (AppActions.getInstance().openTarget(target)) {
            finish("success");
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }

        return response;
    }

    private JsonData focusTarget(JsonData actionData, JsonData response) {
        // When no target page resolves, the action fails and focus is not touched.
        if (resolveTargetPage() == null) {
            // target not found
            finish("failed");
            response.putString("status", "failed");
        } else {
            // get the target
            String targetName = this.actionData.getString("target");
            // get the page container
            View targetComponent;
            // The view is looked up by its tag in whichever container is showing, with primary
            // checked first. A missing view still counts as success below.
            if (activity.screen.primaryContainer.isShown()) {
                targetComponent = activity.screen.primaryContainer.findViewWithTag(targetName);
            }
            else{
                targetComponent = activity.screen.secondaryContainer.findViewWithTag(targetName);
            }
            // find the requested target
            if (targetComponent != null) targetComponent.requestFocus();
            // always success
            finish("success");
            response.putString("status", "success");
        }
        return response;
    }

    private JsonData sendMessage(JsonData actionData, JsonData response) {
        String title = this.actionData.optString("subject");
        String body = this.actionData.optString("message");

        String checkTitle = DataTools.resolveText(title);
        String checkBody = DataTools.resolveText(body);
        if (AppActions.getInstance().shareText(checkTitle, checkBody)) {
            finish("success");
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }

        return response;
    }

    private boolean scheduleRepeatingAction(JsonData scheduledAction) {

        // The cache is created on first use and lives as long as this handler.
        if (cache == null) {
            // create cache if not exists
            cache = new HashMap();
        }
        // check the scheduled stack for entries
        if (!actionStack.empty()) {
            // get the topmost item on the stack
            JsonData action = (JsonData) actionStack.pop();
            CcmdActionHandler handler;
            // Handlers are keyed by the action's string form, so actions with identical JSON share
            // one handler and its request flags. A reused handler will not start its once-only
            // loads again.
            if (cache.containsKey(action.toString())) {
                handler = (CcmdActionHandler) cache.get(action.toString());
            } else {
                handler = new CcmdActionHandler(this.context, action,
                        this.activity, view);
                handler.setParent(this);
                cache.put(action.toString(), handler);
            }
            // Each call pops and runs only the topmost stacked action. With an empty stack nothing
            // runs, but the method still returns true.
            handler.executeAction(scheduledAction);
        }
        // always success
        return true;
    }

    // toggle the single swipe enrollment of the selected card
    private JsonData optInSingleSwipe(JsonData actionData, JsonData response) {
        if (this.actionData == null) {
            this.actionData = new JsonData();
        }
        // get post params
        JsonData post = this.actionData.getObject("postParams");
        if (post == null) {
            // create if not set
            post = new JsonData("{}");
        }
        // add to post
        String virtualCard = DataTools.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String retailer = DataTools.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String swipe = DataTools.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);
        // While enrollment is INPROGRESS (any letter case), no request is sent and the action
        // fails.
        if (swipe.equalsIgnoreCase("INPROGRESS")) {
            response.putString("status", "failed");
            return response;
        } else {
            JsonData enrollmentStatus = new JsonData("{\"singleSwipe\":\"OptIn\"}");
            // Toggle: a current status of "OptIn" sends "OptOut", and any other status sends
            // "OptIn".
            if ("OptIn".equalsIgnoreCase(swipe)) {
                enrollmentStatus.putString("singleSwipe", "OptOut");
            }
            JsonData cardData = new JsonData();
            cardData.putString("virtualCardNumber", virtualCard);
            cardData.putString("retailerId", retailer);
            cardData.putObject("enrollmentStatus", enrollmentStatus);
            // postParams is written back into this handler's actionData, so whatever cards it
            // already holds go out again with the next request.
            post.addToArray("cards", cardData);
            this.actionData.putObject("postParams", post);
            // requestData is shared by every load this handler starts, and nothing here removes
            // keys from it. The actionsData, formData and dataManagerKey values set by one action
            // are therefore still present in later requests.
            requestData.putObject("actionsData", this.actionData);

            // execute request
            ApiActionsLoader.Companion
                    .getInstance()
                    .startLoad(
                            activity,
                            "OPTCARDFORSINGLESWIPE",
                            requestData);
            // Success means the request was started. Unlike the target actions, finish() is not
            // called here.
            response.putString("status", "success");
            return response;
        }
    }


    // load the locations only once
    private JsonData fetchLocations(JsonData actionData, JsonData response) {

        if (requestFlags.containsKey("GETLOCATIONS")
                && (boolean) requestFlags.get("GETLOCATIONS")) {
            response.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETLOCATIONS",
                    requestData);
            requestFlags.put("GETLOCATIONS", true);
            response.putString("status", "success");
        }

        return response;
    }

    // load the location offers only once
    private JsonData fetchLocationOffers(JsonData actionData, JsonData response) {
        if (requestFlags.containsKey("GETLOCATIONOFFERS")
                && (boolean) requestFlags.get("GETLOCATIONOFFERS")) {
            response.putString("status", "success");
        } else {
            requestFlags.put("GETLOCATIONOFFERS", true);
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETLOCATIONOFFERS",
                    requestData);
            response.putString("status", "success");
        }

        return response;
    }

    private JsonData loadRepoContent(JsonData actionData, JsonData response) {

        activity.scheduleRefresh();

        ContentRepoServiceKotlin.Companion.startFetch(activity, "RepoTypeRemote", "", new JsonData("{}"));

        // send response
        return response;
    }

    // fetch json from url only once
    private JsonData fetchJsonFromUrl(JsonData actionData, JsonData response) {
        if (requestFlags.containsKey("GETJSONFROMURL")
                && (boolean) requestFlags.get("GETJSONFROMURL")) {
            // request already in progress
        } else {
            // get the data key
            String dataKey = this.actionData.getString("dataContainer");
            // add to request
            requestData.putString("dataManagerKey", dataKey);
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETJSONFROMURL",
                    requestData);
            requestFlags.put("GETJSONFROMURL", true);
            response.putString("status", "success");
        }

        return response;
    }

    private JsonData optInOfferMessage(JsonData actionData, JsonData response) {
        // Both conditions must hold. If validation passes but formData is still null, the submit
        // takes the failure path.
        if (validateForm(view) && formData != null) {
            // add the form to the request data
            requestData.putObject("formData", formData);
            // start the card order request
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "ORDERFRCARD", requestData);
            // always success
            response.putString("status", "success");
        } else {
            // on failed submit set response fail
            finish("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData submitPasswordChange(JsonData actionData, JsonData response) {
        if (validateForm(view) && formData != null) {
            // add the form to the request data
            requestData.putObject("formData", formData);
            // start the password change request
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "SUBMITPASSWORDCHANGE", requestData);
            // always success
            response.putString("status", "success");
        } else {
            // on failed submit set response fail
            finish("failed");
            response.putString("status", "failed");
        }
        return response;
    }

    private JsonData orderCard(JsonData actionData, JsonData response) {
        // This has no once-only flag, so every call starts a new OFFEROPTIN load with the current
        // shared requestData.
        ApiActionsLoader.Companion.getInstance().startLoad(
                activity, "OFFEROPTIN", requestData);
        response.putString("status", "success");
        return response;
    }

    private JsonData fetchEarnedRewards(JsonData actionData, JsonData response) {
        if (requestFlags.containsKey("GETEARNEDREWARDS")
                && (boolean) requestFlags.get("GETEARNEDREWARDS")) {
            response.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETEARNEDREWARDS",
                    requestData);
            requestFlags.put("GETEARNEDREWARDS", true);
            response.putString("status", "success");
        }

        return response;
    }

}

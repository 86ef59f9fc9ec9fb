package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import app.action.ActionDispatcher;
import app.action.ActionRegistry;
import app.actiondata.ApiActionsLoader;
import app.actiondata.AppDataStore;
import app.actiondata.DataList;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;
import app.crypto.ConfigManager;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.data.tools.FormulaEvaluator;
import com.google.android.gms.maps.model.LatLngBounds;
import com.outsitenetworks.citgo.R;
import com.melvero.common.event.EventTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import android.net.Uri;
import app.actiondata.AppConfig;
import cards.CardStore;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.exception.InvalidActionException;
import app.account2.EventRouter;
import app.modules.JsonMapper;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import android.os.Handler;
import app.action.ActionParams;
import app.action.UiUtils;
import app.rewards.RedeemPointsHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import androidx.appcompat.widget.SwitchCompat;
import com.melvero.common.event.EventManager;
import app.actiondata.PreferenceSelection;
import crypto.ExpiryTime;
import app.crypto.Logger;
import app.crypto.ViewState;
import result.ActionResult;
import java.util.Iterator;
import app.crypto.CipherUtils;
import app.network.BackgroundRunner;
import java.util.List;
import java.util.Locale;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.animation.Animation;
import android.widget.Toast;
import app.ui2.AnimationUtils2;
import app.account.DeleteAccountKt;
import app.action.ActionHandler;
import app.actiondata.ActionEventTask;
import app.actiondata.ContentCache;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import app.account2.BiometricHelper;
import app.functions.Task;
import location.LocationPermissions;
import com.quaridor.ccmd.data.tools.CardRangeValidator;
import app.actiondata.ActionFacade;
import app.rewards.RewardsConfig;

/**
 * Runs action commands for UI components. Each handler takes the input data and the
 * result data, and returns the result data with its status set.
 */
public class CcmdActionHandler
{
    /**
     * Log tag taken from the activity class's simple name, so entries written by this handler
     * appear under the activity's tag rather than under this class's own name.
     */
    private final static String TAG = CcmdActivity.class.getSimpleName();
    /**
     * Component that fired the action. validateForm starts its walk at this component's root,
     * resolveTargetPage searches below it, and child handlers made by the two-argument constructor
     * or by dispatchNext share it.
     */
    private UiComponent context;
    private String actionType;
    private String actionName;
    private JsonData actionData;
    /**
     * Cached result of resolveTargetPage; once it is non-null it is returned without another
     * lookup. fetchDataForMapRegion and selectTab also set it directly, bypassing the name
     * matching in resolveTargetPage.
     */
    private UiComponent childPage;
    private String key;
    private String activeTarget;
    private FormulaEvaluator expression;
    private CcmdActionHandler parent;
    private boolean finished;
    private CcmdActivity activity;
    private View view;
    private JsonData formData;
    private JsonData pendingData;
    private String currentAction;
    /**
     * Handlers for follow-up actions, keyed by each action's JSON text and created on first use by
     * dispatchNext or runConditionalActions. A repeated identical action reuses the same handler,
     * so that handler's requestFlags survive and its once-only loads are not started again.
     */
    private HashMap cache;
    private String statusMessage = "";
    private String viewId = "";
    private Map requestFlags = new HashMap<>();  // marks requests that were already started
    /**
     * Payload handed to ApiActionsLoader. init stores the action data in it under actionsData, the
     * form commands add formData, submitPaymentCard adds secureFormData, and getResultData and
     * getLoadData expose it to other modules.
     */
    private JsonData requestData = new JsonData();
    /**
     * Registry id assigned in init through setActionId; it stays -1 when init returns early on a
     * null request, because registration happens only at the end of init.
     */
    private int index = -1;
    /**
     * Follow-up actions. finish pops the top entry each time this handler reports success, so the
     * last pushed action runs first, and an entry inserted at index 0 runs last.
     */
    private Stack actionStack = new Stack<>();
    /**
     * Last status passed to finish, except a success that only started the next stacked action;
     * that case leaves the previous value, usually running, in place until the stack is empty.
     */
    private String status;
    private String sourceEffect;
    /**
     * Taken from the action's scope key; the value page lets clearPageHistory drop every queued
     * follow-up action of this handler.
     */
    private String scope;
    // set when the command is taken over from the parent handler
    private boolean inheritsParentCommand;
    private String targetEffect;

    /**
     * Creates a root handler with no parent; init parses the action, registers the handler in
     * ActionRegistry and leaves its status as initialized.
     */
    public CcmdActionHandler(UiComponent label, JsonData actionData, CcmdActivity activity, View view)
    {
        this.init(null, label, actionData, activity, view);
    }

    /**
     * Creates a child handler that shares the parent's component but starts with no activity and
     * no view; init may take the parent's command name when the action data names none.
     */
    public CcmdActionHandler(CcmdActionHandler parent, JsonData actionData)
    {
        this.init(parent, parent.context, actionData, null, null);
    }

    /**
     * Sends the visible map bounds to the data manager of the map named by the source page.
     */
    private JsonData fetchDataForMapRegion(JsonData input, JsonData result)
    {
        // The map is found through the target named in the action data. When none is given, the
        // fired component's parent name stands in, and childPage is preset to the component of
        // that name found below the fired component, so resolveTargetPage returns it.
        String target = this.actionData.getString("target");
        String source;

        if (TextUtils.isEmpty(target))
        {
            // fall back to the name of the component's parent
            target = this.context.getParent().getName();
            this.childPage = this.context.findComponent(target, null);
        }
        View view;

        // An empty target at this point means the parent had no name either; the map view is then
        // taken to be the firing view's own parent in the view tree.
        if (TextUtils.isEmpty(target))
            view = (View) this.view.getParent();
        else
            view = activity.findViewByTag(target);

        // The visible bounds are stored on the map view as a tag under R.id.maplatlongBounds; a
        // view without that tag gets no refresh, yet the method still reports success below.
        if (view != null && view.getTag(R.id.maplatlongBounds) != null)
        {
            JsonData data = new JsonData();
            LatLngBounds bound = (LatLngBounds) view.getTag(R.id.maplatlongBounds);
            data.put("latlongBoundForVisibleRegion", AppDataLoader.helper.formatBounds(bound));

            // The display name of the target, or of the parent component, is the binding path of
            // the map's data. When no target name was found at all, the firing view is hidden
            // before the refresh.
            if (!TextUtils.isEmpty(target))
                source = this.resolveTargetPage().getDisplayName();
            else
            {
                this.view.setVisibility(View.GONE);
                source = this.context.parent.getDisplayName();
            }

            // the first path segment of the source names the map
            if (!TextUtils.isEmpty(source))
            {
                String[] parts = source.split("\\.");
                // Only a dotted path is used. A source of StoreMap.locations gives the map key
                // StoreMap, clears the selection StoreMap.locations[selected] and refreshes the
                // StoreMap data manager with the new bounds; a source with no dot is left alone.
                if (parts.length > 1)
                {
                    String mapKey = parts[0];
                    VariableRegistry.getInstance().removeSelection(source + "[selected]");
                    ApiActionsLoader.Companion.getInstance().refreshDataManager(activity, mapKey, data);
                }
            }
        }

        result.put("status", "success");
        return result;
    }

    /**
     * Checks that the payment card config data is available; if not, runs the
     * GETPAYMENTCARDCONFIG api action and waits for it.
     *
     * @param data
     * @param result
     * @return
     */
    private JsonData matchPaymentCardsRange(JsonData data, JsonData result)
    {
        // The config comes from the data store under PaymentCardConfigData, while ConfigManager's
        // GETPAYMENTCARDCONFIG value holds the status of the load that fills it.
        JsonData cardConigData = AppDataStore.getInstance().getData("PaymentCardConfigData");

        // A load is prepared only when no config is stored and the earlier load never ran or
        // failed. While that load is in any other state, for example running, the code goes on
        // with null config data, and matchPaymentCardParticipants then returns false so the action
        // fails.
        if (cardConigData == null && (ConfigManager.Companion.getInstance().getValue("GETPAYMENTCARDCONFIG") == null || ConfigManager.Companion.getInstance().getValue("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed")))
        {
            // The helper handler is built for GETPAYMENTCARDCONFIG with the progress indicator
            // suppressed, and bound in ActionRegistry under this handler's id instead of being
            // executed here.
            JsonData be = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
            CcmdActionHandler beProcessor = new CcmdActionHandler(context, be, activity, view);

            ActionRegistry.getInstance().bindAction(this.index, beProcessor);

            // wait for the config request
            result.put("status", "waiting");
            return result;
        }

        // Matching happens only while this handler is running or continuing; in any other state
        // the result goes back with no status and finish is not called.
        if (!this.getStatus().equalsIgnoreCase("running") && !this.getStatus().equalsIgnoreCase("continue"))
        {
            return result;
        }

        boolean dispatched;
        // Matching needs the fired component to be a text field holding some text and a valid
        // form; the card number is then read from formData under the field's own name.
        if (this.context instanceof TextInputField
                && ((TextView) this.context.getViewWrapper().getView()).getText().toString().length() > 0
                && this.validateForm(view) && formData != null)
        {
            dispatched = this.matchPaymentCardParticipants(this.formData.getString(this.context.getName()), cardConigData);
        } else
        {
            dispatched = false;
        }

        // A true answer only means the number was long enough and the config was present; a number
        // that matches no participant still counts as success here.
        if (dispatched)
        {
            this.finish("success");

            result.put("status", "success");
            return result;
        }

        this.finish("failed");
        result.put("status", "failed");
        return result;
    }

    /**
     * A general action to validate email address, need to call validateForm to check source is valid
     *
     * @param data
     * @return
     */
    private JsonData validateEmail(JsonData data, JsonData result)
    {
        // The form is validated and collected first. Success here means only that the
        // VALIDATEEMAIL load was started; this method does not call finish on that path, while an
        // invalid form fails the handler at once.
        if (this.validateForm(view) && formData != null)
        {
            requestData.putObject("formData", formData);

            String cmd = "VALIDATEEMAIL";
            ApiActionsLoader.Companion.getInstance().startLoad(activity, cmd, requestData);

            result.put("status", "success");
            return result;
        }

        this.finish("failed");
        result.put("status", "failed");
        return result;
    }

    /**
     * An action to extract data from a list data by key and store it to data store with given key
     *
     * @param input
     * @return
     */
    private JsonData filterFirstMatch(JsonData input, JsonData result)
    {
        try
        {
            // key and value choose the item, target names the stored list, and dataContainer names
            // where the chosen item is written.
            String key = actionData.getString("key");
            String value = DataTools.normalize(actionData.getString("value"));
            String container = actionData.getString("dataContainer");
            String target = this.actionData.getString("target");

            // The target may be written as a template; stripping the |~ and ~| markers and
            // trimming turns |~ OfferList ~| into the plain store key OfferList.
            target = target.replace("|~", "");
            target = target.replace("~|", "");
            target = target.trim();

            DataList list = new DataList(AppDataStore.getInstance().getList(target));

            // The item DataList.findByKey returns for this key and normalized value is what gets
            // written below.
            JsonData data = list.findByKey(key, value);

            // A dotted dataContainer nests the item. OfferData.current.item stores the item under
            // current.item inside the OfferData entry, while a single name such as OfferData
            // replaces that entry with the item itself.
            ArrayList paths = new ArrayList<>(Arrays.asList(container.split("\\.")));

            if (paths.size() > 1)
            {
                container = (String) paths.remove(0);
                data.wrapInPath((String[]) paths.toArray(new String[0]));
                AppDataStore.getInstance().update(container, data);
            } else
            {
                container = (String) paths.get(0);
                AppDataStore.getInstance().update(container, data);
            }

            this.finish("success");
        } catch (Exception ex)
        {
            this.finish("failed");
        }

        return result;
    }

    /**
     * Reports the outcome of AppActions.rateApp both through finish and through the returned
     * status, so queued follow-ups start only when the review screen could be opened.
     */
    private JsonData openAppReview(JsonData data, JsonData result)
    {
        if (AppActions.getInstance().rateApp())
        {
            this.finish("success");
            result.put("status", "success");
        } else
        {
            this.finish("failed");
            result.put("status", "failed");
        }

        return result;
    }

    /**
     * Validate phone, as a validation action, call validate form first
     *
     * @param input
     * @return
     */
    private JsonData validatePhone(JsonData input, JsonData result)
    {
        // Same flow as the email check: collect and validate the form, attach it to requestData
        // and start VALIDATEPHONE; an invalid form fails the handler immediately.
        if (this.validateForm(view) && formData != null)
        {
            requestData.putObject("formData", formData);

            String cmd = "VALIDATEPHONE";
            ApiActionsLoader.Companion.getInstance().startLoad(activity, cmd, requestData);

            result.put("status", "success");
            return result;
        }

        this.finish("failed");
        result.put("status", "failed");
        return result;
    }

    /**
     * Starts the GENERATEACHCARD request once; later calls only report success.
     */
    private JsonData generateAchCard(JsonData input, JsonData result)
    {
        // The command name doubles as the requestFlags key. The flag is set only after startLoad
        // returns, and it lives on this instance, so a new handler for the same command starts the
        // load again.
        String key = "GENERATEACHCARD";

        if (this.requestFlags.containsKey(key) && (Boolean)this.requestFlags.get(key))
        {
            result.put("status", "success");
            return result;
        }

        ApiActionsLoader.Companion.getInstance().startLoad(activity, key, this.requestData);
        this.requestFlags.put(key, true);

        result.put("status", "success");
        return result;
    }

    /**
     * Runs checkEligibility on the UI thread
     *
     * @param input is data from last action
     * @param result is action handler's return value
     * @return
     */
    private JsonData closeCustomPopup(JsonData input, JsonData result)
    {
        // checkEligibility writes the status into this same result object later on the UI thread,
        // so the returned result may still have no status when the caller reads it.
        activity.runOnUiThread(() -> this.checkEligibility(result));

        return result;
    }

    /**
     * Action to call data manger and validate the reward code
     *
     * @param data
     */
    private JsonData validateRewardCode(JsonData data, JsonData result)
    {
        // if all value is valid, assume error or success will always return
        if (this.validateForm(view) && formData != null)
        {
            // The code is cleaned with DataTools.sanitize and written back into formData before
            // the form is attached, so the request sends the cleaned value rather than the typed
            // one.
            String rewardCode = DataTools.sanitize(formData.get("RewardCodeInput"));

            formData.put("RewardCodeInput", rewardCode);

            requestData.putObject("formData", formData);

            ApiActionsLoader.Companion.getInstance().startLoad(activity, "VALIDATEREWARDCODE", requestData);

            result.put("status", "success");
            return result;
        }

        this.finish("failed");
        result.put("status", "failed");
        return result;
    }

    /**
     * Validates the form before requesting the security code email
     *
     * @param data
     * @return
     */
    private JsonData generateSecurityCodeEmail(JsonData data, JsonData result)
    {
        // After validation, formData travels inside requestData under the formData key; on success
        // the load starts and this method leaves finish uncalled.
        if (this.validateForm(view) && formData != null)
        {
            requestData.putObject("formData", formData);

            String cmd = "GENERATESECURITYCODEEMAIL";
            ApiActionsLoader.Companion.getInstance().startLoad(activity, cmd, requestData);

            result.put("status", "success");
            return result;
        }

        this.finish("failed");
        result.put("status", "failed");
        return result;
    }

    /**
     * Succeeds or fails with AppActions.openAppSettings, calling finish with the same status it
     * returns.
     */
    private JsonData openOsSettings(JsonData input, JsonData result)
    {
        if (AppActions.getInstance().openAppSettings())
        {
            this.finish("success");
            result.put("status", "success");
        } else
        {
            this.finish("failed");
            result.put("status", "failed");
        }
        return result;
    }

    /**
     * Validates the form before validating the security answers
     *
     * @param data
     * @return
     */
    private JsonData validateSecurityAnswers(JsonData data, JsonData result)
    {
        // As with the other form commands, a false validateForm has already made the activity show
        // its required-field error before this method fails the handler.
        if (this.validateForm(view) && formData != null)
        {
            requestData.putObject("formData", formData);

            String cmd = "VALIDATESECURITYANSWERS";
            ApiActionsLoader.Companion.getInstance().startLoad(activity, cmd, requestData);

            result.put("status", "success");
            return result;
        }

        this.finish("failed");
        result.put("status", "failed");
        return result;
    }

    /**
     * validateForm rebuilds formData on every call, so the form sent with GENERATESECURITYCODESMS
     * reflects the fields as they are at this moment.
     */
    private JsonData sendSecurityCodeSms(JsonData data, JsonData result) {

        boolean validate = this.validateForm(this.view);

        if (validate && this.formData != null) {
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
     * The target is normalized and parsed as a Uri; only a Uri whose scheme matches the configured
     * ccmdScheme is routed through EventRouter. A target with any other scheme is ignored, and
     * every path returns success without calling finish.
     */
    private JsonData handleDeepLink(JsonData data, JsonData result) {
        String target = actionData.getString("target");
        target = DataTools.normalize(target, null);

        Uri targetUri = Uri.parse(target);
        String scheme = targetUri.getScheme();
        // A target with no scheme, such as a bare path like "offers/12", is reported as invalid.
        if (scheme == null || scheme.equalsIgnoreCase(AppConfig.getConfigValue("ccmdScheme"))) {
            if (targetUri.getScheme() != null) {
                EventRouter.getInstance().route(this.activity, "", targetUri, null);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapper.toJson(this.actionData)));
            }
        }

        result.putString("status", "success");
        return result;
    }

    /**
     * Unlike most form commands, a failed validation here sets the failed status without calling
     * finish, and a repeated run on the same handler returns the result untouched, with no status
     * at all.
     */
    private JsonData verifyEligibility(JsonData data, JsonData result) {

        Map requestFlags = this.requestFlags;
        String name = "VERIFYELIGIBILITY";

        if (requestFlags.containsKey(name) && ((Boolean)requestFlags.get(name)).booleanValue()) {
            return result;
        } else {
            boolean validate = this.validateForm(this.view);

            if (validate && this.formData != null) {
                this.requestData.put("formData", this.formData);

                ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "VERIFYELIGIBILITY", this.requestData);
                this.requestFlags.put("VERIFYELIGIBILITY", true);

                result.putString("status", "success");
            } else {
                result.putString("status", "failed");
            }

            return result;
        }
    }

    /**
     * Loads GETAPISETTINGS with the shared requestData at most once per handler instance; both the
     * first run and later runs report success.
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
     * Reports the result of AppActions.openLocationSettings() through finish() first and then through the
     * returned status.
     */
    private JsonData openDeviceLocationSettings(JsonData data, JsonData result) {
        boolean b = AppActions.getInstance().openLocationSettings();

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
     * Receives the caller's result object as its only argument and writes the status into it. The
     * request is a fresh JsonData holding just actionsData rather than the shared requestData, so
     * form data on this handler is not sent.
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
     * Fails when the target is empty before or after DataTools.normalize; otherwise the boolean
     * from AppActions.navigateTo becomes both the finish status and the returned status.
     */
    private JsonData openDirections(JsonData data, JsonData result){
        String target = this.actionData.getString("target");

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
     * Maps API command names to their methods. It acts only when the incoming data is null, lacks
     * isFirstTimePageLoad, or has it true; a false flag refuses the command.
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

                // Index 0 is the bottom of the Stack while pop takes from the top, so this GOTO
                // runs only after every follow-up already stacked, when this handler's last
                // success is reported.
                int index = 0;
                this.actionStack.add(index, item);
            }

            // Upper-casing in the root locale lets a mixed-case name match a case label on any
            // device locale. A null actionName throws NullPointerException here.
            String actionName = this.actionName.toUpperCase(Locale.ROOT);
            int action;
            // The name is turned into a number and the number into a call. For example,
            // getlocations becomes GETLOCATIONS, then 3, then fetchLocations; a name not listed
            // becomes -1 and reaches the default branch.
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
                // Methods called with the result alone, as here and for permission reports,
                // catalog loads, point redemption, typed values, sweepstakes and check-ins, write
                // their status straight into that object.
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
                // SUBMITMEMBERIDSTATUS and TOGGLEMEMBERIDSTATUS share one method, which starts the
                // SUBMITMEMBERIDSTATUS load in both cases.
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

                    // Commands with no entry above go to ActionRouter.dispatchApiAction; an empty
                    // output means no handler took the command, and that empty output is returned
                    // as the response.
                    ActionRouter.Companion actionRouter = ActionRouter.INSTANCE;
                    JsonData output = actionRouter.dispatchApiAction(this, result);
                    boolean isActionHandled = !output.isEmpty();

                    // A handled command gets the collected form attached and requestData rebuilt
                    // by CardStore.create; the rebuilt requestData, not the router's output,
                    // becomes the response.
                    if (isActionHandled) {
                        boolean validate = this.validateForm(this.view);

                        if (validate && this.formData != null) {
                            this.requestData.put("formData", this.formData);
                            this.requestData = CardStore.create(this);
                        }

                        // Status is running whenever this path came through executeAction, which
                        // sets it before execute; in that case requestData is rebuilt again after
                        // the form was attached.
                        if (this.getStatus().equalsIgnoreCase("running")) {
                            this.requestData = CardStore.create(this);
                        }

                        return this.requestData;
                    } else {
                        return output;
                    }
                }
            }
        } else {
            // isFirstTimePageLoad is present and false: the command is refused with a failed
            // status, and finish is not called.
            result.putString("status", "failed");
            return result;
        }
    }

    /**
     * Same shape as getCatalog: the status goes into the passed result, and the one-time request
     * carries only actionsData under the command GETCATALOGREWARDS.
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
     * Mirrors the other settings commands: the boolean from AppActions.openNotificationSettings
     * decides both the finish status and the returned status.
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
     * Uses the shared requestData, so it sends the actionsData stored by init; the flag stops a
     * second load on the same instance.
     */
    private JsonData getCategories(JsonData data, JsonData result) {
        String name = "GETCATEGORIES";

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
     * Performs no UI work: it only finishes with success and reports success, so any queued
     * follow-up actions start right away.
     */
    private JsonData showAppTrackingPermissionPopup(JsonData data, JsonData result) {
        finish("success");
        result.putString("status", "success");
        return result;
    }

    // load the locations for the in-progress offer only once
    private JsonData fetchInProgressLocations(JsonData actionData, JsonData response) {
        // The flag is set before startLoad here, so even a load that throws is not retried on this
        // handler.
        if (requestFlags.containsKey("GETLOCATIONSFORINPROGRESSOFFER")
                && (boolean) requestFlags.get("GETLOCATIONSFORINPROGRESSOFFER")) {
            response.putString("status", "success");
        } else {
            requestFlags.put("GETLOCATIONSFORINPROGRESSOFFER", true);
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETLOCATIONSFORINPROGRESSOFFER",
                    requestData);
            response.putString("status", "success");
        }

        return response;
    }

    // load the FR offers only once
    private JsonData fetchOffers(JsonData actionData, JsonData response) {
        // Here the flag is set after startLoad, the reverse of the in-progress locations load; a
        // load that throws leaves the flag unset and the next run tries again.
        if (requestFlags.containsKey("GETFROFFERS")
                && (boolean) requestFlags.get("GETFROFFERS")) {
            response.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(
                    activity, "GETFROFFERS",
                    requestData);
            requestFlags.put("GETFROFFERS", true);
            response.putString("status", "success");
        }

        return response;
    }

    /**
     * The target may contain template markers; DataTools.resolveTemplate produces the final
     * address before AppActions.openTarget tries to open it, and its boolean decides the status.
     */
    private JsonData openUrl(JsonData actionData, JsonData response) {
        // resolve the target expression
        String target = DataTools.resolveTemplate(this.actionData.getString("target"), null);
        if (AppActions.getInstance().openTarget(target)) {
            finish("success");
            response.putString("status", "success");
        } else {
            finish("failed");
            response.putString("status", "failed");
        }

        return response;
    }

    /**
     * resolveTargetPage acts only as a guard: a target that is not a known component fails, while
     * a known one is then focused through the view carrying its tag.
     */
    private JsonData focusTarget(JsonData actionData, JsonData response) {
        if (resolveTargetPage() == null) {
            // target not found
            finish("failed");
            response.putString("status", "failed");
        } else {
            // get the target
            String targetName = this.actionData.getString("target");
            // get the page container
            View targetComponent;
            // The view is looked up by its tag in whichever container is showing. A missing view
            // still counts as success below.
            targetComponent = activity.findViewByTag(targetName);
            // find the requested target
            if (targetComponent != null) targetComponent.requestFocus();
            // always success
            finish("success");
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * subject and message are resolved through DataTools.resolveText before AppActions.shareText,
     * whose boolean decides both finish and the returned status.
     */
    private JsonData share(JsonData actionData, JsonData response) {
        String title = this.actionData.getString("subject");
        String body = this.actionData.getString("message");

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

    /**
     * Runs the top stacked action with the given data, building its handler once per distinct
     * action JSON and linking it to this handler as parent. When that child finishes with success
     * or failure it calls this handler's finish, which pops the next entry, so stacked actions run
     * one after another. An empty stack does nothing, and the answer is true in every case.
     */
    private boolean dispatchNext(JsonData scheduledAction) {

        if (cache == null) {
            // create cache if not exists
            cache = new HashMap();
        }
        // check the scheduled stack for entries
        if (!actionStack.empty()) {
            // get the topmost item on the stack
            JsonData action = (JsonData) actionStack.pop();
            CcmdActionHandler handler;
            // Two actions with identical JSON text share one handler, and with it that handler's
            // requestFlags and status.
            if (cache.containsKey(action.toString())) {
                handler = (CcmdActionHandler) cache.get(action.toString());
            } else {
                handler = new CcmdActionHandler(this.context, action,
                        this.activity, view);
                handler.setParent(this);
                cache.put(action.toString(), handler);
            }
            handler.executeAction(scheduledAction);
        }
        // always success
        return true;
    }

    // toggle the single swipe enrollment of the selected card
    private JsonData optInSingleSwipe(JsonData actionData, JsonData response) {
        // A missing actionData is replaced by an empty object so that postParams can be written
        // back into it below.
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
        // The card number, retailer id and current single swipe state all come from the currently
        // selected payment card in RetailerCardsData through template expressions.
        String swipe = DataTools.resolveTemplate("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);
        // A card whose single swipe change is still INPROGRESS is refused with a failed status and
        // no finish call, so no second change is sent while one is pending.
        if (swipe.equalsIgnoreCase("INPROGRESS")) {
            response.putString("status", "failed");
            return response;
        } else {
            // The new state is the opposite of the current one, compared without regard to case:
            // OptIn becomes OptOut, and anything else, including OptOut or an empty state, becomes
            // OptIn.
            JsonData enrollmentStatus = new JsonData("{\"singleSwipe\":\"OptIn\"}");
            if ("OptIn".equalsIgnoreCase(swipe)) {
                enrollmentStatus.putString("singleSwipe", "OptOut");
            }
            JsonData cardData = new JsonData();
            cardData.putString("virtualCardNumber", virtualCard);
            cardData.putString("retailerId", retailer);
            cardData.putObject("enrollmentStatus", enrollmentStatus);
            // postParams is written back into this handler's actionData; its cards list is
            // replaced so only the selected card goes out with the request.
            List<JsonData> cards = new ArrayList<>();
            cards.add(cardData);
            post.putList("cards", cards);
            this.actionData.putObject("postParams", post);
            requestData.putObject("actionsData", this.actionData);

            // execute request
            ApiActionsLoader.Companion
                    .getInstance()
                    .startLoad(
                            activity,
                            "OPTCARDFORSINGLESWIPE",
                            requestData);
            response.putString("status", "success");
            return response;
        }
    }


    // load the locations only once
    private JsonData fetchLocations(JsonData actionData, JsonData response) {

        // Once-only GETLOCATIONS load for this handler instance, using the shared requestData; the
        // flag is set after the load starts.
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
        // The flag is set before the load, as with the in-progress locations, so a throwing
        // startLoad is not retried on this handler.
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

    /**
     * Schedules an activity refresh first, then starts a remote content fetch with an empty JSON
     * payload; the response returns without a status and finish is not called.
     */
    private JsonData loadRepoContent(JsonData actionData, JsonData response) {

        activity.scheduleRefresh();

        ContentRepoServiceKotlin.ServiceLauncher.startFetch(activity, "RepoTypeRemote", "", new JsonData("{}"));

        // send response
        return response;
    }

    // fetch json from url only once
    private JsonData fetchJsonFromUrl(JsonData actionData, JsonData response) {
        // The first run sends the dataContainer value as dataManagerKey and reports success; a
        // repeated run on the same handler returns the response with no status.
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

    /**
     * Follows the validated-form pattern: the collected fields go out with ORDERFRCARD, and only a
     * failed validation calls finish.
     */
    private JsonData orderCard(JsonData actionData, JsonData response) {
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

    /**
     * The password fields reach the request only through formData; fields that are hidden, or
     * whose view wrapper is missing, are never collected by validateAndCollect.
     */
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

    /**
     * Starts OFFEROPTIN with no once-only flag, so every run sends a request; activateOffer calls
     * this with a null input when all of an offer's requirements are met.
     */
    private JsonData optInOffer(JsonData actionData, JsonData response) {
        ApiActionsLoader.Companion.getInstance().startLoad(
                activity, "OFFEROPTIN", requestData);
        response.putString("status", "success");
        return response;
    }

    /**
     * Once-only GETEARNEDREWARDS load with the shared requestData; both paths report success.
     */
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

    /**
     * finish with waiting runs before RedeemPointsHandler takes over this handler, so the status
     * is waiting while redemption proceeds. The first run returns the result with no status; later
     * runs on the same instance report success.
     */
    private JsonData redeemPoints(JsonData sendData) {
        if (requestFlags.containsKey("REDEEMPOINTS") && (Boolean) requestFlags.get("REDEEMPOINTS")) {
            sendData.putString("status", "success");
            return sendData;
        }

        JsonData requestData = new JsonData();
        if (actionData != null)
            requestData.putObject("actionsData", actionData);

        finish("waiting");
        RedeemPointsHandler redeemPointsHandler = new RedeemPointsHandler();
        redeemPointsHandler.redeemPoints(this);
        requestFlags.put("REDEEMPOINTS", true);
        return sendData;
    }

    /**
     * Resolves template markers in the action's expression with DataTools.resolveExpression, then
     * evaluates the resulting formula against the given data; applyProperty uses the string this
     * returns.
     */
    private String evaluateExpression(String key, JsonData data) {
        if (actionData.has("expression")) {
            String expression = actionData.getString("expression");
            // An empty expression returns "" without building an expression. A missing "expression" key
            // also returns "".
            if (expression.length() == 0)
                return "";
            String resolved = DataTools.resolveExpression(expression, null);
            return new FormulaEvaluator(resolved).evaluateWith(data);
        }
        return "";
    }

    /**
     * Starts REPORTPERMISSIONS on every run, with no once-only flag, and reports success without
     * calling finish.
     */
    private JsonData reportPermissions(JsonData result) {
        ApiActionsLoader.Companion.getInstance().startLoad(activity, "REPORTPERMISSIONS", requestData);

        result.putString("status", "success");
        return result;
    }

    /**
     * Builds its own request holding only actionsData, so form data on the shared requestData is
     * not sent; the load runs once per handler instance.
     */
    private JsonData fetchMemberAttributes(JsonData workData, JsonData sendData) {
        if (requestFlags.containsKey("GETMEMBERATTRIBUTES") && (Boolean) requestFlags.get("GETMEMBERATTRIBUTES")) {
            sendData.putString("status", "success");
            return sendData;
        }

        JsonData requestData = new JsonData();
        if (actionData != null)
            requestData.putObject("actionsData", actionData);

        ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETMEMBERATTRIBUTES", requestData);
        requestFlags.put("GETMEMBERATTRIBUTES", true);
        sendData.putString("status", "success");
        return sendData;
    }

    /**
     * Starts the activity's barcode scan and finishes at once; success means the scan screen was
     * started, not that a card was read.
     */
    private JsonData scanLoyaltyCard(JsonData workData, JsonData sendData) {
        activity.startBarcodeScan();
        finish("success");
        sendData.putString("status", "success");
        return sendData;
    }

    /**
     * Same as the loyalty scan but through startCardScan; success is reported as soon as the scan
     * is started.
     */
    private JsonData scanPaymentCard(JsonData workData, JsonData sendData) {
        activity.startCardScan();
        finish("success");
        sendData.putString("status", "success");
        return sendData;
    }

    /**
     * Single-key reader of the action data, used by applyProperty and playAnimation.
     */
    private String getActionDataValue(String key) {
        return actionData.getString(key);
    }

    /**
     * Once-only GETMEMBERBALANCE load whose request holds only actionsData.
     */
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

    /**
     * A resolved component is selected through its own select; otherwise the view tagged with the
     * target is marked selected. Only when neither exists does the action fail.
     */
    private JsonData selectViewById(JsonData workData, JsonData sendData) {
        boolean      success = true;
        JsonData     result  = sendData;
        UiComponent  control = resolveTargetPage();

        if (control != null)
            resolveTargetPage().select();
        else {
            View theView = activity.findViewByTag(viewId);

            if (theView != null)
                theView.setSelected(true);
            else
                success = false;
        }

        if (success) {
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
     * The raw target string from the action data is what AppActions.openStore receives, and its
     * boolean decides the status.
     */
    private JsonData openAppInStore(JsonData workData, JsonData sendData) {
        JsonData result = sendData;

        boolean found = AppActions.getInstance().openStore(viewId);
        if (found) {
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
     * The action's target is passed to AppActions.sendFeedbackEmail, and its boolean result
     * decides both finish and the returned status.
     */
    private JsonData sendSupportEmail(JsonData workData, JsonData sendData) {
        if (AppActions.getInstance().sendFeedbackEmail(viewId)) {
            finish("success");
            sendData.putString("status", "success");
        }
        else {
            finish("failed");
            sendData.putString("status", "failed");
        }
        return sendData;
    }

    /**
     * Once-only GETMEMBERBALANCEDETAILS load with the shared requestData.
     */
    private JsonData fetchMemberBalanceDetails(JsonData workData, JsonData sendData) {
        if (requestFlags.containsKey("GETMEMBERBALANCEDETAILS") && (Boolean) requestFlags.get("GETMEMBERBALANCEDETAILS")) {
            sendData.putString("status", "success");
            return sendData;
        }

        ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETMEMBERBALANCEDETAILS", requestData);
        requestFlags.put("GETMEMBERBALANCEDETAILS", true);
        sendData.putString("status", "success");
        return sendData;
    }

    /**
     * Once-only GETUSERPREFERENCES load with the shared requestData; updateUserPreference triggers
     * this command again through an event task after preferences are saved.
     */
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

    /**
     * Once-only GETMEMBERPROFILE load with the shared requestData.
     */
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

    /**
     * Only a TabPaneControl can take a tab selection; the tab shown is chosen by the tabName key
     * of the action data.
     */
    private JsonData selectTab(JsonData workData, JsonData sendData) {
        UiComponent page = resolveTargetPage();
        if (page == null) {
            String pageName = activity.getCurrentPage();
            // With no current page, the page the activity names is loaded and searched for viewId. A
            // miss leaves childPage null, and the action fails below.
            childPage = ContentCache.getInstance().getComponent(pageName, actionData, activity).findComponent(viewId, null);
        }

        // Any other component type, or no component at all, fails the action.
        if (resolveTargetPage() != null && resolveTargetPage() instanceof TabPaneControl) {
            TabPaneControl tabbedPage = (TabPaneControl) resolveTargetPage();
            tabbedPage.setPageText(actionData.getString("tabName"));
            finish("success");
            sendData.putString("status", "success");
            return sendData;
        }

        finish("failed");
        sendData.putString("status", "failed");
        return sendData;
    }

    /**
     * The target component's name is converted by UiUtils.toRequestName into a request name, which
     * loadMoreDataManager receives with an empty payload; a missing target fails the action.
     */
    private JsonData fetchMoreData(JsonData workData, JsonData sendData) {
        UiComponent page = resolveTargetPage();
        if (page == null)
            page = resolveTargetPage();

        if (page == null) {
            finish("failed");
            sendData.putString("status", "failed");
            return sendData;
        }

        String pageName    = page.getName();
        String requestName = UiUtils.toRequestName(pageName);
        ApiActionsLoader.Companion loaderCompanion = ApiActionsLoader.Companion;
        loaderCompanion.getInstance().loadMoreDataManager(activity, requestName, new JsonData());

        finish("success");
        sendData.putString("status", "success");
        return sendData;
    }

    /**
     * The flag is set before the load, so a throwing startLoad is not retried on this handler.
     */
    private JsonData fetchEarnedOfferLocations(JsonData workData, JsonData sendData) {
        if (requestFlags.containsKey("GETLOCATIONSFOREARNEDOFFER") && (Boolean) requestFlags.get("GETLOCATIONSFOREARNEDOFFER")) {
            sendData.putString("status", "success");
            return sendData;
        }

        requestFlags.put("GETLOCATIONSFOREARNEDOFFER", true);

        ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETLOCATIONSFOREARNEDOFFER", requestData);
        sendData.putString("status", "success");
        return sendData;
    }

    /**
     * Once-only GETLOYALTYCARDS load; the flag is set before the load starts.
     */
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

    /**
     * Sets the variable named by target to the resolved value, with type telling VariableRegistry
     * how to store it; the registry's boolean decides the status.
     */
    private JsonData applyTypedValue(JsonData workData) {
        String varName = actionData.getString("target");
        String valueExp = DataTools.resolveValue(actionData.getString("value"));
        String varType = actionData.getString("type");

        boolean success = VariableRegistry.getInstance().setVariable(varType, valueExp, varName);
        if (success) {
            finish("success");
            workData.putString("status", "success");
        } else {
            finish("failed");
            workData.putString("status", "failed");
        }

        return workData;
    }

    /**
     * True when the string holds any character other than ASCII letters, digits, underscore or
     * space. Home_Page 2 gives false, Offers.list gives true, and an empty string gives false; a
     * null string throws.
     */
    private boolean hasSpecialCharacters(String string) {
        Pattern pattern = Pattern.compile("[^A-Za-z0-9_ ]");
        Matcher m       = pattern.matcher(string);

        return m.find();
    }

    /**
     * Event task that requestTxnToken registers for TxnTokenDataAvailable; when the token arrives
     * it resumes card linking with a SUBMITPAYMENTCARD action.
     */
    class SubmitPaymentCardTask implements EventTask {
        private final CcmdActionHandler handler;

        SubmitPaymentCardTask(CcmdActionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onEvent() {
            // The handler's requestData is merged into an empty object, so the forwarded action
            // carries the same actionsData and form fields, with cmd set to SUBMITPAYMENTCARD.
            JsonData resultData = ActionParams.merger.mergeParams(new JsonData(), handler.getResultData());
            resultData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.forwardAction(handler, resultData);
        }
    }

    /**
     * matchPaymentCardsRange builds and binds a handler for this command when no config is stored;
     * the load starts once per instance and later runs only report success.
     */
    private JsonData fetchPaymentCardConfig(JsonData data, JsonData result) {
        boolean bCalled = requestFlags.containsKey("GETPAYMENTCARDCONFIG") && (boolean)requestFlags.get("GETPAYMENTCARDCONFIG");
        if(bCalled == true){ // this is a data return. have to continue
            result.putString("status", "success");
        } else {
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "GETPAYMENTCARDCONFIG", requestData);
            requestFlags.put("GETPAYMENTCARDCONFIG", true);
            result.putString("status", "success");
        }
        return result;
    }
    /**
     * Attaches the form with putJson; the handler fails at once only when validation fails, and on
     * success finish is left uncalled.
     */
    private JsonData submitProfileUpdate(JsonData data, JsonData result) {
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

    /**
     * Sets one property of the target component from the property and value keys of the action
     * data. The update runs on the UI thread, and its boolean decides the status.
     */
    private JsonData applyProperty(JsonData data, JsonData result) {

        final boolean[] bDone = {false};
        // A missing target fails without calling finish.
        if (resolveTargetPage() == null) {
            result.putString("status", "failed");
            return result;
        }

        String key = getActionDataValue("property");
        String str = getActionDataValue("value");
        // The resolved value is the default; an expression may override it below.
        String value = DataTools.resolveValue(str, null);

        // Templated values, those containing |~, are used as resolved. For a plain value,
        // visibility and value take the action's expression result when it is non-empty, with
        // visibility passed through ViewState first; a value expression yielding 12 sets 12
        // instead of the raw value.
        if (!str.contains("|~")) {
            switch (key) {
                case "visibility": {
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
                    Logger.e(TAG, "Type conversion not needed. : " + key);
            }
        }

        // Single-element arrays let the anonymous Runnable read the key and value and record its
        // outcome, since captured locals must be effectively final.
        final String[] keyArr = {key};
        final String[] valueArr = {value};
        final String[] finalValue = valueArr;
        // runOnUiThread runs the Runnable at once only when already on the UI thread; otherwise it
        // is queued, so the outcome is reported from inside the Runnable.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                bDone[0] = resolveTargetPage().updateData(keyArr, finalValue);
                if(bDone[0] == true){
                    finish("success");
                    result.putString("status", "success");
                } else {
                    finish("failed");
                    result.putString("status", "failed");
                }
            }}
        );

        return result;
    }
    /**
     * Once-only GETOFFERSBYCATEGORY load with the shared requestData.
     */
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
    /**
     * Once-only GETOFFERSBYRETAILER load with the shared requestData.
     */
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
    /**
     * Once-only GETOFFERDETAILS load; a second run on the same handler reports success without a
     * new request.
     */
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
    /**
     * Once-only GETPAYMENTTERMS load with the shared requestData.
     */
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

    /**
     * Writes one value into the data store. The first dotted segment of key chooses the table and
     * the rest is the key inside it; SessionData and InstallData are wrapped tables with fixed
     * storage modes.
     */
    private JsonData setData(JsonData data, JsonData result) {
        String key = actionData.getString("key");
        // A templated key is resolved first, so the table name itself may come from data.
        if (key.contains("|~")) {
            key = DataTools.resolveKey(key);
        }
        String strVal = actionData.getString("value");
        String strExpiry = actionData.getString("expiry");
        String[] fullKey = key.split("\\.");
        String tableKey = fullKey[0];
        // With no dot, indexOf gives -1 and substring(0) keeps the whole key, so Flag is written
        // as Flag inside the Flag table. With SessionData.token, the table is SessionData and the
        // inner key is token.
        String dataKey = key.substring(key.indexOf(".") + 1);
        JsonData saveData = new JsonData();
        saveData.putString("key", key);

        String value = DataTools.resolveValue(strVal, null);
        String type = "";
        if (actionData.has("type")) {
            type = actionData.getString("type");
        }

        // A value that starts with { is parsed as a JSON object; anything else is stored as a
        // plain value.
        if(value.startsWith("{") ) {
            saveData.putJson("value", new JsonData(value));
        }
        else {
            saveData.putValue("value", value);
        }
        // An expiry makes the saved entry carry the ExpiryTime value next to key and value.
        if(!TextUtils.isEmpty(strExpiry)) {
            // set Expiry date
            saveData.put("expiry", new ExpiryTime(strExpiry).value());
        }

        switch (tableKey) {
            // Session entries go into Internal_SessionData with storage mode no, always as the
            // full wrapper holding key, value and any expiry.
            case "SessionData": {
                JsonData all_sessionData = AppDataStore.getInstance().getData("Internal_SessionData");
                if(all_sessionData == null || all_sessionData.isEmpty()){
                    all_sessionData = new JsonData();
                }

                all_sessionData.putJson(dataKey, saveData);

                AppDataStore.getInstance().putData("Internal_SessionData", all_sessionData, "no");
                break;
            }
            // Install entries go into Internal_InstallData with mode persist, also as the full
            // wrapper.
            case "InstallData": {
                JsonData all_installData = AppDataStore.getInstance().getData("Internal_InstallData");
                if(all_installData == null || all_installData.isEmpty()){
                    all_installData = new JsonData();
                }

                all_installData.putJson(dataKey, saveData);

                AppDataStore.getInstance().putData("Internal_InstallData", all_installData, "persist");
                break;
            }
            default: {
                JsonData dataStore = AppDataStore.getInstance().getData(tableKey);

                if(dataStore == null || dataStore.isEmpty()){
                    dataStore = new JsonData();
                }

                // Other tables keep the wrapper only when an expiry was given; otherwise the bare
                // value or the parsed object is written.
                if (saveData.has("expiry")) {
                    dataStore.putJson(dataKey, saveData);
                } else if (value.startsWith("{") ) {
                    dataStore.putJson(dataKey, new JsonData(value));
                } else {
                    dataStore.putValue(dataKey, value);
                }
                // Without a type the table goes through update; a type is passed to putData as the
                // storage mode.
                if(type == null || type.isEmpty()) {
                    AppDataStore.getInstance().update(tableKey, dataStore);
                } else {
                    AppDataStore.getInstance().putData(tableKey, dataStore, type);
                }
                break;
            }
        }

        // Every path ends in success; a failure inside the store calls is not caught here.
        finish("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Sends SETUSERPREFERENCES when the opt-in state is false, or when PreferenceSelection accepts
     * the toggle for this handler's id, and then reloads preferences once UserPreferenceUpdated
     * fires.
     */
    private JsonData updateUserPreference(JsonData data, JsonData result) {
        boolean enroll = false;

        JsonData actionsData = requestData.getJson("actionsData");
        String preference_id = "";
        // Without a preferenceId in actionsData, the id is read from the view's action_param_tag
        // and the opt-in state from a SwitchCompat's checked state or, for any other view, the
        // component's selection.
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

        // A false opt-in always sends; a true one sends only if
        // PreferenceSelection.toggleSelection returns true for this id and preference.
        if(bOptinStatus == false) {
            enroll = true;
        }
        if(bOptinStatus == true && PreferenceSelection.Companion.toggleSelection(getActionId(), preference_id))
            enroll = true;

        if(enroll == true) {
            // The task is registered before the load starts so it is in place when
            // UserPreferenceUpdated fires; it dispatches a GETUSERPREFERENCES action.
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
            // No request is sent; the pending selection for this handler is reset through
            // PreferenceSelection instead.
            PreferenceSelection.Companion.reset(this);
        }

        finish("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Rebuilds formData from scratch on every call, so values from an earlier collection never
     * linger. With no component the form counts as valid and formData stays empty; a false result
     * also makes the activity show its required-field error.
     */
    private boolean validateForm(View v){
        boolean bResult;
        formData = new JsonData();
        if(context ==null) return true;
        bResult = validateAndCollect(context.root);

        if(bResult == false){
            activity.showRequiredFieldError();
        }
        return bResult;
    }

    /**
     * Back navigation with the action data; goBack posts this to the UI thread.
     */
    private void displayResult() {
        activity.onBackNavigation(actionData);
    }

    /**
     * Background task body used by submitLogin: hands an empty JsonData to activity.logout and
     * returns null as the ActionResult.
     */
    private ActionResult sendEmptyPayload() {
        JsonData payload = new JsonData();
        activity.logout(payload);
        return null;
    }

    /**
     * Mapped from SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION: unlike updateUserPreference it
     * always sends SETUSERPREFERENCES, with no PreferenceSelection check and no reload task.
     */
    private JsonData saveUserPreferences(JsonData params, JsonData resultData) {
        JsonData obj = this.requestData.getObject("actionsData");
        // The view supplies the preference id and opt-in state only when actionsData lacks a
        // preferenceId. A SwitchCompat gives its checked state; any other view falls back to the
        // context's selection.
        if (!obj.has("preferenceId")) {
            View targetView = this.view;
            if (targetView != null) {
                if (targetView.getTag(R.id.action_param_tag) != null) {
                    obj.put("preferenceId", this.view.getTag(R.id.action_param_tag).toString());
                }

                if (this.view instanceof SwitchCompat) {
                    obj.put("optInstatus", ((SwitchCompat)this.view).isChecked());
                } else {
                    obj.put("optInstatus", this.context.isSelected());
                }
            }
        }

        ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SETUSERPREFERENCES", this.requestData);
        this.finish("success");
        resultData.put("status", "success");
        return resultData;
    }

    /**
     * Lets the activity perform the action described by actionData and turns its boolean into both
     * finish and the result status; the result is the object closeCustomPopup already returned.
     */
    private void checkEligibility(JsonData resultData) {
        boolean result = this.activity.performAction(this.actionData);
        if (result) {
            this.finish("success");
            resultData.put("status", "success");
        } else {
            this.finish("failed");
            resultData.put("status", "failed");
        }

    }

    /**
     * Once-only GETPERSONALPRICE load with the shared requestData.
     */
    private JsonData getPersonalPrice(JsonData params, JsonData resultData) {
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

    /**
     * A component target is expanded on the UI thread; otherwise the tagged view gets visibility
     * 0, View.VISIBLE. Success is reported as soon as the expand is posted.
     */
    private JsonData revealView(JsonData params, JsonData resultData) {
        boolean isDone = false;
        UiComponent page = this.resolveTargetPage();
        if (page != null) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    CcmdActionHandler.this.resolveTargetPage().expand();
                }
            });
            isDone = true;
        } else {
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

    /**
     * A target starting with |~ is filled from the component's merged static parameters and
     * written back into actionData, so showPopup receives the final popup name.
     */
    private void resolveTarget() {
        String target = this.actionData.getString("target");
        if (target.startsWith("|~")) {
            target = DataTools.replacePlaceholders(target, this.context.mergeStaticParameters());
            this.actionData.put("target", target);
        }

        this.activity.showPopup(this.actionData);
    }

    /**
     * Once-only GETRETAILERCARDS load with the shared requestData.
     */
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

    /**
     * Like the popup variant, it only finishes with success and reports success.
     */
    private JsonData triggerAppTrackingPermissionPrompt(JsonData params, JsonData resultData) {
        this.finish("success");
        resultData.put("status", "success");
        return resultData;
    }

    /**
     * Background task body for submitSignup: passes an empty JsonData to activity.logout and
     * returns null.
     */
    private ActionResult finishSignup() {
        this.activity.logout(new JsonData());
        return null;
    }

    /**
     * Starts GETRETAILERDETAILS on every run, with no once-only flag.
     */
    private JsonData getRetailerDetails(JsonData params, JsonData resultData) {
        ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETRETAILERDETAILS", this.requestData);
        resultData.put("status", "success");
        return resultData;
    }

    /**
     * Popup display happens on the UI thread, so resolveTarget is posted there; the response goes
     * back without a status and finish is not called here.
     */
    private JsonData showCustomPopup(JsonData params, JsonData resultData) {
        this.activity.runOnUiThread(() -> {
            this.resolveTarget();
        });
        return resultData;
    }

    /**
     * The first run clears earlier loyalty card range matches and their selection, then loads
     * retailers only when RetailerDetailsData is missing or empty; matchLoyaltyCardRetailers reads
     * that table.
     */
    private JsonData getRetailers(JsonData params, JsonData resultData) {
        if (this.requestFlags.containsKey("GETRETAILERS") && (Boolean)this.requestFlags.get("GETRETAILERS")) {
            resultData.put("status", "success");
            return resultData;
        } else {
            this.requestFlags.put("GETRETAILERS", true);
            AppDataStore.getInstance().putData("MatchingLoyaltyCardRangeData", null, "no");
            VariableRegistry.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]");
            JsonData retailerDetailsData = AppDataStore.getInstance().getData("RetailerDetailsData");
            if (retailerDetailsData == null || retailerDetailsData.isEmpty()) {
                ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETRETAILERS", this.requestData);
            }

            resultData.put("status", "success");
            return resultData;
        }
    }

    /**
     * After a valid form starts SUBMITSIGNUP, an AcquireBiometricAuthentication action is stacked;
     * it runs the next time this handler reports success through finish.
     */
    private JsonData submitSignup(JsonData params, JsonData resultData) {
        boolean valid = this.validateForm(this.view);
        if (valid && this.formData != null) {
            this.requestData.putObject("formData", this.formData);
            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SUBMITSIGNUP", this.requestData);
            JsonData actionActivationRelationship = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
            this.actionStack.push(actionActivationRelationship);
            // finishSignup is handed to BackgroundRunner, which calls activity.logout with an
            // empty payload.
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

    /**
     * Once-only GETRETAILERRULES load with the shared requestData.
     */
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
     * Takes only the result; starts SUBMITCHECKIN on every run and reports success without calling
     * finish.
     */
    private JsonData submitCheckIn(JsonData params) {
        ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SUBMITCHECKIN", this.requestData);
        params.put("status", "success");
        return params;
    }

    /**
     * Once-only GETREWARDSINPROGRESS load whose request holds only actionsData.
     */
    private JsonData getRewardsInProgress(JsonData params, JsonData resultData) {
        if (this.requestFlags.containsKey("GETREWARDSINPROGRESS") && (Boolean)this.requestFlags.get("GETREWARDSINPROGRESS")) {
            resultData.put("status", "success");
            return resultData;
        } else {
            JsonData data = new JsonData();
            if (this.actionData != null) {
                data.putObject("actionsData", this.actionData);
            }

            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETREWARDSINPROGRESS", data);
            this.requestFlags.put("GETREWARDSINPROGRESS", true);
            resultData.put("status", "success");
            return resultData;
        }
    }

    /**
     * Second step of card linking, reached through SubmitPaymentCardTask once the token exists. It
     * needs a valid form and a non-empty txnToken under TxnTokenData.token; otherwise it fails.
     */
    private JsonData submitPaymentCard(JsonData params, JsonData resultData) {
        Logger.debug("frictionDebugging*** ", "Submit PaymentCard ");

        JsonData txnTokenData = AppDataStore.getInstance().getData("TxnTokenData");
        JsonData token = null;
        if (txnTokenData != null) {
            token = txnTokenData.getObject("token");
        }

        boolean valid = this.validateForm(this.view);
        if (!valid || this.formData == null || token == null || TextUtils.isEmpty(token.getString("txnToken"))) {
            this.finish("failed");
            resultData.put("status", "failed");
            return resultData;
        } else {
            String txnToken = token.getString("txnToken");
            JsonData data = new JsonData();
            // Each form field is copied into data; CardNumberInput, ExpirationMonthInput and
            // ExpirationYearInput, matched without regard to case, go through
            // CipherUtils.encryptAes with the token instead. A form with those three and a
            // NameInput sends three encrypted values and one plain one.
            Iterator iterator = this.formData.keys();

            // Card number and expiry fields are encrypted with the transaction token and masked in the form data
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                if (!key.equalsIgnoreCase("CardNumberInput") && !key.equalsIgnoreCase("ExpirationMonthInput") && !key.equalsIgnoreCase("ExpirationYearInput")) {
                    data.put(key, this.formData.getString(key));
                } else {
                    String cardNumberInput = this.formData.getString(key);
                    cardNumberInput = CipherUtils.encryptAes(txnToken, cardNumberInput);
                    data.put(key, cardNumberInput);
                    this.formData.put(key, "XXXXXXXXXX");
                }
            }

            // Dropping the form and clearing TxnTokenData keeps the plain card fields off this
            // handler and stops the token from being used twice; the request carries
            // secureFormData plus what requestData already held.
            this.formData = new JsonData("{}");
            AppDataStore.getInstance().putData("TxnTokenData", null, "secure");
            this.requestData.putObject("secureFormData", data);
            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SUBMITPAYMENTCARD", this.requestData);
            resultData.put("status", "success");
            return resultData;
        }
    }

    /**
     * The flag is set only after a valid form starts the load, so a failed validation leaves the
     * command free to run again on the same handler.
     */
    private JsonData getSecurityQuestions(JsonData params, JsonData resultData) {
        if (this.requestFlags.containsKey("GETSECURITYQUESTIONS") && (Boolean)this.requestFlags.get("GETSECURITYQUESTIONS")) {
            resultData.put("status", "success");
            return resultData;
        } else {
            boolean valid = this.validateForm(this.view);
            if (valid && this.formData != null) {
                this.requestData.putObject("formData", this.formData);
                ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "GETSECURITYQUESTIONS", this.requestData);
                this.requestFlags.put("GETSECURITYQUESTIONS", true);
                resultData.put("status", "success");
                return resultData;
            } else {
                this.finish("failed");
                resultData.put("status", "failed");
                return resultData;
            }
        }
    }

    /**
     * Walks the component tree depth first, storing each visible input's value in formData under
     * the component's name and returning false if any required input is empty or unselected.
     */
    private boolean validateAndCollect(UiComponent v) {
        if (v == null) {
            return true;
        }

        boolean result = true;
        // Invisible components, or ones without a view wrapper, are skipped together with their
        // whole subtree: they add nothing to formData and cannot fail validation.
        if (!v.isVisibleState() || v.getViewWrapper() == null) {
            return result;
        }

        if (v.isContainer()) {
            for (Object child : ((ComponentGroup) v).getChildren()) {
                // &= evaluates every child even after a failure, so all visible fields are still
                // collected.
                result &= validateAndCollect((UiComponent) child);
            }
        } else {
            String value = "";
            if (v instanceof TextInputField) {
                TextInputField et = (TextInputField) v;
                value = et.getTextValue();
                // A field's format is applied before the required check, so the stored value is
                // the formatted one.
                if (et.format != null) {
                    value = et.format.format(value);
                }
                if (TextUtils.isEmpty(value) && et.isRequired()) {
                    result = false;
                }

                if (v.isVisibleState()) {
                    formData.putString(v.getName(), value);
                }
            } else if (v instanceof ResponseConverter) {
                // ResponseConverter inputs follow the text field rules without any formatting.
                ResponseConverter spinner = (ResponseConverter) v;
                value = spinner.getTextValue();
                if (TextUtils.isEmpty(value)) {
                    if (spinner.isRequired()) {
                        result = false;
                    }
                }

                if (v.isVisibleState()) {
                    formData.putString(v.getName(), value);
                }
            } else if (v instanceof LayoutNode) {
                // A LayoutNode stores its value, and a required one must be selected; an
                // unselected required node fails.
                if (v.isVisibleState()) {
                    formData.putValue(v.getName(), ((LayoutNode) v).value);
                }

                if (!((LayoutNode) v).isSelected() && ((LayoutNode) v).isRequired()) {
                    result = false;
                }
            } else if (v instanceof SwitchControl) {
                // Switches add their selected state but never fail validation; other leaf types
                // add nothing.
                if (v.isVisibleState()) {
                    formData.putValue(v.getName(), ((SwitchControl) v).selected);
                }
            }
        }

        return result;
    }

    /**
     * Stacked by submitLogin and submitSignup; it shows the fingerprint prompt and reports success
     * at once, before the user responds.
     */
    private JsonData acquireBiometricAuthentication(JsonData res, JsonData event) {
        activity.showFingerprintPrompt();
        finish("success");
        event.putString("status", "success");
        return event;
    }

    /**
     * Validated-form pattern for SUBMITSWEEPSTAKE; only a failed validation calls finish.
     */
    private JsonData submitSweepstake(JsonData event) {
        if (validateForm(view) && formData != null) {
            requestData.putObject("formData", formData);
            ApiActionsLoader.Companion
                    .getInstance()
                    .startLoad(activity, "SUBMITSWEEPSTAKE", requestData);
        } else {
            finish("failed");
            event.putString("status", "failed");
            return event;
        }
        event.putString("status", "success");
        return event;
    }

    /**
     * First step of card linking, reached through LINKPAYMENTCARD. The task is registered before
     * the load starts, so SUBMITPAYMENTCARD follows once TxnTokenDataAvailable fires; until then
     * the handler and the result both say waiting.
     */
    private JsonData requestTxnToken(JsonData event, JsonData result) {
        Logger.debug("frictionDebugging*** ", "TXN Token");
        EventManager.addEventTask("TxnTokenDataAvailable", new SubmitPaymentCardTask(this));
        finish("waiting");
        ApiActionsLoader.Companion
                .getInstance()
                .startLoad(activity, "LINKPAYMENTCARD", requestData);
        result.putString("status", "waiting");
        return result;
    }

    private JsonData fetchTransactionHistory(JsonData event, JsonData result) {
        // the history is requested only once
        if (requestFlags.containsKey("GETTRANSACTIONSHISTORY") && (Boolean) requestFlags.get("GETTRANSACTIONSHISTORY")) {
            result.putString("status", "success");
            return result;
        }
        ApiActionsLoader.Companion
                .getInstance()
                .startLoad(activity, "GETTRANSACTIONSHISTORY", requestData);
        // The flag is set only after the call returns. If startLoad throws, a later run
        // requests the history again.
        requestFlags.put("GETTRANSACTIONSHISTORY", true);

        result.putString("status", "success");
        return result;
    }

    /**
     * Here the flag is set before the load, the reverse of the history command.
     */
    private JsonData fetchTransactionDetail(JsonData event, JsonData result) {
        // the detail is requested only once
        if (requestFlags.containsKey("GETTRANSACTIONDETAIL") && (Boolean) requestFlags.get("GETTRANSACTIONDETAIL")) {
            result.putString("status", "success");
            return result;
        }

        requestFlags.put("GETTRANSACTIONDETAIL", true);

        ApiActionsLoader.Companion
                .getInstance()
                .startLoad(activity, "GETTRANSACTIONDETAIL", requestData);

        result.putString("status", "success");
        return result;
    }

    /**
     * Runs the actions of the first case whose condition comes out as true, ignoring case; no
     * matching case fails the handler.
     */
    private JsonData runConditionalActions(JsonData event, JsonData result) {
        boolean success = false;
        // With cmd, the cases list holds condition and actions entries. A condition containing |~
        // is resolved against the incoming data; any other is resolved and then evaluated as a
        // formula. A result of TRUE matches, while 1 or yes does not.
        if (actionData.has("cmd")) {
            List cases = actionData.getList("cases");
            for (Object caseItem : cases) {
                JsonData dt = (JsonData) caseItem;
                String condition = dt.getString("condition");
                List actions = dt.getList("actions");
                String nextCmd = "";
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
                    if (null == cache) {
                        cache = new HashMap();
                    }
                    // Matching actions get handlers keyed by JSON text in the shared cache;
                    // handlers created here get no parent, so their completion does not come back
                    // to this handler.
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
                    break;
                }
            }
        } else {
            // Without cmd, the entries are read from the list stored under the command name, their
            // actions object is expanded by ActionDispatcher.createActions, and the incoming data
            // is applied to the created list.
            for (Object obj : actionData.getList(actionName)) {
                JsonData data = (JsonData) obj;

                String condition = data.getString("condition");
                JsonData actions = data.getObject("actions");

                String nextCmd = "";
                // A templated condition here is resolved with no data, unlike the cmd form, which
                // passes the incoming data.
                if (condition.contains("|~")) {
                    nextCmd = DataTools.resolveExpression(condition, null);
                } else {
                    nextCmd = new FormulaEvaluator(DataTools.resolveExpression(condition, null)).evaluateWith(event);
                }

                if ("true".equalsIgnoreCase(nextCmd)) {
                    success = true;
                    List stack = ActionDispatcher.createActions(resolveTargetPage(), actions, activity, view);
                    if (resolveTargetPage() != null) {
                        ActionDispatcher.applyData(stack, event);
                    } else {
                        ActionDispatcher.applyData(stack, event);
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

    /**
     * Runs the syncActions list in order: the incoming data is kept in pendingData, and each
     * following action starts as the previous one reports success through finish.
     */
    private JsonData queueSyncActions(JsonData customResp, JsonData event) {
        pendingData = customResp;
        boolean success = true;
        if (actionData.has("cmd")) {
            List syncActions = actionData.getList("syncActions");
            // pushed in reverse so the first action ends up on top
            for (int i = syncActions.size() - 1; i >= 0; i--) {
                // For a list A, B, C, C is pushed first and A last, so A is popped and run first,
                // then B, then C.
                actionStack.push((JsonData) syncActions.get(i));
            }
            dispatchNext(customResp);

        } else {
            // Without cmd nothing is queued; the handler fails, and the returned event carries no
            // status.
            success = false;
        }

        if (success) {
            event.putString("status", "success");
        } else {
            finish("failed");
        }
        return event;
    }

    /**
     * Opts in to the offer when all its requirements are met, otherwise shows the popup for the
     * first unmet requirement. The action data and binding are saved in Internal_FrictionData so
     * updateOfferRequirementStatus can run this action again later.
     */
    private JsonData activateOffer(JsonData event, JsonData result) {
        Logger.debug("frictionDebugging*** ", "cmdActivateOffer");
        String currentBinding = "";
        JsonData frictionData = new JsonData();
        frictionData.putObject("activateOfferActionData", actionData);
        String offerId = actionData.getObject("pathParams").getString("offerId");
        // The binding is the offerId template without its markers and trailing .id:
        // |~OfferData.offers[selected].id~| gives OfferData.offers[selected] and the data manager
        // key OfferData. An offerId without either .id form leaves the binding empty.
        if (!TextUtils.isEmpty(offerId)) {
            if (offerId.contains(".id ~|")) {
                currentBinding = offerId.replace(".id ~|", "").replace("|~", "");
            }
            if (offerId.contains(".id~|")) {
                currentBinding = offerId.replace(".id~|", "").replace("|~", "");
            }
            frictionData.putString("currentBinding", currentBinding);
            String[] split = currentBinding.split("\\.");

            frictionData.putString("currentDataManagerKey", split[0]);
            AppDataStore.getInstance().putData("Internal_FrictionData", frictionData, "no");

            // Only an allRequirementsMet value of No starts the requirement flow; any other value
            // opts in directly.
            if (DataTools.resolveValue("|~ " + currentBinding + ".derivedData.allRequirementsMet ~|").equalsIgnoreCase("No")) {
                JsonData staticSettings = AppDataStore.getInstance().getData("SettingsData");
                List<String> frictionOrder;

                // The requirement order comes from SettingsData when it has
                // frictionOfferRequirementOrder, otherwise from static content split on |;
                // email|phone gives email first, then phone.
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
                        // With satisfyRequirement set, unmet requirements other than that one are
                        // passed over, so only that requirement can pick a popup.
                        if (actionData.has("satisfyRequirement") && !actionData.getString("satisfyRequirement").equalsIgnoreCase(order)) {
                            continue;
                        }
                        // The popup page is looked up by requirement name, from SettingsData when
                        // it carries a mapping, otherwise from static content.
                        if (staticSettings != null && staticSettings.has("frictionOfferRequirementPageMapping")) {
                            popupView = DataTools.resolveValue("|~ SettingsData.frictionOfferRequirementPageMapping." + order + " ~|");
                        } else {
                            popupView = DataTools.resolveValue("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping." + order + ".value ~|");
                        }
                        frictionData.putString("currentRequirement", order);
                        frictionData.putString("currentRequirementPopUp", popupView);
                        AppDataStore.getInstance().putData("Internal_FrictionData", frictionData, "no");
                        break;
                    }
                }
                // The popup is shown by a new, parentless handler running ShowCustomPopup with a
                // FadeIn effect; nothing is shown when no unmet requirement was found.
                if (!TextUtils.isEmpty(popupView)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("{\"cmd\":\"ShowCustomPopup\",").append("\"target\":\"").append(popupView)
                            .append("\",\"targetEffect\":\"").append("FadeIn").append("\"}");
                    CcmdActionHandler handler = new CcmdActionHandler(context, new JsonData(builder.toString()), activity, view);
                    handler.executeAction(null);
                }
            } else {
                optInOffer(null, result);
            }
        }
        // Every path reports success, and none of them calls finish.
        result.putString("status", "success");
        return result;
    }

    /**
     * The activity decides whether the system popup could be shown; that answer becomes both the
     * finish status and the returned status.
     */
    private JsonData showSystemPopup(JsonData jsonData, JsonData jsonData2) {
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
     * The code is normalized with DataTools.normalizeCode and written back before the form goes
     * out with SUBMITREWARDCODEACTIVATION.
     */
    private JsonData applyRewardCode(JsonData jsonData, JsonData jsonData2) {
        if (validateForm(this.view)) {
            JsonData jsonData4 = this.formData;
            if (jsonData4 != null) {
                String normalizedCode = DataTools.normalizeCode(jsonData4.getString("RewardCodeInput"));
                this.formData.put("RewardCodeInput", normalizedCode);
                this.requestData.putObject("formData", this.formData);
                ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "SUBMITREWARDCODEACTIVATION", this.requestData);
                jsonData2.put("status", "success");
                return jsonData2;
            }
        }
        finish("failed");
        jsonData2.put("status", "failed");
        return jsonData2;
    }

    /**
     * Moves every eligible payment card to the opposite of the global single swipe toggle and
     * sends one OPTCARDFORSINGLESWIPE request for the cards that change.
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
        // Boolean.parseBoolean gives false for anything but true, so a missing toggle status means
        // cards are opted in.
        List paymentCards = retailerCards.getList("paymentCards");
        List<JsonData> changedCards = new ArrayList<>();
        for (Object item : paymentCards) {
            JsonData next = (JsonData) item;
            String singleSwipeStatus = next.getString("enrollmentStatus.SingleSwipe");
            // Cards whose change is INPROGRESS, or whose single swipe toggle is not enabled, are
            // left out.
            if (!singleSwipeStatus.equalsIgnoreCase("INPROGRESS") && next.getString("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                JsonData jsonData4 = new JsonData();
                jsonData4.put("virtualCardNumber", next.getString("virtualCardNumber"));
                jsonData4.put("retailerId", next.getString("orgRetailerId"));
                JsonData jsonData5 = new JsonData("{}");
                // A card already in the target state is skipped. With the global toggle true the
                // target is OPTOUT: an OPTIN card is added with OPTOUT, while an OPTOUT card is
                // not added.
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
        // No request is sent when nothing changes; success is reported either way and finish is
        // not called.
        if (changedCards.size() > 0) {
            object.putList("cards", changedCards);
            this.actionData.putObject("postParams", object);
            this.requestData.putObject("actionsData", this.actionData);
            ApiActionsLoader.Companion.getInstance().startLoad(this.activity, "OPTCARDFORSINGLESWIPE", this.requestData);
        }
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Posts a RepeatingAction after the parsed timeInterval and finishes at once; the nested
     * actions run later on the chosen handler.
     */
    private JsonData scheduleRepeatingAction(JsonData jsonData, JsonData jsonData2) {
        Handler handler;
        int parseDuration = CipherUtils.parseDuration(this.actionData.getString("timeInterval"));
        // A page-scoped current action uses the activity's main handler, anything else its UI
        // handler.
        if ("page".equalsIgnoreCase(this.currentAction)) {
            handler = this.activity.getMainHandler();
        } else {
            handler = this.activity.getUiHandler();
        }
        // postDelayed treats the parsed duration as milliseconds, and the same delay is reused for
        // every later tick.
        handler.postDelayed(new RepeatingAction(parseDuration, this.actionData, jsonData, handler), (long) parseDuration);
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Runs the animation named by targetEffect on the target component. A missing component,
     * wrapper, view or effect fails without calling finish; an unknown effect does nothing and
     * still reports success.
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
        String stringValue = this.actionData.getString("duration");
        // duration is parsed by CipherUtils.parseDuration; without it the animation lasts 500 ms.
        int parseDuration = !TextUtils.isEmpty(stringValue) ? CipherUtils.parseDuration(stringValue) : 500;
        switch (actionDataValue.toUpperCase()) {
            case "ZOOMINOUT": {
                // A new zoom in/out only starts once the previous one has completed
                if (!TextUtils.isEmpty(resolveTargetPage().getAnalyticsName()) && !resolveTargetPage().getAnalyticsName().equalsIgnoreCase("Completed")) {
                    break;
                }
                // analyticsName serves as the in-progress marker: Started when the zoom begins and
                // Completed after twice the animation length, covering the zoom in and out. A 300
                // ms animation is marked Completed after 600 ms.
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
                // Progress effects read the fired component, which must be a ProgressComponent;
                // the fill scales its inner view horizontally from 0 to full width, anchored at
                // the left edge.
                if (component2 instanceof ProgressComponent) {
                    View innerView = ((ProgressComponent) component2).getInnerView();
                    if (innerView == null) {
                        break;
                    }
                    AnimatorSet animatorSet2 = new AnimatorSet();
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(innerView, View.SCALE_X, new float[]{0.0f, 1.0f});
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
                    if (resolveTargetPage().getParent().getMeasuredWidth() != -1 && resolveTargetPage().getMeasuredWidth() != -1) {
                        // The move distance is the free width times the progress fraction: a 400
                        // px parent, a 40 px target and a fraction of 0.5 give 180 px.
                        float f2 = (float) (resolveTargetPage().getParent().getMeasuredWidth() - resolveTargetPage().getMeasuredWidth());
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
                    // Counts down from the total to the remainder; total 10 and progress 3 animate
                    // from 10 to 7.
                    AnimationUtils2.animateRange(totalValue, totalValue - progressValue, resolveTargetPage(), parseDuration);
                }
                break;
            }
            case "COUNTER": {
                // start defaults to 0; end comes from the action or, failing that, from the
                // target's numeric value. With start and end empty and a target value of 25, it
                // counts from 0 to 25.
                float f4 = 0.0f;
                float f = 0.0f;
                String stringValue2 = this.actionData.getString("start");
                if (!TextUtils.isEmpty(stringValue2)) {
                    f4 = Float.parseFloat(stringValue2);
                }
                String stringValue3 = this.actionData.getString("end");
                if (!TextUtils.isEmpty(stringValue3)) {
                    f = Float.parseFloat(stringValue3);
                } else if (DataTools.isNumeric(resolveTargetPage().getValue())) {
                    f = Float.parseFloat(resolveTargetPage().getValue());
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

    /**
     * Handles GOTO. Navigating to the page already shown only marks the action successful through
     * ActionDispatcher, and a navigation still running under GOTOINPROGRESS makes this one return
     * without doing anything.
     */
    private JsonData navigateToTarget(JsonData jsonData, JsonData jsonData2) {
        String currentPage = this.activity.getCurrentPage();
        if (currentPage.equalsIgnoreCase(this.actionData.getString("target"))) {
            ActionDispatcher.updateActionStatus(this.actionData, "success");
            return jsonData2;
        }
        ConfigManager configManagerHolder = ConfigManager.Companion.getInstance();
        // Skip while another navigation is still running
        if (configManagerHolder.getValue("GOTOINPROGRESS") != null) {
            ConfigManager config = configManagerHolder;
            if (config.getValue("GOTOINPROGRESS").equalsIgnoreCase("running")) {
                return jsonData2;
            }
        }
        CcmdActivity ccmdActivity3 = this.activity;
        // Overlays are hidden first; the page change itself runs in GoToInProgressRunnable on the
        // UI thread, and this method returns without a status and without calling finish.
        ccmdActivity3.hideOverlays();
        ccmdActivity3 = this.activity;
        ccmdActivity3.runOnUiThread(new GoToInProgressRunnable(this));
        return jsonData2;
    }

    /**
     * The message is formatted by DataTools.formatMessage and shown with duration 0,
     * Toast.LENGTH_SHORT. Success is reported even when no activity is set.
     */
    private JsonData showToast(JsonData jsonData, JsonData jsonData2) {
        String str2 = this.actionData.getString("message");
        str2 = DataTools.formatMessage(str2);
        CcmdActivity ccmdActivity2 = this.activity;
        if (ccmdActivity2 != null) {
            Toast.makeText(ccmdActivity2, str2, 0).show();
        } else {
            Logger.log(TAG, "Could not show toast as mCcmdActivity is null");
        }
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * finish is called right after the back navigation is posted to the UI thread, so follow-up
     * actions may start before onBackNavigation runs.
     */
    private JsonData goBack(JsonData jsonData, JsonData jsonData2) {
        String str;
        CcmdActionHandler ccmdActionHandler;
        Activity activity2 = this.activity;
        if (Integer.parseInt("0") != 0) {
            ccmdActionHandler = null;
            str = null;
        } else {
            str = "success";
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
     * A component is hidden through setHidden on the UI thread; a plain view gets visibility 4,
     * View.INVISIBLE, which keeps its space in the layout.
     */
    private JsonData hideView(JsonData jsonData, JsonData jsonData2) {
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
            View findViewByTag = this.activity.findViewByTag(this.viewId);
            if (findViewByTag != null) {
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

    /**
     * Serves both member id commands; the parameter named context is the incoming data, not the
     * component field.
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
     * Opens the fingerprint popup in verifyMode with the action data and reports success at once,
     * before the user responds.
     */
    private JsonData authenticateBiometric(JsonData jsonData, JsonData jsonData2) {
        CcmdActivity activity = this.activity;
        JsonData actionData = Integer.parseInt("0") != 0 ? null : this.actionData;
        activity.showFingerprintPopup(actionData, "verifyMode");
        finish("success");
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * Validated-form pattern for OPTPAYMENTCARD; only a failed validation calls finish.
     */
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
     * Flips the field between masked and plain text: with no transformation method the text is
     * plain, so a mask is set, and any present method is removed.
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
        editText = (EditText) ccmdActivity.findViewByTag(str);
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
     * The activity reports whether its page stack could be cleared, and that answer becomes the
     * status.
     */
    private JsonData clearPageStack(JsonData context, JsonData jsonData) {
        if (this.activity.clearPageStack()) {
            finish("success");
            jsonData.put("status", "success");
        } else {
            finish("failed");
            jsonData.put("status", "failed");
        }
        return jsonData;
    }

    /**
     * Validated-form pattern for LINKRETAILERCARDFORFR; the form goes out inside requestData.
     */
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
     * Only component targets can toggle; a plain tagged view is not looked up here, so such a
     * target fails.
     */
    private JsonData toggleSelection(JsonData jsonData, JsonData jsonData2) {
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
     * Reads the target from the given handler's action data and passes it to
     * ActionHandler.handleAction; success is reported regardless of what that call does.
     */
    private JsonData clearStalledCategory(CcmdActionHandler handler, JsonData context, JsonData jsonData) {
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

    /**
     * Validated-form pattern for LINKRETAILERCARD; the form goes out inside requestData.
     */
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
     * The resolved target is written back into actionData so dispatchEvent sees the final value;
     * its boolean becomes the status.
     */
    private JsonData openSetupPage(JsonData context, JsonData jsonData) {
        String string;
        JsonData actionData = this.actionData;
        if (Integer.parseInt("0") != 0) {
            string = null;
        } else {
            string = actionData.getString("target");
        }
        // Targets wrapped in "|~" are expressions that must be evaluated first
        if (string.startsWith("|~")) {
            string = DataTools.evaluate(string, this.context.mergeStaticParameters());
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
     * When the suppression container has content, a LoadAppApiErrorSuppression action is
     * registered to run on the event named AppSuppressAPIError plus ContentCache.availableSuffix;
     * otherwise the parsed data is stored for the session under AppApiErrorSuppressionData.
     */
    private JsonData loadApiErrorSuppression(JsonData jsonData, JsonData jsonData2) {
        JsonData parsePageData = UiUtils.parsePageData("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
        if (parsePageData.hasContent()) {
            JsonData jsonData3 = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            // A handler built without an activity falls back to CcmdActivity.instance so the event
            // task has one.
            if (this.activity == null) {
                this.activity = CcmdActivity.instance;
            }
            StringBuilder sb = new StringBuilder();
            String suffix;
            if (Integer.parseInt("0") != 0) {
                suffix = null;
            } else {
                sb.append("AppSuppressAPIError");
                suffix = ContentCache.availableSuffix;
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
     * Starts UNLINKRETAILERCARDFORFR on every run and reports success without calling finish.
     */
    private JsonData unlinkRetailerCardForFr(JsonData context, JsonData jsonData) {
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "UNLINKRETAILERCARDFORFR", this.requestData);
        jsonData.put("status", "success");
        return jsonData;
    }

    /**
     * A component collapses on the UI thread; a plain view gets visibility 8, View.GONE, which
     * removes it from layout, unlike HIDE.
     */
    private JsonData collapseView(JsonData jsonData, JsonData jsonData2) {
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
     * Starts LOCATIONCLICK on every run and reports success.
     */
    private JsonData locationClick(JsonData jsonData) {
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "LOCATIONCLICK", this.requestData);
        jsonData.put("status", "success");
        return jsonData;
    }

    /**
     * Existing postParams are kept and extended with the selected card's virtualCardNumber and
     * retailerId, then the whole actionData goes into requestData.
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
        postParams.put("virtualCardNumber", virtualCardNumber);
        postParams.put("retailerId", retailerId);
        this.actionData.putObject("postParams", postParams);
        this.requestData.putObject("actionsData", this.actionData);
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "UNLINKPAYMENTCARD", this.requestData);
        jsonData.put("status", "success");
        return jsonData;
    }

    /**
     * The flag is set before DeleteAccountKt.deleteAccount runs, and that function's return value
     * becomes the response.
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
            map.put("DELETEACCOUNT", Boolean.TRUE);
        }
        return DeleteAccountKt.deleteAccount(this, jsonData2);
    }

    /**
     * Logs both the raw message and its formatted form, so a template that formats wrongly can be
     * compared with its source.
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
     * Starts UNLINKRETAILERCARD on every run and reports success without calling finish.
     */
    private JsonData unlinkRetailerCard(JsonData jsonData, JsonData jsonData2) {
        ApiActionsLoader apiActionsLoader = ApiActionsLoader.Companion.getInstance();
        apiActionsLoader.startLoad(this.activity, "UNLINKRETAILERCARD", this.requestData);
        jsonData2.put("status", "success");
        return jsonData2;
    }

    /**
     * A component is deselected through its own deselect; otherwise the tagged view is marked
     * unselected, and only when neither exists does the action fail.
     */
    private JsonData deselect(JsonData jsonData, JsonData jsonData2) {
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

    /**
     * Public entry point: status becomes running before execute, which matchPaymentCardsRange and
     * the router fallback in dispatchAction check. Each call gets a fresh response object.
     */
    public JsonData executeAction(JsonData result) {
        finish("running");
        return execute(result, new JsonData());
    }

    /**
     * Runs every entry in the actions array through a new handler with no parent and no cache, all
     * with the same input; RepeatingAction calls this on each tick.
     */
    public void executeActions(JsonData result) {
        for (Object object: actionData.getArray("actions")) {
            JsonData actionData = (JsonData)object;
            CcmdActionHandler action = new CcmdActionHandler(resolveTargetPage(), actionData, activity, view);
            action.executeAction(result);
        }
    }

    /**
     * Asks for location permission only when no CurrentLocation is stored, and succeeds in every
     * case without waiting for the answer.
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

    /**
     * The action is wrapped under its command name and passed to requestPermission along with the
     * component. The call is placed only when requestPermission returns true; otherwise the action
     * fails.
     */
    private JsonData callPhone(JsonData params, JsonData result) {
        JsonData actionData = new JsonData("{}");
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
     * Starts UPDATEMEMBERATTRIBUTES on every run with a request holding only actionsData.
     */
    private JsonData updateMemberAttributes(JsonData params, JsonData result) {
        JsonData data = new JsonData();
        if (actionData != null) {
            data.putJson("actionsData", this.actionData);
        }
        ApiActionsLoader.Companion.getInstance().startLoad(activity, "UPDATEMEMBERATTRIBUTES", data);
        result.putString("status", "success");
        return result;
    }

    /**
     * Succeeds even when neither a component nor a tagged view is found.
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
     * Projects one key out of every item of the stored list named by target and writes the result
     * at dataContainer. Unlike filterFirstMatch, the whole dotted path is wrapped, first segment
     * included: A.B wraps the data as A.B and updates the A entry with it.
     */
    private JsonData mapData(JsonData params, JsonData result) {
        try {
            String key = actionData.getString("key");
            String dataContainer = actionData.getString("dataContainer");

            String containerKeys = actionData.getString("target").replace("|~", "").replace("~|", "").trim();
            JsonData dataContainerJsonData = new DataList(AppDataStore.getInstance().getList(containerKeys)).projectKey(key);
            ArrayList<String> keys = new ArrayList<String>(Arrays.asList(dataContainer.split("\\.")));
            dataContainerJsonData.wrapInPath(keys.toArray(new String[0]));
            AppDataStore.getInstance().update(keys.get(0), dataContainerJsonData);
            finish("success");
        }
        catch (Exception e) {
            // Any exception fails the action; the result carries no status on either path.
            finish("failed");
        }
        return result;
    }

    /**
     * Once-only UPDATERETAILERRULES load with the shared requestData.
     */
    private JsonData updateRetailerRules(JsonData params, JsonData result) {
        if (requestFlags.containsKey("UPDATERETAILERRULES") && requestFlags.get("UPDATERETAILERRULES").equals(true)) {
            result.putString("status", "success");
            return result;
        }
        ApiActionsLoader.Companion.getInstance().startLoad(activity, "UPDATERETAILERRULES", requestData);
        requestFlags.put("UPDATERETAILERRULES", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * When a requirement popup is recorded, two follow-ups are stacked: CLOSECUSTOMPOPUP with
     * FadeOut, pushed last, runs first, then ACTIVATEOFFER checks the offer again. Both run when
     * this handler reports success.
     */
    private JsonData updateOfferRequirementStatus(JsonData params, JsonData result) {
        Logger.debug("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
        JsonData frictionData = AppDataStore.getInstance().getData("Internal_FrictionData");
        if (frictionData != null && frictionData.has("currentRequirementPopUp")) {
            JsonData activateOfferActionData = frictionData.getJson("activateOfferActionData");
            // cmd is added when the saved action data lacks one, so the stacked action is parsed
            // as ACTIVATEOFFER.
            if (!activateOfferActionData.has("cmd")) {
                activateOfferActionData.putString("cmd", "ACTIVATEOFFER");
            }
            actionStack.push(activateOfferActionData);
            String closePopupAction = new StringBuilder("{")
                    .append("\"").append("cmd").append("\":\"").append("CLOSECUSTOMPOPUP").append("\",")
                    .append("\"").append("target").append("\":\"").append(frictionData.getString("currentRequirementPopUp")).append("\",")
                    .append("\"").append("targetEffect").append("\":\"").append("FadeOut").append("\"")
                    .append("}").toString();
            Logger.debug("frictionDebugging*** ", "closeCustomPopupAction = "+closePopupAction);
            actionStack.push(new JsonData(closePopupAction));
        }
        ApiActionsLoader.Companion.getInstance().startLoad(activity, "UPDATEOFFERREQUIREMENTSTATUS", requestData);
        // This command starts its load on every run; the flag here does not stop a repeat.
        requestFlags.put("UPDATEOFFERREQUIREMENTSTATUS", true);
        result.putString("status", "success");
        return result;
    }

    /**
     * Succeeds even when neither a component nor a tagged view is found.
     */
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
     * Two paths: a fingerprint login sends the incoming data as formData without validating the
     * form, while a normal login validates and collects the form first.
     */
    private JsonData submitLogin(JsonData params, JsonData result) {
        JsonData data = new JsonData();
        // sendEmptyPayload runs in the background on both success paths and passes an empty
        // payload to activity.logout.
        Task submit = () -> sendEmptyPayload();

        if (params != null && actionData.getBoolean("isFingerprintLogin")) {
            data.putJson("formData", params);
            data.putJson("actionsData", actionData);
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "SUBMITLOGIN", data);
            BackgroundRunner.run(submit);
            result.putString("status", "success");
            return result;
        }
        if (validateForm(view) && formData != null) {
            data.putJson("formData", formData);
            data.putJson("actionsData", actionData);
            ApiActionsLoader.Companion.getInstance().startLoad(activity, "SUBMITLOGIN", data);

            // When biometrics are available, an AcquireBiometricAuthentication action is stacked
            // to run after this handler reports success.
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
     * Matches the typed loyalty card number against the card ranges of every retailer in
     * RetailerDetailsData and stores the matches under MatchingLoyaltyCardRangeData.
     */
    private JsonData matchLoyaltyCardRetailers(JsonData params, JsonData result) {
        if (!(context instanceof TextInputField)) {
            finish("failed");
            result.putString("status", "failed");
            return result;
        }
        if (validateForm(view) && formData != null) {
            String value = formData.getString(context.getName());
            // Fewer than 8 characters clears earlier matches and their selection, then the action
            // fails.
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
                // Exactly one match is selected as index 0, and the action succeeds.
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

    /**
     * Command name parsed in init; child handlers read it when their own data names none.
     */
    public String getCommand() {
        return actionName;
    }

    public JsonData getActionData() {
        return actionData;
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    /**
     * Registry id from init, also written into the action data as actionId.
     */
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
     * Finds and caches the component the action targets. An empty target means the fired component
     * itself; a plain name matches that component when its name equals the target ignoring case,
     * otherwise it is searched below. A target with characters outside letters, digits, underscore
     * and space yields null unless childPage was set elsewhere.
     */
    public UiComponent resolveTargetPage() {

        if (childPage == null) {

            if (!hasSpecialCharacters(viewId)) {
                if (!TextUtils.isEmpty(viewId)) {
                    if (context != null) {
                        if (context.getName().equalsIgnoreCase(viewId)) {
                            childPage = context;
                        }
                    }
                } else {
                    childPage = context;
                }

                // look the target up inside the context
                if (!TextUtils.isEmpty(viewId) && childPage == null && context != null) {
                    childPage = context.findComponent(viewId, null);
                }
            }
        }

        return childPage;
    }

    public View getView() {
        return view;
    }

    /**
     * Exposes requestData, which SubmitPaymentCardTask merges into the forwarded action.
     */
    public JsonData getResultData() {
        return requestData;
    }

    // the same data under the name the modules use
    public JsonData getLoadData() {
        return requestData;
    }

    /**
     * Same value as getStatus.
     */
    public String getActionState() {
        return status;
    }

    /**
     * Main switch: built-in UI and data commands first, then inbox and payment commands handed to
     * their own helpers, and finally ActionRouter and dispatchAction for API commands. A null or
     * empty command fails at once.
     */
    public JsonData execute(JsonData request, JsonData response) {
        if (TextUtils.isEmpty(actionName)) {
            response.putString("status", "failed");
            return response;
        }
        // Locale.ROOT keeps the upper-casing the same on every device locale.
        switch (actionName.toUpperCase(Locale.ROOT)) {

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
            case "RELOADINBOX":
            case "OPENINBOXMESSAGE":
            case "DELETEINBOXMESSAGE":
            case "SNAPINSUPPORT":
                // All four inbox commands go to one dispatcher, which reads the command from this
                // handler.
                response = app.inbox.ActionDispatcher.dispatch(this, this.getActivity());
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
                // Data manipulation commands are handled by ActionFacade with this handler;
                // GROUPBYASMAP receives only the action data.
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
                response = ActionFacade.groupByAsMap(getActionData(), response);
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
            case "ZIPLINEACHGETENROLLUSERHTML":
            case "ZIPLINEACHGETRESETPINHTML":
            case "ADDPAYMENT":
            case "ZIPLINEACHVALIDATECARD":
            case "ZIPLINEACHREPLACECARD":
            case "MWSREPLACEZIPLINECARD":
            case "ZIPLINEPREAUTHINDOORPAY":
            case "ZIPLINEPREAUTHOUTDOORPAY":
            case "ZIPLINEAUTHOUTDOORPAY":
            case "ZIPLINEGETPAYMENTAUTHTOKEN":
            case "ZIPLINEGETUSERTOKEN":
            case "ZIPLINEGETTRANSACTIONTOKEN":
            case "ZIPLINEGETSTORES":
            case "GETLOCATIONSWITHZIPLINE":
            case "ZIPLINEACTIVATESTOREPUMP":
            case "ZIPLINECANCELTRANSACTION":
            case "ZIPLINEGETTRANSACTIONRESULTINDOORPAY":
            case "ZIPLINEGETTRANSACTIONRESULT":
            case "ZIPLINESTOPPOLLING":
                // This whole group of payment commands is handed to AppEvents.Helper.wrap with
                // this handler, whose result becomes the response.
                response = session.ui.AppEvents.Helper.wrap(this);
                break;
            default:
                // An empty result means no custom handler took the command, so control falls
                // through to dispatchAction.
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
     * Stores the participants whose configured card ranges match the number. Numbers shorter than
     * 8 characters, or missing config, return false; otherwise it returns true even if none match.
     * For example, 12345 returns false before the store is touched.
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
        // Earlier matches are cleared before new ones are written, so a number that matches
        // nothing leaves no old participants behind.
        AppDataStore.getInstance().putData(matchingKey, null, "no");

        List paymentTechConfigs = pageData.getList("derivedData.paymentCardConfig");
        RewardsConfig rewardsConfig = new RewardsConfig(paymentTechConfigs);

        // Fetch the list of participants
        DataList participants = rewardsConfig.findMatches(cardNumber);

        // Create the participants data structure
        JsonData data = new JsonData();
        data.putList("participants", participants);
        if (!data.isEmpty()) {
            AppDataStore.getInstance().putData(matchingKey, data, "no");
        }

        return true;
    }

    /**
     * Parses the request and prepares the handler. The command name comes from cmd, else the
     * request's first key, else the parent's command. With cmd the whole request is the action
     * data; otherwise the value under the command name is, and anything else is recorded through
     * FirebaseCrashlytics and replaced by a bare cmd object.
     */
    public void init(CcmdActionHandler parent, UiComponent context, JsonData request, CcmdActivity activity, View view) {
        // Flags are cleared on each init, so once-only loads are guarded only within one handler
        // instance.
        requestFlags.clear();
        this.parent = parent;
        this.view = view;
        this.activity = activity;
        // A null request returns before a command name, action data or registry id is set.
        if (request == null) {
            return;
        }

        actionName = request.getString("cmd", "");

        if (actionName.length() == 0) {
            actionName = request.firstKey();
        }
        if (actionName.length() == 0) {
            if (parent != null) {
                actionName = parent.getCommand();
                inheritsParentCommand = true;
            }
        }

        if (request.has("cmd")) {
            // The action data is copied from the request's JSON text, so later edits such as
            // setActionId or resolved targets do not change the caller's object.
            actionData = new JsonData(request.toString());
        } else if (request.get(actionName) != null) {
            actionData = new JsonData(request.get(actionName).toString());
        } else {
            FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapper.describe(request)));
        }

        if (actionData != null) {
            scope = actionData.getString("scope", "");
            sourceEffect = actionData.getString("sourceEffect", "");
            targetEffect = actionData.getString("targetEffect", "");
            this.context = context;
            String expressionstring = actionData.getString("expression");
            if (expressionstring.length() > 0) {
                expression = new FormulaEvaluator(DataTools.parse(expressionstring, null));
            }
        } else {
            actionData = new JsonData("{}");
            actionData.putString("cmd", actionName);
        }
        if (actionData != null) {
            requestData.putJson("actionsData", actionData);
        }
        // viewId keeps the raw target, which resolveTargetPage and the view lookups use.
        viewId = actionData.getString("target", "");
        actionStack.clear();

        // Nested actions are pushed in list order, so the last one in the list is on top and runs
        // first when this handler reports success.
        List nestedActions = ApiActionsLoader.Companion.getInstance().getNestedActions(request);
        if (nestedActions != null && nestedActions.size() > 0) {
            for (Object action : nestedActions) {
                actionStack.push((JsonData) action);
            }
        }

        // Registering gives the id that finish later uses to find a bound handler; setActionId
        // also writes it into the action data as actionId.
        int actionId = ActionRegistry.getInstance().register(this);
        setActionId(actionId);

        // initialized is neither success nor failed, so no parent is notified here.
        finish("initialized");
    }

    /**
     * Writes the id both to this handler and into actionData, so actions built from this data
     * carry it.
     */
    public void setActionId(int actionId) {
        index = actionId;
        actionData.putInt("actionId", index);
    }

    /**
     * Central completion point. The status is first recorded in ConfigManager under the command
     * name. A success with follow-ups queued only runs the next one and leaves the status field
     * unchanged; any other call stores the status, and success or failed then tells the parent and
     * re-runs the registry entry for this id before removing it.
     */
    public void finish(String status) {
        ConfigManager configManager = ConfigManager.Companion.getInstance();
        configManager.updateStatus(actionName, status);
        if ("success".equalsIgnoreCase(status)) {
            if (!actionStack.empty()) {
                //  execute the next element in the stack
                dispatchNext(pendingData);
            } else {
                this.status = status;
                if (status.equalsIgnoreCase("success") ||
                        status.equalsIgnoreCase("failed")) {

                    // The parent is told first, so a stacked chain in the parent advances before
                    // this handler's registry entry runs.
                    if (this.getParent() != null) {
                        this.getParent().finish(status);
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
        } else {
            this.status = status;
            if (status.equalsIgnoreCase("success") ||
                    status.equalsIgnoreCase("failed")) {
                // notify the parent that executing of the actions has completed

                if (this.getParent() != null) {
                    this.getParent().finish(status);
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


    /**
     * Lets dispatchNext link a cached child so the child's finish advances this handler's stack.
     */
    public void setParent(CcmdActionHandler handler) {
        parent = handler;
    }

    /**
     * Only a page-scoped handler drops its queued follow-ups; other scopes keep them.
     */
    public void clearPageHistory() {
        if ("page".equalsIgnoreCase(scope)) {
            actionStack.clear();
        }
    }

    /**
     * Adds a follow-up on top of the stack; it runs before anything queued earlier.
     */
    public void pushAction(JsonData data) {
        actionStack.push(data);
    }


    /**
     * Hands the whole action data to activity.logout.
     */
    public JsonData logout(JsonData request, JsonData response) {
        // Always reports success. Any failure inside logout is not reflected in the response.
        activity.logout(actionData);
        response.putString("status", "success");
        return response;
    }

    /**
     * Timer tick for TIMER actions: runs the action data's actions array with the original input,
     * then, when repeat is true, posts a fresh tick with the same delay on the same handler.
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
            // A null action data stops the chain without running anything.
            if (data != null) {
                executeActions(formBody);
                if (data.getBoolean("repeat")) {
                    // The next run reuses the original form body.
                    handler.postDelayed(new RepeatingAction(delay, data, formBody, handler), (long) delay);
                }
            }
        }
    }
}

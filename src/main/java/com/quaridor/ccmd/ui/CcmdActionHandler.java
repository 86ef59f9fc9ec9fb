package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import app.action.ActionDispatcher;
import app.action.ActionRegistry;
import app.action.ParamMerger;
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

/**
 * Runs action commands for UI components. Each handler takes the input data and the
 * result data, and returns the result data with its status set.
 */
public class CcmdActionHandler
{
    private final static String TAG = CcmdActivity.class.getSimpleName();
    private UiComponent context;
    private String actionType;
    private String actionName;
    private JsonData actionData;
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
    private HashMap cache;
    private String statusMessage = "";
    private String viewId = "";
    private Map requestFlags = new HashMap<>();  // marks requests that were already started
    private JsonData requestData = new JsonData();
    private int index = -1;
    private Stack actionStack = new Stack<>();

    public CcmdActionHandler(UiComponent label, JsonData actionData, CcmdActivity activity, View view)
    {
        this.init(null, label, actionData, activity, view);
    }

    /**
     * A child handler shares its parent's context but gets a null activity and view.
     */
    public CcmdActionHandler(CcmdActionHandler parent, JsonData actionData)
    {
        this.init(parent, parent.context, actionData, null, null);
    }

    /**
     * Sends the visible map bounds to the data manager of the map named by the source page.
     */
    private JsonData loadMapBounds(JsonData input, JsonData result)
    {
        String target = this.actionData.get("target");
        String source;

        if (TextUtils.isEmpty(target))
        {
            // fall back to the name of the component's parent
            target = this.context.getParent().getName();
            this.childPage = this.context.findComponent(target, null);
        }
        View view;

        // The target can still be empty here if the parent's name is empty. In that case the
        // bounds come from this handler's own view parent.
        if (TextUtils.isEmpty(target))
            view = (View) this.view.getParent();
        else
            view = activity.findViewByTag(target);

        if (view != null && view.getTag(R.id.maplatlongBounds) != null)
        {
            JsonData data = new JsonData();
            LatLngBounds bound = (LatLngBounds) view.getTag(R.id.maplatlongBounds);
            data.put("latlongBoundForVisibleRegion", AppDataLoader.Companion.formatBounds(bound));

            if (!TextUtils.isEmpty(target))
                source = this.resolveTargetPage().getDisplayName();
            else
            {
                // The view is hidden only when the bounds were read from its parent, not from a
                // tagged target.
                this.view.setVisibility(View.GONE);
                source = this.context.parent.getDisplayName();
            }

            // the first path segment of the source names the map
            if (!TextUtils.isEmpty(source))
            {
                // The split is on a literal dot. For example, "stores.list" gives the map key
                // "stores", while a source with no dot triggers no refresh.
                String[] parts = source.split("\\.");
                if (parts.length > 1)
                {
                    String mapKey = parts[0];
                    VariableRegistry.getInstance().removeSelection(source + "[selected]");
                    ApiActionsLoader.Companion.getInstance().refreshDataManager(activity, mapKey, data);
                }
            }
        }

        // Success is reported even when no view or no bounds tag was found.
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
    private JsonData checkPaymentCardConfig(JsonData data, JsonData result)
    {
        JsonData cardConigData = AppDataStore.getInstance().getData("PaymentCardConfigData");

        // The config request is started only when no card config is stored and the config value is
        // missing or equals "failed" in any case. Any other value, such as one from a request
        // still in progress, falls through to the checks below.
        if (cardConigData == null && (ConfigManager.Companion.getInstance().getValue("GETPAYMENTCARDCONFIG") == null || ConfigManager.Companion.getInstance().getValue("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed")))
        {
            JsonData be = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
            CcmdActionHandler beProcessor = new CcmdActionHandler(context, be, activity, view);

            // The new handler is bound at this handler's index, which starts at -1 until it is
            // set. The "waiting" status is returned before the running or continue check below is
            // reached.
            ActionRegistry.getInstance().bindAction(this.index, beProcessor);

            // wait for the config request
            result.put("status", "waiting");
            return result;
        }

        // Past this point only a running or continue status goes on. Any other status returns the
        // result untouched, with no finish call.
        if (!this.getStatus().equalsIgnoreCase("running") && !this.getStatus().equalsIgnoreCase("continue"))
        {
            return result;
        }

        boolean dispatched;
        // The checks short-circuit, so validateForm runs only when the text field holds at least
        // one character. The formData null check comes after validateForm.
        if (this.context instanceof TextInputField
                && ((TextView) this.context.getViewWrapper().clear()).getText().toString().length() > 0
                && this.validateForm(view) && formData != null)
        {
            dispatched = this.dispatchParticipants(this.formData.get(this.context.getName()), cardConigData);
        } else
        {
            dispatched = false;
        }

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
        // Success here means the request was started, not that the email is valid.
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
    private JsonData storeDataValue(JsonData input, JsonData result)
    {
        try
        {
            String key = actionData.get("key");
            String value = DataTools.normalize(actionData.get("value"));
            String container = actionData.get("dataContainer");
            String target = this.actionData.get("target");

            // Surrounding markers are stripped, so "|~ stores ~|" becomes "stores".
            target = target.replace("|~", "");
            target = target.replace("~|", "");
            target = target.trim();

            DataList list = new DataList(AppDataStore.getInstance().getList(target));

            JsonData data = list.findByKey(key, value);

            // A dotted container is split into a store key and a path. For example,
            // "profile.card.id" updates "profile" at path [card, id], while a name with no dot
            // updates that key directly.
            ArrayList paths = new ArrayList<>(Arrays.asList(container.split("\\.")));

            if (paths.size() > 1)
            {
                container = (String) paths.remove(0);
                data.setPath(paths);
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

    private JsonData isSessionReady(JsonData data, JsonData result)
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
        // As with the email action, success only means the VALIDATEPHONE request was started.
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
        String key = "GENERATEACHCARD";

        // requestFlags is per handler, so only the first call on this instance starts the request.
        // Later calls report success without sending it again.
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
    private JsonData postToUiThread(JsonData input, JsonData result)
    {
        // The result is returned at once, before checkEligibility has run on the UI thread. Its
        // status at return is whatever it held on entry.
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
            // The cleaned code is written back into formData before formData is put into
            // requestData, so the request carries the cleaned value.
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

    private JsonData isSessionValid(JsonData input, JsonData result)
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
     * This task forwards a SUBMITPAYMENTCARD action built from the owner's result data when its
     * event fires.
     */
    class SubmitPaymentCardTask implements EventTask
    {
        private final CcmdActionHandler owner;

        SubmitPaymentCardTask(CcmdActionHandler owner)
        {
            this.owner = owner;
        }

        @Override
        public void onEvent()
        {
            // The action data starts from a new JsonData, and cmd is set after the merge.
            JsonData data = ParamMerger.Companion.mergeParams(new JsonData(), this.owner.getResultData());
            data.put("cmd", "SUBMITPAYMENTCARD");

            ActionDispatcher.forwardAction(this.owner, data);
        }
    }
}

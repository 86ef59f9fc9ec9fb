/*
 * Connects Branch deep-link sessions to the splash screen. startSessionFor binds the
 * SplashActivity, stores the launch intent, marks it for a forced new session and starts Branch
 * with the shared callback. When Branch answers, the callback reads the stored intent's URI and
 * builds a JSON result, which it hands to the bound activity once and then unbinds. The intent and
 * activity are static, so startSessionFor must run before the callback fires.
 */
package app.actiondata;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import app.crypto.Logger;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.ui.SplashActivity;
import com.outsitenetworks.citgo.R;

import io.branch.referral.Branch;

import kotlin.text.StringsKt;

public abstract class BranchDeepLinkHandler
{
    public static final Companion companion = new Companion();
    public static Intent intent;
    private static SplashActivity currentActivity;
    /**
     * Host checks ignore case. A URI with host "open" or the app's link host, or no URI at all,
     * goes through Branch's data. Any other host keeps its original URI. If no activity is bound,
     * the app-link host cannot be looked up, so only "open" qualifies.
     */
    private static final Branch.BranchReferralInitListener branchCallback = (branchObject,  error)-> {

        Uri uri = companion.getIntent().getData();

        Resources resources;
        JsonData result = new JsonData("{}");
        // Links for other hosts are passed on unchanged
        if(uri != null && !StringsKt.equals(uri.getHost(), "open", true) && !StringsKt.equals(uri.getHost(), currentActivity != null && (resources = currentActivity.getResources()) != null ? resources.getString(R.string.branch_app_link_host) : null, true)) {

        } else if(error == null) {
            CcmdApplication.Companion.getInstance().setForeground(true);
            // On success the referring parameters are saved in the data store and passed to the
            // loader helper before the deep link is read, so they are kept even when no $deeplink
            // key is present.
            JsonData referringParams = new JsonData(branchObject);
            AppDataStore.getInstance().putData("Internal_BranchReferringParamData", referringParams, "persist");
            AppDataLoader.helper.storeBranchParams((JsonData)referringParams);

            if(branchObject.has("$deeplink")) {
                uri = Uri.parse(branchObject.optString("$deeplink"));
            } else {
                uri = null;
            }

        }else
            {
                Logger.debug(companion.getClass().getName(), "Branch Error : " + error.getMessage());
                uri = null;
            }

            // A null uri leaves the result as an empty object, so the activity still gets a
            // callback, just without launchDeepLinkUri.
            if (uri != null)
            {
                result.put("launchDeepLinkUri", uri.toString());
            }


        if (currentActivity != null)
        {
            currentActivity.onDeepLinkData(result);
        }

        // Unbinding here means any later callback, such as one from restartIfForced, delivers
        // nothing unless an activity is bound again.
        currentActivity = null;
    };

    public static Branch.BranchReferralInitListener getBranchCallback()
    {
        return branchCallback;
    }

    public static void setActivity(SplashActivity activity)
    {
        currentActivity = activity;
    }

    public static void startSessionFor(SplashActivity activity, Intent p_Intent)
    {
        companion.startSessionFor(activity, p_Intent);
    }

    public static void restartIfForced(Intent intent, Activity activity)
    {
        companion.restartIfForced(intent, activity);
    }

    public static final class Companion
    {

        private Companion()
        {
        }

        public final Intent getIntent()
        {
            return BranchDeepLinkHandler.intent;
        }

        public final void setIntent(Intent intent)
        {
            BranchDeepLinkHandler.intent = intent;
        }

        public final void initBranch(Application application)
        {
            Branch.getAutoInstance(application);

        }

        /**
         * Starts a Branch session for the splash activity
         */
        public final void startSessionFor(SplashActivity activity, Intent p_Intent)
        {
            bindActivity(activity);
            setIntent(p_Intent);
            // This flag is what restartIfForced checks later to decide whether to re-initialise
            // the session.
            getIntent().putExtra("branch_force_new_session", true);
            Branch.sessionBuilder(activity).withCallback(getBranchCallback()).withData(p_Intent.getData()).init();
        }

        public final void endSession()
        {
            Branch.getInstance().endSession();
        }

        public final void restartIfForced(Intent intent, Activity activity)
        {
            // Both checks are needed: the extra must exist and be true. A missing extra defaults
            // to false.
            if (intent.hasExtra("branch_force_new_session") && intent.getBooleanExtra("branch_force_new_session", false))
            {
                Branch.sessionBuilder(activity).withCallback(getBranchCallback()).reInit();
            }
        }

        public final void bindActivity(SplashActivity activity)
        {
            setActivity(activity);
        }

        public final void setAccountNumber(JsonData p_userData)
        {
            // Resolves the account number from the user data through the template resolver and
            // registers it as the Branch identity.
            String accountNumber = DataTools.resolveTemplate("|~ Local.accountNumber ~|", p_userData);
            Branch.getInstance().setIdentity(accountNumber);
        }
    }
}

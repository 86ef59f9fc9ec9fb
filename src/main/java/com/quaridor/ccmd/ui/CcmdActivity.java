/*
 * Runs the whole content-driven UI from one activity: pages, custom popups and session popups are
 * built from ContentCache components and shown as fragments inside the containers of CcmdBinding.
 * onCreate either starts a content fetch or calls startAppFlow at once; a finished fetch arrives
 * through contentFetchedReceiver, which also calls startAppFlow. startAppFlow applies the stored
 * settings, fetches remote config and routes to the first page through navigateTo or EventRouter.
 * navigateTo pushes the target of each page it commits onto pageStack, and onBackNavigation pops
 * that stack to go back. Form values of the current page are saved into "StrippedFormData" in
 * onPause and reapplied in onResume, while permission, barcode and card scan results come back
 * through request codes matched in the result callbacks.
 */
package com.quaridor.ccmd.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.percentlayout.widget.PercentFrameLayout;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.DataTools;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.outsitenetworks.citgo.R;
import com.melvero.common.event.EventManager;
import com.melvero.common.module.IPermissionModule;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import app.actiondata.ApiResponse;
import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.actiondata.ContentCache;
import app.actiondata.JsonData;
import app.actiondata.LruDataCache;
import app.actiondata.PageTracker;
import app.actiondata.VariableRegistry;
import app.account2.Analytics;
import app.account2.AnalyticsTracker;
import app.account2.BiometricHelper;
import app.account2.EventRouter;
import app.account2.MemberService;
import app.action.ActionDispatcher;
import app.action.UiUtils;
import app.binding.CcmdBinding;
import broadcast.BroadcastHelper;
import app.crypto.ColorValue;
import app.crypto.Logger;
import app.deeplink.DeepLinkProcessor;
import app.foreground.ForegroundTracker;
import app.modules.ModuleLoader;
import app.network.BackgroundRunner;
import app.push.DeepLinkHandler;
import app.rewards.UserSession;
import app.ui2.AnimationUtils2;
import app.ui2.BaseActivity;
import app.ui3.CustomPopupFragment;
import app.ui3.FingerprintDialogFragment;
import app.ui3.SystemPopupFragment;
import app.version.VersionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * CcmdActivity class represents the activity
 * for the com.quaridor.ccmd mobile application.
 */
public class CcmdActivity extends BaseActivity implements PageFragment.PageHost {

    /**
     * Log tag passed to Logger for the errors and debug messages of this class.
     */
    private static final String TAG = "CcmdActivity";

    /**
     * Fallback for the "CcmdActivityStartFrom" preference, so a missing preference counts as a
     * start from the splash screen. onPause writes "" to that preference, so a later onCreate
     * redirects to SplashActivity unless the value has been set back to "SplashActivity" before
     * then.
     */
    private static final String defaultCcmdActivityStartFromValue = "SplashActivity";

    /**
     * Assigned at the very start of onCreate, before the start-source check, so it refers to the
     * most recently created activity even if that instance then redirects and finishes.
     */
    public static CcmdActivity instance;
    /**
     * View binding inflated in onCreate. It is null before that, which is why scheduleRefresh,
     * hideLoading, showPopup and the refresh runnable return early when it is missing.
     */
    public  CcmdBinding binding;

    /**
     * Holds its own key text until applyStoredSettings replaces it with the AppConfig value or,
     * when that is empty, the "retailerId" setting.
     */
    private String retailerId = "retailerId";
    /**
     * Page shown when no credentials are present. applyStoredSettings replaces it with the
     * "loggedOutDefaultPage" setting, and logout uses it as the target unless the action data
     * names another.
     */
    public String loginPage = "Login";
    /**
     * Page shown when credentials are present. applyStoredSettings replaces it with the
     * "loggedInDefaultPage" setting.
     */
    private String homePage = "HomeRewards";
    /**
     * Written only through setCurrentPage. Back navigation compares it with the popped target, and
     * activity results use it to find the page component that receives scanned values.
     */
    private String currentPage = "";
    /**
     * Target of the custom popup that is showing. showPopup sets it and hideOverlays clears it. A
     * barcode result is sent to this popup's component instead of the page while it is set and
     * pageContainer is visible.
     */
    private String pendingPage = "";
    /**
     * Target of the session popup. showSessionPopup sets it and hideOverlays resets it to "".
     */
    private String previousPage = "";

    /** The custom popup fragment. */
    private CustomPopupFragment customPopupFragment;

    /** The root fragment. */
    private PageFragment rootFragment;

    /** The session popup fragment. */
    private CustomPopupFragment sessionPopupFragment;

    // Initially the settings keys; replaced by the configured messages once settings are applied
    private String locationsGrantedMessage = "locationsAccessAlreadyGrantedMessage";
    private String locationsDisabledMessage = "locationsAccessDisabledMessage";
    private String locationSettingsOffMessage = "locationSettingsTurnedOffMessage";

    /**
     * Created lazily by getTimer on first use.
     */
    private Timer timer;
    /**
     * Main-looper handler created lazily by getUiHandler. It carries the delayed refresh runnable
     * and the deferred navigation posts.
     */
    private Handler uiHandler;
    /**
     * Second main-looper handler, created lazily by getMainHandler and separate from uiHandler.
     */
    private Handler mainHandler;

    /**
     * Incremented before each request, so the first permission request uses code 1001 and each
     * later one gets a new code.
     */
    private int permissionRequestCode = 1000;
    /**
     * Maps a request code to a three-element list of permission, component and action data.
     * onRequestPermissionsResult reads these by index 0, 1 and 2, and onStop clears the whole map.
     */
    private HashMap<Integer, ArrayList> permissionCallbacks = new HashMap<>();

    /**
     * Names of the pages committed by navigateTo, with the most recent on top. onBackNavigation
     * pops it, clearPageStack empties it, and logout clears it before navigating.
     */
    private Stack<String> pageStack = new Stack<String>();
    /**
     * Component of the last page that navigateTo committed. Its input values are collected in
     * onPause and restored in onResume.
     */
    private UiComponent currentPageModule = null;

    /**
     * True after showPopup commits a custom popup and false after navigateTo commits a page.
     */
    private boolean popupShowing = false;

    /**
     * Read from the "ccmdDeepLinkUri" intent extra in onCreate. fetchRemoteConfig uses it, and
     * contentFetchedReceiver treats a non-empty value as a reason to start the app flow.
     */
    public Uri deepLinkUri;

    public CcmdActivity() {
    }

    /**
     * Returns this so that anonymous listeners and lambdas can pass the activity itself to dialogs
     * and routers.
     */
    private CcmdActivity getSelf() {
        return this;
    }

    /**
     * Walks from the given view up through its parents until a view carries a selected_cursor_tag,
     * then stores that tag as the selection. The loop tests the parent's id after moving up, so
     * the walk stops once it reaches a page, custom popup or session popup root without reading
     * that root's own tag. It also stops when there is no parent.
     */
    public void focusTaggedField(UiComponent component, View view) {
        do {
            String tag = (String) view.getTag(R.id.selected_cursor_tag);

            if ( !TextUtils.isEmpty(tag) ) {
                VariableRegistry.getInstance().storeSelection( tag );
                return;
            }

            if ( view.getParent() == null )
                return;

            view = (View)view.getParent();

        } while ( view.getId() != R.id.ccmd_page_root &&
                view.getId() != R.id.ccmd_custom_popup_root &&
                view.getId() != R.id.ccmd_session_popup_root );
    }

    /**
     * Login gate shared by pages and popups. loggedOutRequired shows the component only without
     * credentials; otherwise loggedOutAllowed shows it to everyone; otherwise credentials are
     * required. For example, a loggedOutRequired component is refused while the user is logged in.
     */
    public boolean isPopupAllowed( UiComponent component, boolean showBackground ) {
        // Exclusive Popup - can only be shown when user is not logged in...
        if ( component.loggedOutRequired ) {
            return !UiUtils.hasCredentials();
        }

        if ( component.loggedOutAllowed )
            return true;

        return UiUtils.hasCredentials();
    }

    /**
     * Shows nothing when suppressError is true. Otherwise a present response is shown as a system
     * popup after the "AppApiErrorSuppressionData" rules are applied, and a null response gets a
     * generic title and message.
     */
    public void showErrorPopup(ApiResponse apiResponse, boolean suppressError) {
        if (!suppressError) {
            JSONObject jsonObject;
            try {
                if (apiResponse != null)
                    showSystemPopup(apiResponse.withSuppression(AppDataStore.getInstance().getData("AppApiErrorSuppressionData")));
                else {
                    //default error popup
                    jsonObject = new JSONObject();
                    jsonObject.put("title", "Error");
                    jsonObject.put("message", "system Error");
                    showSystemPopup(new JsonData(jsonObject));
                }
            } catch (JSONException e) {
                Logger.error(TAG, "JSONException - showErrorSystemPopup : " + e.getMessage());
            }
        }
    }

    /**
     * Shows the loading overlay only after 250 ms. hideLoading removes the pending runnable, so
     * work that finishes sooner never shows the overlay.
     */
    public void scheduleRefresh() {
        if ( binding == null )
            return;

        getUiHandler().postDelayed(refreshRunnable, 250);
    }

    /**
     * Builds a fixed error title and message for the system popup. A JSONException while building
     * it is ignored and no popup appears.
     */
    public void showRequiredFieldError() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", "Error");
            jsonObject.put("message", "Required Field Missing.");
            showSystemPopup(new JsonData(jsonObject));
        } catch (JSONException e) {
        }
    }

    /**
     * Asks only when the biometric status is "loginInfoNotPersisted". Yes opens the fingerprint
     * popup in acquireMode; No overwrites the temporary login form data in the secure store with
     * null.
     */
    public void showFingerprintPrompt() {
        if ( AppActions.getInstance().getBiometricAuthStatus().equals("loginInfoNotPersisted") ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getSelf());
            builder.setTitle("Fingerprint Login");
            builder.setMessage("Do you want to Login using fingerprint going forward?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    showFingerprintPopup(null, "acquireMode");
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppDataStore.getInstance().putData("Internal_Login_FormData_TEMP", null, "secure");
                }
            });
            AlertDialog fingerprintDialog = builder.create();
            fingerprintDialog.show();
        }
    }

    /**
     * Empties the back stack. It returns true in every case, so it can be used where an action
     * result is expected.
     */
    public boolean clearPageStack() {
        pageStack.clear();
        return true;
    }

    /**
     * Builds the intent that starts this activity. A non-empty "launchDeepLinkUri" is parsed into
     * the "ccmdDeepLinkUri" extra that onCreate reads, and it is combined with NEW_TASK and
     * CLEAR_TASK so the activity starts in a fresh task. The sync action is passed as a string and
     * turned back into JsonData by getNotificationSyncAction.
     */
    public static Intent createLaunchIntent(Context context, JsonData jsonData) {
        String deepLinkUri;
        Intent intent = new Intent(context, CcmdActivity.class);

        if (jsonData != null) {
            deepLinkUri = jsonData.getString("launchDeepLinkUri");
            if (!TextUtils.isEmpty(deepLinkUri) ) {
                intent.putExtra("ccmdDeepLinkUri", Uri.parse(deepLinkUri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            JsonData notificationSyncAction = jsonData.getObject( "notificationSyncAction" );

            if ( notificationSyncAction != null )
                 intent.putExtra( "notificationSyncAction", notificationSyncAction.toString() );
        }

        return intent;
    }

    /**
     * Reads the value from the AppDataStore session data rather than from the currentPage field.
     */
    public String getCurrentPage() {
        return AppDataStore.getInstance().getSessionValue("currentPage");
    }

    /**
     * Picks the fragment manager for the content that is on top. While pageContainer is visible
     * and the custom popup is visible, it returns the popup's child manager. While pageContainer
     * is hidden and the page fragment in popupContainer is visible, it returns the page's child
     * manager. Otherwise it returns the activity's own manager.
     */
    public FragmentManager getActiveFragmentManager() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if ( binding.pageContainer.getVisibility() == View.VISIBLE &&
                customPopupFragment != null && customPopupFragment.isVisible() ) {
            fragmentManager = customPopupFragment.getChildFragmentManager();
        } else if (( binding.pageContainer.getVisibility() == View.GONE ||
                binding.pageContainer.getVisibility() == View.INVISIBLE ) &&
                binding.popupContainer.getVisibility() == View.VISIBLE &&
                rootFragment != null &&
                rootFragment.isVisible()) {
            fragmentManager = rootFragment.getChildFragmentManager();
        }

        return fragmentManager;
    }

    public String getLocationSettingsMessage() {
        return locationSettingsOffMessage;
    }

    /**
     * Returns null unless the current intent has a non-empty "notificationSyncAction" string
     * extra. That extra is the JSON text written by createLaunchIntent.
     */
    public JsonData getNotificationSyncAction() {
        JsonData notificationSyncAction = null;

        if ( getIntent().hasExtra( "notificationSyncAction" ) ) {
            String actionText = getIntent().getStringExtra( "notificationSyncAction" );

            if (!TextUtils.isEmpty(actionText) ) {
                notificationSyncAction = new JsonData(actionText);
            }
        }

        return notificationSyncAction;
    }

    /**
     * Created on first call and reused after that.
     */
    public Handler getMainHandler() {
        if ( mainHandler == null )
            mainHandler = new Handler(Looper.getMainLooper());

        return mainHandler;
    }

    /**
     * Created on first call and reused after that.
     */
    public Timer getTimer() {
        if ( timer == null )
            timer = new Timer();

        return timer;
    }

    /**
     * Created on first call. scheduleRefresh, hideLoading and the deferred navigations all use
     * this same instance, so removeCallbacks in hideLoading can cancel the refresh runnable.
     */
    public Handler getUiHandler() {
        if ( uiHandler == null )
            uiHandler = new Handler(Looper.getMainLooper());

        return uiHandler;
    }

    /**
     * Goes back one step, in this order: a WebView named by "target" that can go back; any open
     * custom or session popup, which is closed; otherwise the page stack, which either finishes
     * the activity or returns to the previous page. It returns true in every case and fires
     * BackEvent on each path except the WebView one.
     */
    public boolean onBackNavigation(JsonData jsonData) {
        if ( jsonData != null && jsonData.hasKey( "target" ) ) {
            View view = findViewByTag( jsonData.getString( "target" ) );

            if ( view != null && WebView.class.isInstance( view ) ) {
                WebView webView = (WebView) view;

                if ( webView.canGoBack() ) {
                    webView.goBack();
                    return true;
                }
            }
        }

        if ( ( customPopupFragment != null && binding.pageContainer.getVisibility() == View.VISIBLE )
                || sessionPopupFragment != null ) {
            hideOverlays();
        } else {
            UiComponent.clearStaticPrefix(currentPage);

            // With at most one page recorded there is nothing to return to, so the activity
            // finishes.
            if ( pageStack.size() <= 1 )  {
                this.finish();
            } else {
                pageStack.pop();

                if ( pageStack.size() > 0 ) {
                    // The current page is popped first and then the previous page is popped as the
                    // target, because navigateTo pushes the target again. For example, with stack
                    // [Home, Offers] both are popped, and navigating to Home leaves [Home].
                    String target = pageStack.pop().toString();

                    if ( !target.equalsIgnoreCase(currentPage) ) {
                        // Removes the current page fragment before navigateTo commits the previous
                        // page into the same root.
                        if ( rootFragment != null )
                            getSupportFragmentManager().beginTransaction().remove(rootFragment).commit();

                        JsonData gotoTarget = new JsonData("{\"cmd\":\"Goto\"}");

                        gotoTarget.putString("target", target);

                        // "withPreviousState" tells navigateTo to mark the new PageFragment's
                        // arguments so the page is rebuilt with its earlier state.
                        navigateTo(gotoTarget, "withPreviousState");
                    }
                } else {
                    finish();
                }
            }
        }

        EventManager.executeEvent("BackEvent");

        return true;
    }

    /**
     * Routing is posted to the UI thread, and open popups are closed first so the routed content
     * is not covered. The method returns true before the routing runs.
     */
    public boolean dispatchEvent(JsonData jsonData) {
        runOnUiThread(() -> {
            hideOverlays();
            EventRouter.getInstance().route(getSelf(),
                            jsonData.getString("target"));
        });

        return true;
    }

    /**
     * Clears state in a fixed order before navigating: popups, module data, transient store data
     * and session data are cleared, LogoutEvent fires, a pending deep link is dismissed, the back
     * stack is emptied and background work is cancelled. The target is loginPage unless the
     * non-empty action data names a "target".
     */
    public boolean logout(JsonData jsonData) {
        hideOverlays();

        ModuleLoader.Companion.clearModuleData();

        AppDataStore.getInstance().clearTransientData();
        UserSession.UserHolder.clearSessionData();

        EventManager.executeEvent("LogoutEvent");

        String target = loginPage;

        if ( DeepLinkProcessor.isPending() ) {
            DeepLinkProcessor.dismiss( this );
        }

        if ( jsonData != null && !jsonData.isEmpty() && jsonData.hasKey( "target" ) )
            target = jsonData.getString( "target" );

        clearPageStack();

        BackgroundRunner.cancelAll();

        // A fresh object carrying only target and an empty cmd, so no other keys from the caller's
        // action data reach navigateTo.
        jsonData = new JsonData("{}");

        jsonData.putString( "target", target );
        jsonData.putString( "cmd", "" );

        CcmdActivity activity = getSelf();
        final JsonData navData = jsonData;
        // Navigation is posted to the UI thread because fragment transactions and view visibility
        // changes must run there.
        runOnUiThread(() -> activity.navigateWithData( navData ));

        return true;
    }

    /**
     * Plain navigation with no option, used by logout's posted runnable.
     */
    private void navigateWithData( JsonData jsonData ) {
        navigateTo( jsonData, "" );
    }

    /**
     * Builds and shows a page fragment for the "target" in the action data. Targets starting with
     * "|~" are resolved through static content first. A pending deferred deep link while logged in
     * redirects to the default page instead. Until ContentCache has finished building the pages,
     * the call is repeated later on the UI thread. The page is committed only when its component
     * exists, passes isPopupAllowed and the activity is not finishing.
     */
    public void navigateTo( JsonData jsonData, String option ) {
        Analytics.AnalyticsHolder.getInstance().flush();

        String target = jsonData.getString( "target" );

        if ( target.startsWith("|~"))
            target = DataTools.resolveStaticContent( target );

        String sourceEffect = jsonData.getString( "sourceEffect" );
        String targetEffect = jsonData.getString( "targetEffect" );

        // A pending deferred deep link while logged in is routed to the default page.
        if ( UiUtils.hasCredentials() &&
                AppDataStore.getInstance().getData(
                        "Internal_DeferredDeepLinkData" ) != null ) {
            // Credentials were just confirmed by the condition above, so this normally resolves to
            // homePage.
            String fallback = UiUtils.hasCredentials() ? homePage : loginPage;

            EventRouter.getInstance().routeWithEffects(
                    getSelf(),
                    fallback, sourceEffect, targetEffect );
            return;
        }

        // A latch count above zero means the pages are not built yet. A background thread waits on
        // the latch and then posts the same navigateTo call back to the UI thread, where every
        // check runs again. If the waiting thread is interrupted, that navigation is dropped.
        if ( ContentCache.getInstance().loadLatch.getCount( ) > 0 ) {
            Logger.debug(TAG, "wait to build pages");
            CountDownLatch latch = ContentCache.getInstance().loadLatch;
            final String pendingTarget = target;
            new Thread(() -> {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                Logger.debug(TAG, "pages built, continue to render " + pendingTarget);
                getUiHandler().post(() -> navigateTo(jsonData, option));
            }).start();
            return;
        }

        if (!TextUtils.isEmpty(target)) {
            // A null component, for example an unknown target, leaves the screen and the back
            // stack unchanged.
            UiComponent component = ContentCache.getInstance().getComponent(target, jsonData, this);

            if (component != null) {
                AnalyticsTracker.getInstance().trackView( component.resolvedAnalyticsTag,
                        AnalyticsTracker.ViewType.SCREEN_VIEW,
                        target,
                        this );

                if ( isPopupAllowed(component, false) ) {
                    // A page shows popupContainer and hides pageContainer, and
                    // getActiveFragmentManager and findViewByTag use that state to tell a page
                    // from a custom popup.
                    binding.popupContainer.setVisibility(View.VISIBLE);
                    binding.pageContainer.setVisibility(View.GONE);

                    hideKeyboard();

                    rootFragment = PageFragment.newInstance(jsonData.toString());

                    // The PageFragment receives the string "true" under "withPreviousState" only
                    // for back navigation.
                    if ( option.equalsIgnoreCase("withPreviousState") )
                        rootFragment.getArguments().putString( "withPreviousState", "true" );

                    // The three location messages from the settings are copied into every page's
                    // arguments, so the page reads them from its own arguments.
                    rootFragment.getArguments().putString("locationsAccessAlreadyGrantedMessage", locationsGrantedMessage);
                    rootFragment.getArguments().putString("locationsAccessDisabledMessage", locationsDisabledMessage);
                    rootFragment.getArguments().putString("locationSettingsTurnedOffMessage", locationSettingsOffMessage);

                    // A finishing activity skips the commit, and then the back stack and
                    // currentPageModule stay unchanged as well.
                    if (!isFinishing()) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        // trans animation for all other pages
                        fragmentTransaction.setCustomAnimations(AnimationUtils2.load(targetEffect),
                                AnimationUtils2.load(sourceEffect),
                                0, 0);

                        // Replaces whatever page fragment is in the page root, so only one page
                        // fragment sits there at a time.
                        fragmentTransaction.replace(R.id.ccmd_page_root, rootFragment);

                        // The target is pushed only when the transaction is committed, which keeps
                        // pageStack matched to the pages actually shown.
                        pageStack.push( target );
                        // commitAllowingStateLoss lets this run after onSaveInstanceState without
                        // throwing, but the transaction can then be lost if the activity state is
                        // restored.
                        fragmentTransaction.commitAllowingStateLoss();

                        popupShowing = false;
                        currentPageModule = component;
                    }
                }
            }
        }
    }

    /**
     * Shows the target as a custom popup and returns true only when a fragment was committed. A
     * oneTimeContent popup that already has an entry in "OneTimeContentData" returns false without
     * showing. The entry is written only when the login gate allows the popup, so a popup refused
     * now can still appear once later. The fragment is tagged with the target so performAction can
     * find it.
     */
    public boolean showPopup(JsonData jsonData) {
        Analytics.AnalyticsHolder.getInstance().flush();

        String target = jsonData.getString( "target" );

        if ( target.startsWith("|~"))
            target = DataTools.resolveStaticContent( target );

        UiComponent component = ContentCache.getInstance().getComponent(target, jsonData, this);

        if (component != null) {
            AnalyticsTracker.getInstance().trackView( component.resolvedAnalyticsTag,
                    AnalyticsTracker.ViewType.CUSTOM_POPUP_VIEW,
                    jsonData.getString( "target" ),
                    this );

            if ( component.oneTimeContent ) {
                JsonData results = AppDataStore.getInstance().getData("OneTimeContentData");

                if ( results == null )
                    results = new JsonData();

                if ( results.hasKey(target) ) {
                    return false;
                }

                if ( isPopupAllowed(component, true) ) {
                    // The key records that this content was shown; the app's version name string
                    // is stored as its value.
                    results.putString(target, getResources().getString(R.string.version_name_string));
                    AppDataStore.getInstance().putData("OneTimeContentData", results, "persist" );
                }
            }

            if ( isPopupAllowed(component, true) ) {
                if ( binding != null ) {
                    binding.popupContainer.setVisibility(View.VISIBLE);
                    binding.pageContainer.setVisibility(View.VISIBLE);
                    // Remembered so a barcode result can go to this popup's component and
                    // hideOverlays can clear it.
                    pendingPage = target;

                    ContentCache cache = ContentCache.getInstance();

                    component = cache.getComponent( target, jsonData, this );

                    FrameLayout.LayoutParams frameLayoutParams = new PercentFrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT );

                    // Combines the component's horizontal and vertical gravity bits into one
                    // gravity for the wrap-content popup container.
                    frameLayoutParams.gravity = component.horizontalGravity | component.verticalGravity;
                    binding.pageContainer.setLayoutParams(frameLayoutParams);

                    customPopupFragment = CustomPopupFragment.newInstance(jsonData.toString());

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // The same two effects serve as enter and exit animations for both the forward
                    // and the pop directions.
                    fragmentTransaction.setCustomAnimations(AnimationUtils2.load(jsonData.getString("targetEffect")),
                            AnimationUtils2.load(jsonData.getString("sourceEffect")),
                            AnimationUtils2.load(jsonData.getString("targetEffect")),
                            AnimationUtils2.load(jsonData.getString("sourceEffect")));
                    fragmentTransaction.replace(R.id.ccmd_custom_popup_root, customPopupFragment, target);
                    fragmentTransaction.commitAllowingStateLoss();

                    popupShowing = true;

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows the target as a session popup in sessionContainer, making all three containers
     * visible. Unlike showPopup it has no one-time check or analytics, and it sets only an enter
     * animation. The fragment is tagged with the target, so performAction can find it, and
     * hideOverlays removes it.
     */
    public boolean showSessionPopup(JsonData jsonData) {
        String target = jsonData.getString( "target" );

        if ( target.startsWith("|~"))
            target = DataTools.resolveStaticContent( target );

        UiComponent component = ContentCache.getInstance().getComponent(target, jsonData, this);

        if (component != null && isPopupAllowed(component, false)) {
            if (binding != null) {
                binding.popupContainer.setVisibility(View.VISIBLE);
                binding.pageContainer.setVisibility(View.VISIBLE);
                binding.sessionContainer.setVisibility(View.VISIBLE);;

                previousPage = target;

                component = ContentCache.getInstance().getComponent(target, jsonData, this);

                FrameLayout.LayoutParams frameLayoutParams = new PercentFrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT );

                frameLayoutParams.gravity = component.horizontalGravity | component.verticalGravity;
                binding.sessionContainer.setLayoutParams(frameLayoutParams);

                sessionPopupFragment = CustomPopupFragment.newInstance(jsonData.toString());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.setCustomAnimations( AnimationUtils2.load(jsonData.getString("targetEffect")), 0);
                fragmentTransaction.replace(R.id.ccmd_session_popup_root, sessionPopupFragment, target);
                fragmentTransaction.commitAllowingStateLoss();

                return true;
            }
        }

        return false;
    }

    /**
     * Shows the data as a system popup dialog tagged "SHOWSYSTEMPOPUP". A null argument shows
     * nothing, yet the method still returns true.
     */
    public boolean showSystemPopup( JsonData jsonData ) {
        if ( jsonData == null )
            return true;

        SystemPopupFragment systemPopupFragment = SystemPopupFragment.newInstance( jsonData.toString() );
        systemPopupFragment.show(getSupportFragmentManager(), "SHOWSYSTEMPOPUP");

        return true;
    }

    /** Closes the custom popup that the action data targets; false when no such popup is shown. */
    public boolean performAction(JsonData jsonData) {
        String target = jsonData.getString("target");
        if (target.startsWith("|~")) {
            target = DataTools.resolveReference(target);
        }
        // The lookup finds fragments by the tag that showPopup and showSessionPopup passed to
        // replace, which is their resolved target.
        if (getSupportFragmentManager().findFragmentByTag(target) == null) {
            return false;
        }
        new ClosePopupRunnable(this, jsonData).run();
        return true;
    }

    /**
     * Handles three combinations of status and mode, and any other combination does nothing. For
     * "biometricAuthenticationFeatureTurnedOff" with verifyMode, BiometricHelper launches only
     * when system data enables biometric authentication. "allInfoAvailable" with verifyMode and
     * "loginInfoNotPersisted" with acquireMode each show the fingerprint dialog with a different
     * tag. For example, "allInfoAvailable" with acquireMode shows nothing.
     */
    public void showFingerprintPopup( JsonData jsonData, String mode ) {
        FingerprintDialogFragment fingerprintDialogFragment;

        if ( AppActions.getInstance().getBiometricAuthStatus().equals("biometricAuthenticationFeatureTurnedOff") &&
                mode.equals("verifyMode") ) {
            if ( AppDataStore.getInstance().getSystemData().getBoolean( "biometricAuthenticationEnabled" ) ) {
                BiometricHelper.launch();
            }
        }
        else if ( AppActions.getInstance().getBiometricAuthStatus().equals("allInfoAvailable") &&
                mode.equals("verifyMode") ) {
            fingerprintDialogFragment = FingerprintDialogFragment.newInstance(jsonData, mode);
            fingerprintDialogFragment.show(getSupportFragmentManager(), "showFingerprintPopupForVerify");
        }
        else if ( AppActions.getInstance().getBiometricAuthStatus().equals("loginInfoNotPersisted") &&
                mode.equals("acquireMode") ) {
            fingerprintDialogFragment = FingerprintDialogFragment.newInstance(jsonData, mode);
            fingerprintDialogFragment.show(getSupportFragmentManager(), "showFingerprintPopupForAcquire");
        }
    }

    /**
     * Returns true when the permission is already granted, so the caller can run its action now.
     * Otherwise it asks the system and returns false, and onRequestPermissionsResult later runs
     * the stored action if the user grants it. The callback is stored in both cases and stays in
     * the map until onStop clears it.
     */
    public boolean requestPermission(String permission, UiComponent component, JsonData jsonData) {
        permissionRequestCode = permissionRequestCode + 1;

        // Remember what to run once the permission has been granted
        ArrayList callbackData = new ArrayList<>();
        callbackData.add(permission);
        callbackData.add(component);
        callbackData.add(jsonData);

        // Stored under the new code, which is also the code passed to requestPermissions, so the
        // result callback can find this entry.
        permissionCallbacks.put(permissionRequestCode, callbackData);

        if ( ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequestCode);
            return false;
        }

        return true;
    }

    /**
     * Request code 2002 is matched in onActivityResult, which puts the scanned value into the
     * CardNumberInput field.
     */
    public void startBarcodeScan() {
        startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), 2002);
    }

    /**
     * Opens the card scanner with request code 2001. The extras have it scan the expiry date
     * without requiring it, ask for no CVV, postal code or cardholder name, and turn off manual
     * entry.
     */
    public void startCardScan() {
        Intent intent = new Intent(this, CardIOActivity.class);

        intent.putExtra("io.card.payment.scanExpiry", true);
        intent.putExtra("io.card.payment.requireExpiry", false);
        intent.putExtra("io.card.payment.requireCVV", false);
        intent.putExtra("io.card.payment.requirePostalCode", false);
        intent.putExtra("io.card.payment.restrictPostalCodeToNumericOnly", false);
        intent.putExtra("io.card.payment.requireCardholderName", false);
        intent.putExtra("io.card.payment.suppressManual", true);
        intent.putExtra("io.card.payment.useCardIOLogo", true);
        intent.putExtra("io.card.payment.guideColor", -65536);

        startActivityForResult(intent, 2001);
    }

    /**
     * Updates the field and writes the page name as {"value": page} under "currentPage" in
     * "Internal_SessionData". A missing or empty session object is replaced by a new one first.
     */
    public void setCurrentPage(String page) {
        currentPage = page;

        JsonData sessionData = AppDataStore.getInstance().getData("Internal_SessionData");

        if ( sessionData == null || sessionData.isEmpty() )
            sessionData = new JsonData();

        JsonData pageValue = new JsonData();
        pageValue.putString("value", currentPage);

        sessionData.putObject("currentPage", pageValue);

        AppDataStore.getInstance().putData("Internal_SessionData", sessionData, "no");
    }

    /**
     * Searches the container that is showing first: pageContainer when it is shown, otherwise
     * popupContainer. It then tries pageContainer and finally the whole root layout. It returns
     * null when no view in any of them has the tag.
     */
    protected View findViewByTag(String targetId) {
        View view;

        if ( binding.pageContainer.isShown() ) {
            view = binding.pageContainer.findViewWithTag(targetId);
        } else {
            view = binding.popupContainer.findViewWithTag(targetId);
        }

        if ( view == null )
            view = binding.pageContainer.findViewWithTag(targetId);

        // pages show in ccmd_page_root, beside both popup containers
        if ( view == null )
            view = binding.getRootLayout().findViewWithTag(targetId);

        return view;
    }

    /** The refresh runnable. */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            if ( binding == null )
                return;

            binding.loadingOverlay.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hide loading.
     */
    public void hideLoading() {
        // Cancels a refresh that has not run yet, then hides the overlay and stops the spinner
        // animations on the UI thread, so it can be called from any thread.
        if ( binding == null )
            return;

        getUiHandler().removeCallbacks(refreshRunnable);

        runOnUiThread(new Runnable() {
            public void run() {
                binding.loadingOverlay.setVisibility(View.INVISIBLE);
                binding.progressView.clearAnimation();
                binding.spinnerView.clearAnimation();
            }
        });
    }

    /**
     * Hide keyboard.
     */
    static void hideKeyboardNow(CcmdActivity activity) {
        activity.hideKeyboard();
    }

    /**
     * Static read access to the custom popup target for other classes in this package.
     */
    static String getPendingPage(CcmdActivity activity) {
        return activity.pendingPage;
    }

    /**
     * Static write access to the custom popup target for other classes in this package.
     * hideOverlays resets it to "".
     */
    static void setPendingPage(CcmdActivity activity, String page) {
        activity.pendingPage = page;
    }

    /**
     * Does nothing when no view has focus, because the focused view supplies the window token that
     * hideSoftInputFromWindow needs.
     */
    private void hideKeyboard() {
        InputMethodManager inputMan = ( InputMethodManager ) getSystemService ( Context.INPUT_METHOD_SERVICE );

        if ( getCurrentFocus() != null ) {
            inputMan.hideSoftInputFromWindow ( getCurrentFocus().getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS );
        }
    }

    /**
     * Hide overlays.
     */
    public void hideOverlays() {
        pendingPage = "";

        if ( customPopupFragment != null ) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.remove(customPopupFragment);
            fragmentTransaction.commitAllowingStateLoss();

            customPopupFragment = null;
        }

        previousPage = "";

        if ( sessionPopupFragment != null ) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.remove(sessionPopupFragment);
            fragmentTransaction.commitAllowingStateLoss();

            sessionPopupFragment = null;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                binding.pageContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Without project data it shows the loading overlay after a delay and fetches remote content
     * with a "launchPageName" set to the default page; contentFetchedReceiver starts the app flow
     * when that fetch finishes. With project data it starts the app flow at once. The null check
     * runs first so isEmpty is never called on null.
     */
    public void resetToStart() {
        if ( AppDataStore.getInstance().getProjectData( null ) == null ||
                AppDataStore.getInstance().getProjectData( null ).isEmpty() ) {
            scheduleRefresh();

            String fallbackPage = UiUtils.hasCredentials() ? homePage : loginPage;

            JsonData launchData = new JsonData("{}");
            launchData.putString( "launchPageName", fallbackPage );

            ContentRepoServiceKotlin.ServiceLauncher.startFetch(
                    CcmdActivity.this,
                    "RepoTypeRemote",
                    "",
                    launchData);
        } else
            startAppFlow();
    }

    /**
     * Expects non-null project data, which every caller checks first. Empty project data ends in a
     * generic error popup. Otherwise settings are applied before the loading overlay is hidden and
     * remote config is fetched.
     */
    private void startAppFlow() {
        JsonData projectData = AppDataStore.getInstance().getProjectData( null );

        if ( !projectData.isEmpty() ) {
            applyStoredSettings( projectData );
            hideLoading();
            fetchRemoteConfig( deepLinkUri );
        } else {
            hideLoading();

            showErrorPopup( new ApiResponse("{}"), false );
        }
    }

    /**
     * Takes settings from the project data, or from the static settings container when the project
     * has none, and adds version info before persisting them as "SettingsData". It then stores and
     * loads the API error suppression rules, tints the loading overlay, and reads the default
     * pages and location messages. It also picks the retailer id, from AppConfig with the settings
     * as fallback, and persists it as "RetailerData".
     */
    private void applyStoredSettings( JsonData projectData ) {
        JsonData settings;

        if ( projectData.hasKey("settings") ) {
            settings = projectData.getObject( "settings" );
        } else {
            settings = UiUtils.parsePageData( "|~ StaticContent.AppSettings.Container.SettingsContainer ~|" );
        }

        if ( settings == null )
            settings = new JsonData();

        settings.putObject("versionInfo", DataTools.getVersionInfo(this));
        AppDataStore.getInstance().putData( "SettingsData", settings, "persist" );

        AppDataLoader.helper.storeErrorSuppression( projectData );

        // The suppression data is stored first so that the "LoadAppApiErrorSuppression" command
        // finds it when it runs.
        ActionDispatcher.runData(new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}"));

        // Tint the loading indicator with the configured color
        if ( settings.hasKey( "loadingIndicatorSpinnerColor" ) ) {
            ColorValue colorValue = settings.getColorValue("loadingIndicatorSpinnerColor", "#80666666");

            // DST_ATOP applies the configured color only where the overlay background is already
            // drawn.
            binding.loadingOverlay.getBackground().setColorFilter(colorValue.getColor(), PorterDuff.Mode.DST_ATOP);
        }

        loginPage = settings.getString("loggedOutDefaultPage");
        homePage = settings.getString("loggedInDefaultPage");

        // Each message falls back to built-in text when the setting is missing. These values then
        // reach pages through navigateTo.
        locationsGrantedMessage = settings.getStringOrDefault("locationsAccessAlreadyGrantedMessage", "You have already granted location access");
        locationsDisabledMessage = settings.getStringOrDefault("locationsAccessDisabledMessage", "Please allow location access");
        locationSettingsOffMessage = settings.getStringOrDefault("locationSettingsTurnedOffMessage", "Please turn on your locations");

        retailerId = AppConfig.getConfigValue("retailerId");

        if (TextUtils.isEmpty(retailerId)) {
            retailerId = settings.getString("retailerId");
        }

        JsonData retailerData = new JsonData("{}");

        retailerData.putString( "retailerId", retailerId );

        AppDataStore.getInstance().putData( "RetailerData", retailerData, "persist" );
    }

    /**
     * Prepares the deep link and waits for the remote config fetch to finish. A force update is
     * needed only when a "ForceUpdate" component exists and the version check asks for an update.
     * While logged in, DeepLinkProcessor.shouldNavigate can stop the routing; without credentials
     * routing always goes ahead.
     */
    private void fetchRemoteConfig(Uri deepLinkUri) {
        DeepLinkProcessor.prepare( deepLinkUri );

        VersionChecker.fetchConfig().addOnCompleteListener(task -> {
            boolean forceUpdate = ContentCache.getInstance().hasComponent("ForceUpdate") &&
                    VersionChecker.isUpdateRequired();
            boolean proceed = true;

            // When logged in, the deep link decides whether to proceed
            if ( UiUtils.hasCredentials() ) {
                if ( !DeepLinkProcessor.shouldNavigate( deepLinkUri, forceUpdate ) )
                    proceed = false;
            }

            if ( proceed ) {
                final boolean finalForceUpdate = forceUpdate;

                // Posted through the main-looper handler so routing and its fragment transactions
                // run on the UI thread.
                getUiHandler().post(() -> {
                    routeToStartPage( finalForceUpdate, deepLinkUri );
                });
            }
        });
    }

    /**
     * A force update, a null deep link or an empty one leads to navigateTo: to "ForceUpdate" if
     * needed, otherwise to homePage or loginPage depending on credentials. Any other deep link
     * goes to EventRouter together with the default page and the notification sync action. In
     * every case the "AppLaunch" trace is stopped afterwards.
     */
    private void routeToStartPage(boolean forceUpdate, Uri deepLinkUri) {
        String defaultPage = UiUtils.hasCredentials() ? homePage : loginPage;

        if ( forceUpdate || deepLinkUri == null || TextUtils.isEmpty(deepLinkUri.toString()) ) {
            JsonData jsonData = new JsonData("{}");

            jsonData.putString( "cmd", "GOTO" );
            jsonData.putString( "target", forceUpdate ? "ForceUpdate" : defaultPage );

            navigateTo(jsonData, "");
        }
        else {
            EventRouter.getInstance().route( getSelf(), defaultPage, deepLinkUri, getNotificationSyncAction() );
        }

        ( (CcmdApplication)this.getApplication() ).stopTrace( "AppLaunch" );
    }

    /**
     * Saves the current page's input values into "StrippedFormData" in the secure store.
     * collectPageValues also clears them from the components. Writing "" to the start-source
     * preference makes a fresh onCreate without a new "SplashActivity" value redirect to
     * SplashActivity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        JsonData jsonData = new JsonData();
        jsonData = collectPageValues(currentPageModule, jsonData);

        AppDataStore.getInstance().putData( "StrippedFormData", jsonData, "secure" );
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("CcmdActivityStartFrom", "");
        editor.commit();

        Logger.info("PageFragment", "CcmdActivity onPause");
    }

    /**
     * Walks the component tree depth first, adding every input to the same jsonData under the
     * component's name. Text-type fields store their text value, run through the field's format
     * when it has one, and LayoutNode and SwitchControl store their selected flag. Each collected
     * component is then cleared. For example, a text field named Email holding a@b adds "Email":
     * "a@b".
     */
    private JsonData collectPageValues(UiComponent component, JsonData jsonData) {
        if ( component == null )
            return jsonData;

        String data;

        if ( component.isContainer() ) {
            ComponentGroup group = (ComponentGroup)component;

            for (UiComponent child:(List<UiComponent>) group.getChildren())
                collectPageValues( child, jsonData );

            return jsonData;
        }

        if ( component instanceof TextInputField ) {
            TextInputField textInputField = (TextInputField) component;

            data = textInputField.getTextValue();

            if (textInputField.format != null)
                data = textInputField.format.format(data);

            jsonData.putString(component.getName(), data);
            component.clearValue();
        } else if ( component instanceof MaskedTextField ) {
            TextInputField textInputField = (MaskedTextField) component;

            data = textInputField.getTextValue();
            jsonData.putString(component.getName(), data);
            component.clearValue();
        } else if ( component instanceof LayoutNode ) {
            jsonData.putBoolean(component.getName(), ((LayoutNode)component).isSelected());
            component.clearValue();
        } else if ( component instanceof SwitchControl ) {
            jsonData.putBoolean(component.getName(), ((SwitchControl)component).isSelected());
            component.clearValue();
        }

        return jsonData;
    }

    /**
     * Mirrors collectPageValues. Each input component gets {"value": saved value} read by its own
     * name from jsonData, and containers pass the same data to their children. Null or empty data
     * leaves every component unchanged.
     */
    private void applyPageValues(UiComponent component, JsonData jsonData) {
        if ( jsonData == null || jsonData.isEmpty() )
            return;

        if ( component == null )
            return;

        if ( component.isContainer() ) {
            ComponentGroup group = (ComponentGroup)component;

            for (UiComponent child:(List<UiComponent>) group.getChildren())
                applyPageValues( child, jsonData );
        } else if ( component instanceof TextInputField ) {
            JsonData value = new JsonData();
            value.putString("value", jsonData.getString(component.getName()));
            component.applyValue(value);
        } else if ( component instanceof MaskedTextField ) {
            JsonData value = new JsonData();
            value.putString("value", jsonData.getString(component.getName()));
            component.applyValue(value);
        } else if ( component instanceof LayoutNode ) {
            JsonData value = new JsonData();
            value.putBoolean("value", jsonData.getBoolean(component.getName()));
            component.applyValue(value);
        } else if ( component instanceof SwitchControl ) {
            JsonData value = new JsonData();
            value.putBoolean("value", jsonData.getBoolean(component.getName()));
            component.applyValue(value);
        }
    }

    /**
     * Puts the card number and expiry month and year into the object returned for
     * "StrippedFormData", under the same names as the page's input components that applyPageValues
     * looks up.
     */
    private void storeCardData(CreditCard card) {
        JsonData inputData = AppDataStore.getInstance().getData( "StrippedFormData" );
        inputData.putString("CardNumberInput", card.cardNumber);

        inputData = AppDataStore.getInstance().getData( "StrippedFormData" );
        inputData.putInt("ExpirationMonthInput", card.expiryMonth);

        inputData = AppDataStore.getInstance().getData( "StrippedFormData" );
        inputData.putInt("ExpirationYearInput", card.expiryYear);
    }

    /**
     * Restores the saved input values into the current page, then registers the deep link handler,
     * reports foreground state and notifies each permission module. Android delivers
     * onActivityResult before onResume, so storeCardData has already run when this method reads
     * "StrippedFormData".
     */
    @Override
    protected void onResume() {
        super.onResume();

        JsonData jsonData = AppDataStore.getInstance().getData("StrippedFormData");
        applyPageValues(currentPageModule, jsonData);

        DeepLinkHandler.Companion.register( this );

        ForegroundTracker.onForeground( this.getApplicationContext() );

        ModuleLoader.Companion.getPermissionModules().forEach(module -> {
            notifyResume( module );
        });

        AppDataStore.getInstance().updateOptimizationLevel();
        Logger.info("PageFragment", "CcmdActivity onResume");
    }

    /**
     * Redirects to SplashActivity unless the start-source preference says this start came from
     * there. Otherwise it marks the window secure, inflates the binding, hides pageContainer and
     * sessionContainer, and works out the deep link from the intent. Either a content fetch starts
     * (the receiver later calls startAppFlow) or startAppFlow runs directly. AppActions and
     * MemberService are set up on both paths, after the fetch or flow has started.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        instance = this;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String value = sp.getString("CcmdActivityStartFrom", defaultCcmdActivityStartFromValue);

        // Finishing right away returns before binding is inflated, so this instance never shows
        // content.
        if ( !TextUtils.equals(value, "SplashActivity") ) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);

            finish();
            return;
        }

        Window window = getWindow();

        // FLAG_SECURE blocks screenshots and keeps the window from showing on non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        LayoutInflater inflater = getLayoutInflater();
        binding = CcmdBinding.inflate(inflater);
        FrameLayout frameLayout = binding.getRootLayout();

        setContentView(frameLayout);

        // Both popup containers start hidden, so the first page is shown with popupContainer
        // alone.
        binding.pageContainer.setVisibility(View.GONE);

        binding.sessionContainer.setVisibility(View.GONE);

        // For a push notification, the data URI is resolved by DeepLinkHandler and written back as
        // "ccmdDeepLinkUri", so the same code below picks it up.
        if (getIntent().hasExtra("launchFrom") &&
                getIntent().getStringExtra("launchFrom").equalsIgnoreCase("PushNotification")) {
            Uri deepLinkUrl = getIntent().getData();
            if (deepLinkUrl != null && !TextUtils.isEmpty(deepLinkUrl.toString())) {
                deepLinkUrl = DeepLinkHandler.Companion.resolve(deepLinkUrl, CcmdActivity.this);
                getIntent().putExtra("ccmdDeepLinkUri", deepLinkUrl);
            }
        }

        if (getIntent().hasExtra("ccmdDeepLinkUri")) {
            deepLinkUri = (Uri) getIntent().getParcelableExtra("ccmdDeepLinkUri");
        } else {
            deepLinkUri = null;
            // Without a deep link, any stored "DeepLinkData" is set to null so an older link is
            // not acted on.
            AppDataStore.getInstance().putData( "DeepLinkData", null, "no");
        }


        // The "debugJsonSourceURL" extra picks the content source: "LOCAL" fetches the local repo,
        // "CONTENT_REPO" the default remote repo, and any other non-empty value is fetched as a
        // remote URL. An empty value falls back to the usual check for project data.
        boolean hasDebugJsonURL = getIntent().hasExtra("debugJsonSourceURL");

        if (hasDebugJsonURL) {
            String jsonURL = getIntent().getStringExtra("debugJsonSourceURL");
            if (!TextUtils.isEmpty(jsonURL)) {
                if ( "LOCAL".equalsIgnoreCase(jsonURL)) {
                    scheduleRefresh();
                    ContentRepoServiceKotlin.ServiceLauncher.startFetch(CcmdActivity.this,
                            "RepoTypeLocal",
                            "",
                            new JsonData("{}") );

                } else if ( "CONTENT_REPO".equalsIgnoreCase(jsonURL)) {
                    scheduleRefresh();
                    ContentRepoServiceKotlin.ServiceLauncher.startFetch(
                            CcmdActivity.this,
                            "RepoTypeRemote",
                            "",
                            new JsonData("{}"));
                }
                else {
                    scheduleRefresh();
                    ContentRepoServiceKotlin.ServiceLauncher.startFetch(
                            CcmdActivity.this,
                            "RepoTypeRemote",
                            jsonURL,
                            new JsonData("{}"));
                }
            }
            else {
                if ( AppDataStore.getInstance().getProjectData( null ) == null ||
                        AppDataStore.getInstance().getProjectData( null ).isEmpty() ) {
                    scheduleRefresh();

                    ContentRepoServiceKotlin.ServiceLauncher.startFetch(
                            CcmdActivity.this,
                            "RepoTypeRemote",
                            "",
                            new JsonData("{}"));
                } else
                    startAppFlow();
            }
        } else {
            // Fetches when "ContentRepoData" is missing or the project data is empty; otherwise
            // the stored content is used right away.
            if ( AppDataStore.getInstance().getData( "ContentRepoData" ) == null ||
                    AppDataStore.getInstance().getProjectData( null ).isEmpty() ) {
                scheduleRefresh();
                ContentRepoServiceKotlin.ServiceLauncher.startFetch(
                        CcmdActivity.this,
                        "RepoTypeRemote",
                        "",
                        new JsonData("{}"));
            } else
                startAppFlow();
        }

        AppActions.getInstance().setActivity( this );
        MemberService.getInstance().init( this );

        Logger.info("PageFragment", "CcmdActivity onCreate");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        if ( requestCode == 2001 ) {
            if ( data != null ) {
                if ( data.hasExtra( CardIOActivity.EXTRA_SCAN_RESULT ) ) {
                    CreditCard card;

                    ContentCache cache = ContentCache.getInstance();
                    card = data.getParcelableExtra( CardIOActivity.EXTRA_SCAN_RESULT );
                    UiComponent component = cache.getComponent( currentPage, null, this );

                    if ( component != null ) {
                        UiComponent cardNumberComponent = component.findComponent("CardNumberInput", null);

                        if ( card != null && cardNumberComponent instanceof TextInputField ) {
                            storeCardData( card );

                            ( ( TextInputField)cardNumberComponent).setValue( card.cardNumber );

                            final TextView expiryMonth = ( TextView ) findViewByTag("ExpirationMonthInput");
                            final TextView expiryYear = ( TextView ) findViewByTag("ExpirationYearInput");

                            if ( card.isExpiryValid() ) {
                                if (expiryMonth != null && expiryYear != null) {
                                    expiryMonth.setText(String.valueOf(card.expiryMonth));
                                    expiryYear.setText(String.valueOf(card.expiryYear));
                                }
                            }
                        }
                    } else {
                        Logger.error(TAG, "Page " + currentPage + " not found.");
                    }
                }
            }
        } else if ( requestCode == 2002 ) {
            if ( resultCode == CommonStatusCodes.SUCCESS ) {
                if ( data != null ) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    ContentCache cache = ContentCache.getInstance();

                    UiComponent component = cache.getComponent( currentPage, null, this );

                    if ( !TextUtils.isEmpty( pendingPage ) &&
                            binding.pageContainer.getVisibility() == View.VISIBLE )
                        component = ContentCache.getInstance().getComponent(pendingPage, null, this);

                    if ( component != null ) {
                        UiComponent cardNumberComponent = component.findComponent("CardNumberInput", null);

                        if ( barcode != null && cardNumberComponent instanceof TextInputField ) {
                            ( ( TextInputField)cardNumberComponent).setValue( barcode.displayValue );

                            Logger.debug(TAG, "Barcode read: " + barcode.displayValue);
                        }
                    } else {
                        Logger.error(TAG, "Page " + currentPage + " not found.");
                    }
                } else Logger.error(TAG, "No barcode captured, intent data is null");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AtomicBoolean handled = new AtomicBoolean(false);

        ModuleLoader.Companion.getPermissionModules().forEach(module -> {
            notifyPermissionResult( requestCode, permissions, grantResults, handled, module );
        });

        if ( !handled.get() && permissionCallbacks.containsKey(requestCode) ) {
            String permission = (String) permissionCallbacks.get(requestCode).get(0);
            UiComponent component = (UiComponent) permissionCallbacks.get(requestCode).get(1);
            JsonData actionData = (JsonData) permissionCallbacks.get(requestCode).get(2);

            if ( actionData != null && !TextUtils.isEmpty(permission) && grantResults.length > 0 &&
                    permissions[0].equals(permission) && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                if ( component != null ) {
                    new CcmdActionHandler(component, actionData, this, component.getViewWrapper() != null ? component.getViewWrapper().getView() : null).executeAction(component.toDataNode());
                } else {
                    new CcmdActionHandler(null, actionData, this, null).executeAction(new JsonData());
                }
            }
        }
    }

    /**
     * Lets a module take a result only for its own request code. The AtomicBoolean is used because
     * the forEach lambda cannot assign a local variable.
     */
    private void notifyPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                                        AtomicBoolean handled, IPermissionModule module) {
        if ( module.isThisPermissionResult(requestCode) ) {
            module.onThisPermissionResult(this, requestCode, permissions, grantResults);
            handled.set(true);
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        permissionCallbacks.clear();

        BroadcastHelper.from(this).unregister( apiResponseReceiver );
        BroadcastHelper.from( this ).unregister( contentFetchedReceiver );
        BroadcastHelper.from( this ).unregister( dataChangedReceiver );

        JsonData sessionData = AppDataStore.getInstance().getData( "Internal_SessionData" );

        if ( sessionData != null && !sessionData.isEmpty() ) {
            sessionData.remove( "isLocationPromptShown" );

            AppDataStore.getInstance().update( "Internal_SessionData", sessionData );
        }

        Logger.info("PageFragment", "CcmdActivity onStop");
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Clears the page tracker and evicts the "session" entries from LruDataCache when the
        // activity is destroyed.
        super.onDestroy();

        PageTracker.Companion.getInstance().clear();
        LruDataCache.Companion.getInstance().evict( "session" );

        Logger.info("PageFragment", "CcmdActivity onDestroy");
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Notifies the permission modules and registers the receivers for data load, data change
        // and content fetch broadcasts. These are unregistered in onStop, so the activity gets
        // these broadcasts only between onStart and onStop.
        super.onStart();

        ModuleLoader.Companion.getPermissionModules().forEach(module -> {
            notifyStart( module );
        });

        BroadcastHelper.from(this).register( apiResponseReceiver, new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));
        BroadcastHelper.from(this).register( dataChangedReceiver,
                new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));
        BroadcastHelper.from(this).register( contentFetchedReceiver,
                new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));

        Logger.info("PageFragment", "CcmdActivity onStart");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if ( hasFocus ) {
            AppDataStore.getInstance().updateOptimizationLevel();
            EventManager.executeEvent("WindowsFocusEvent");
        }
    }

    /**
     * Helper for the forEach call in onResume.
     */
    private void notifyResume(IPermissionModule module) {
        module.onCcmdActivityResume( this );
    }

    /**
     * Helper for the forEach call in onStart.
     */
    private void notifyStart(IPermissionModule module) {
        module.onCcmdActivityStart( this );
    }


    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Passes null, so the system back key skips the WebView check and only closes popups or
        // steps back through pages.
        onBackNavigation(null);
    }

    /** The broadcast receiver used to receive API responses. */
    private BroadcastReceiver apiResponseReceiver = new BroadcastReceiver() {
        // Needs both the response data and the action data. A success, or any response when errors
        // are suppressed, marks the action "success". An error response marks it "failed" and
        // shows the error popup. Any other response marks it "failed" and logs it. If either extra
        // is missing, a generic error popup appears unless suppressError is set.
        public void onReceive(Context context, Intent intent) {
            ApiResponse apiResponse = null;
            if (!TextUtils.isEmpty(intent.getStringExtra("responseData"))) {
                apiResponse = new ApiResponse(intent.getStringExtra("responseData"));
            }
            JsonData jsonData = null;
            if (!TextUtils.isEmpty(intent.getStringExtra("actionData"))) {
                jsonData = new JsonData(intent.getStringExtra("actionData"));
            }
            boolean suppressError = intent.getBooleanExtra("suppressError", false);
            if ( apiResponse != null && jsonData != null ) {
                Logger.info("PageFragment", "actionData = " + jsonData.toString());
                Logger.info("PageFragment", "responseData = " + apiResponse.toString());

                if ( apiResponse.isSuccess() || suppressError ) {
                    ActionDispatcher.updateActionStatus(jsonData, "success");
                } else {
                    if (apiResponse.isErrorResponse() && !suppressError) {
                        ActionDispatcher.updateActionStatus(jsonData, "failed");
                        showErrorPopup(apiResponse, suppressError);
                    }
                    else {
                        ActionDispatcher.updateActionStatus(jsonData, "failed");
                        Logger.error(TAG, "Api Response Data is null : " + jsonData.toString());
                    }
                }
            } else {
                showErrorPopup(null, suppressError);
            }
        }
    };

    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        // Posts to the UI thread so that variable listeners updating views for the changed
        // container run there.
        public void onReceive(final Context context, final Intent receivedIntent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String dataContainer = receivedIntent.getStringExtra("dataContainer");

                    Logger.info("PageFragment", "dataChangedReceiver = " + dataContainer );

                    VariableRegistry.getInstance().onVarChanged( dataContainer );
                }
            });
        }
    };

    private BroadcastReceiver contentFetchedReceiver = new BroadcastReceiver() {
        // Starts the app flow after a fetch when the project data changed, a deep link is waiting,
        // or the launch data names a page, such as the "launchPageName" set by resetToStart.
        // Otherwise it does nothing. For example, a fetch started with "{}" and no deep link
        // continues only if "projectDataChanged" is true.
        public void onReceive(Context context, Intent intent) {
            JsonData launchData = new JsonData( "{}" );

            if ( intent.hasExtra( "com.quaridor.ccmd.data.extra.LAUNCH_DATA" ) )
                launchData = new JsonData( intent.getStringExtra( "com.quaridor.ccmd.data.extra.LAUNCH_DATA" ) );

            boolean startAppFlow = intent.getBooleanExtra("projectDataChanged", false);

            if ( startAppFlow
                    || ( deepLinkUri != null && !TextUtils.isEmpty(deepLinkUri.toString()) )
                    || !TextUtils.isEmpty(launchData.getString("launchPageName")) ) {
                startAppFlow();
            }
        }
    };
}

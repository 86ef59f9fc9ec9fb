package app.account2;

import android.net.Uri;
import android.text.TextUtils;

import app.action.ActionDispatcher;
import app.actiondata.AppDataStore;
import app.actiondata.ContentCache;
import app.actiondata.JsonData;

import com.quaridor.ccmd.ui.CcmdActivity;

/**
 * Routes navigation events and deep links (scheme://PageName) to the activity's pages.
 */
public class EventRouter {
    private static final EventRouter instance = new EventRouter();

    public static EventRouter getInstance() {
        return instance;
    }

    public void route(CcmdActivity activity, String target) {
        routeWithEffects(activity, target, "", "");
    }

    /** Goes to the page the deep link names (its host), else to defaultPage; then runs syncAction. */
    public void route(CcmdActivity activity, String defaultPage, Uri deepLink, JsonData syncAction) {
        String target = deepLink != null ? deepLink.getHost() : null;
        if (TextUtils.isEmpty(target) || !ContentCache.getInstance().hasComponent(target)) {
            target = defaultPage;
        }
        if (!TextUtils.isEmpty(target)) {
            route(activity, target);
        }
        if (syncAction != null) {
            ActionDispatcher.runActionData(null, syncAction, activity);
        }
    }

    public void dispatch(CcmdActivity activity, String defaultPage, Uri deepLink, JsonData syncAction) {
        route(activity, defaultPage, deepLink, syncAction);
    }

    /** The pending deferred deep link is taken up here, so the page is shown once. */
    public void routeWithEffects(CcmdActivity activity, String page, String sourceEffect, String targetEffect) {
        AppDataStore.getInstance().remove("Internal_DeferredDeepLinkData");
        JsonData navData = new JsonData();
        navData.putString("cmd", "GOTO");
        navData.putString("target", page);
        navData.putString("sourceEffect", sourceEffect);
        navData.putString("targetEffect", targetEffect);
        activity.navigateTo(navData, "");
    }
}

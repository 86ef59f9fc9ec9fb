package app.account2;

import app.crypto.Logger;

import com.quaridor.ccmd.ui.CcmdActivity;

/**
 * Records screen and popup views in the log; no analytics service is connected.
 */
public class AnalyticsTracker {
    public enum ViewType { SCREEN_VIEW, CUSTOM_POPUP_VIEW }

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void trackView(String analyticsTag, ViewType viewType, String target, CcmdActivity activity) {
        Logger.log("Analytics", viewType + " " + target + " " + analyticsTag);
    }
}

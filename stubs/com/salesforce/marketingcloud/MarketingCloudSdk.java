// Stand-in for the Salesforce Marketing Cloud SDK (a push and inbox service that can't be had here).
// Its inbox keeps in memory the messages a test puts there; requestSdk answers once SFMCSdk is configured.
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MarketingCloudSdk implements PushModuleInterface {
    private static final MarketingCloudSdk instance = new MarketingCloudSdk();
    private static final List<WhenReadyListener> waiting = new ArrayList<>();
    private static boolean ready;

    private final InboxMessageManager inboxMessageManager = new InboxMessageManager();
    private final AnalyticsManager analyticsManager = new AnalyticsManager();
    private final RegistrationManager registrationManager = new RegistrationManager();
    private final NotificationManager notificationManager = new NotificationManager();

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    public static MarketingCloudSdk getInstance() {
        return instance;
    }

    public static void requestSdk(WhenReadyListener listener) {
        synchronized (waiting) {
            if (!ready) {
                waiting.add(listener);
                return;
            }
        }
        listener.ready(instance);
    }

    /** Called by SFMCSdk.configure with its push module's config. */
    public static void setReady(MarketingCloudConfig config) {
        instance.notificationManager.setCustomizationOptions(config.notificationCustomizationOptions);
        List<WhenReadyListener> listeners;
        synchronized (waiting) {
            ready = true;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (WhenReadyListener listener : listeners) {
            listener.ready(instance);
        }
    }

    public InboxMessageManager getInboxMessageManager() {
        return inboxMessageManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public JSONObject getSdkState() {
        try {
            return new JSONObject().put("RegistrationManager", new JSONObject().put("current_registration", registrationManager.toJson()));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}

package app.account2;

import android.content.Context;
import android.os.Bundle;

import app.crypto.Logger;

import com.quaridor.ccmd.ui.UiComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects tap and view events and writes them to the log on flush; no analytics service is
 * connected.
 */
public class Analytics {
    private final List<String> pending = new ArrayList<>();
    private Context context;

    public static final class AnalyticsHolder {
        private static final Analytics instance = new Analytics();

        public static Analytics getInstance() {
            return instance;
        }
    }

    public static final AnalyticsHolder Companion = new AnalyticsHolder();

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void trackEvent(String event, UiComponent component) {
        pending.add(event + " " + (component != null ? component.getAnalyticsName() : ""));
    }

    /** The events that go to the reporting service alone, not to the app's analytics. */
    public static Analytics firebaseLogOnly() {
        return AnalyticsHolder.getInstance();
    }

    public synchronized void logEvent(String event, Bundle params) {
        pending.add(event + " " + params);
    }

    public void track(String event, UiComponent component) {
        trackEvent(event, component);
    }

    public synchronized void flush() {
        for (String event : pending) {
            Logger.log("Analytics", event);
        }
        pending.clear();
    }
}

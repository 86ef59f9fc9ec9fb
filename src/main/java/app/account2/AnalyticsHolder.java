package app.account2;

/** The application's Analytics. */
public class AnalyticsHolder {
    public static final Analytics instance = Analytics.AnalyticsHolder.getInstance();
}

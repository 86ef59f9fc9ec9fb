package app.version;

import java.util.function.Consumer;

import app.action.UiUtils;
import app.actiondata.JsonData;

/**
 * Tells whether the installed app is older than the "minimumAppVersion" of the app settings.
 */
public final class VersionChecker {
    private VersionChecker() {
    }

    /** The settings are already loaded, so the fetch is complete when it is made. */
    public static final class Fetch {
        public void addOnCompleteListener(Consumer<Fetch> listener) {
            listener.accept(this);
        }
    }

    public static Fetch fetchConfig() {
        return new Fetch();
    }

    public static boolean isUpdateRequired() {
        JsonData settings = UiUtils.getSettings(null);
        ParsedVersion minimum = settings != null && settings.has("minimumAppVersion")
                ? AppVersion.parseVersion(settings.getString("minimumAppVersion")) : null;
        ParsedVersion installed = AppVersion.currentVersion();
        return minimum != null && installed != null && installed.compareTo(minimum) < 0;
    }
}

package app.version;

import java.util.Objects;

/**
 * A version given as text, compared by its numeric components.
 */
public class VersionInfo {
    /** The installed app's version, read by update() at start. */
    public static ParsedVersion current;
    private final ParsedVersion version;

    public VersionInfo(String version) {
        this.version = AppVersion.parseVersion(version);
    }

    public static void update() {
        current = AppVersion.currentVersion();
    }

    public boolean differsFrom(String other) {
        return !Objects.equals(version, AppVersion.parseVersion(other));
    }
}

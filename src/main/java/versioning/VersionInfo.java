package versioning;

/** A dotted version such as "2.1.0". */
public class VersionInfo {
    private final String version;

    public VersionInfo(String version) {
        this.version = version == null ? "" : version.trim();
    }

    public boolean differsFrom(String other) {
        return !version.equals(other == null ? "" : other.trim());
    }
}

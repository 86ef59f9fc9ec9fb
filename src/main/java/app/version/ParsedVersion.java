package app.version;

import java.util.List;

/**
 * A version as its numeric components, e.g. [2, 10, 0] for "2.10".
 */
public final class ParsedVersion {
    private final List<Integer> components;

    public ParsedVersion(List<Integer> components) {
        this.components = components;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ParsedVersion && components.equals(((ParsedVersion) other).components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }
}

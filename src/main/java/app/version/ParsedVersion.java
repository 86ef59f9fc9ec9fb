package app.version;

import java.util.List;

/**
 * A version as its numeric components, e.g. [2, 10, 0] for "2.10".
 */
public final class ParsedVersion implements Comparable<ParsedVersion> {
    private final List<Integer> components;

    public ParsedVersion(List<Integer> components) {
        this.components = components;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ParsedVersion && components.equals(((ParsedVersion) other).components);
    }

    @Override
    public int compareTo(ParsedVersion other) {
        for (int i = 0; i < Math.min(components.size(), other.components.size()); i++) {
            int c = components.get(i).compareTo(other.components.get(i));
            if (c != 0) return c;
        }
        return components.size() - other.components.size();
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }
}

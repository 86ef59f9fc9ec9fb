package app.resources;

/**
 * Holds one raw resource id, assigned once in the static initializer and final after that.
 */
public abstract class ResourceIds {
    public static final int resourceId;

    static {
        // Raw Android resource id
        resourceId = 2131886325;
    }
}

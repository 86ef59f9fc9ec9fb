package login;

/**
 * A fixed result for the member sign-in check, when one is set.
 */
public class LoginOverride {
    private static Boolean result;

    public static boolean isActive() {
        return result != null;
    }

    public static Boolean getResult() {
        return result;
    }

    public static void setResult(Boolean value) {
        result = value;
    }
}

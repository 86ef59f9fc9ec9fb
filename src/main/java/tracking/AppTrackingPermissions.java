package tracking;

import android.content.Context;
import android.preference.PreferenceManager;

/** Whether the user allowed app tracking: the "isAppTrackingAllowed" preference, false until set. */
public class AppTrackingPermissions {
    public static boolean isTrackingAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isAppTrackingAllowed", false);
    }
}

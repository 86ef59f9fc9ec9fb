package app.foreground;

import android.content.Context;

import com.quaridor.ccmd.application.CcmdApplication;

/**
 * Marks the application as being in the foreground.
 */
public final class ForegroundTracker {
    public static void onForeground(Context context) {
        if (context instanceof CcmdApplication) {
            ((CcmdApplication) context).setForeground(true);
        }
    }
}

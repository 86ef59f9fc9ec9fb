/*
 * Exposes one shared ActionHandler through Companion.getInstance, which reads it from a nested
 * holder whose static field is built when that holder class is first loaded; handleAction maps an
 * action string to a change in EventManager.
 */
package app.action;

import com.melvero.common.event.EventManager;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ActionHandler {
    /**
     * Static entry point; the DefaultConstructorMarker constructor only delegates to the private
     * one, so callers pass null.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Actions match in any letter case through upper-casing in the root locale. Only
     * VERIFYELIGIBILITY has an effect, clearing EligibilityVerified, and every other action is
     * ignored.
     */
    public final void handleAction(String action) {
        Intrinsics.checkNotNullParameter(action, "action");
        // The root locale keeps the upper-casing independent of the device language.
        String upperCase = action.toUpperCase(Integer.parseInt("0") != 0 ? null : Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, (Integer.parseInt("0") != 0 ? null : "this as java.lang.String).toUpperCase(locale)"));
        if (Intrinsics.areEqual(upperCase, "VERIFYELIGIBILITY")) {
            EventManager.clearEvent("EligibilityVerified");
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final ActionHandler getInstance() {
            return SingletonHolder.INSTANCE.getHandler();
        }
    }

    private static final class SingletonHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
        /**
         * Initialized once by class loading, so every getInstance call returns the same handler
         * without locking.
         */
        private static final ActionHandler handler = new ActionHandler();

        public final ActionHandler getHandler() {
            return handler;
        }
    }
}

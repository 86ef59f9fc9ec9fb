package app.inbox;

import android.content.Context;

import app.actiondata.JsonData;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.quaridor.ccmd.ui.CcmdActionHandler;

/**
 * Dispatches incoming {@link CcmdActionHandler actions} to {@link ActionRouter}
 * and returns the resulting data for sending back to CCMD.
 *
 * @see ActionRouter
 */
public abstract class ActionDispatcher {
    public static final ActionDispatcherCompanion companion = new ActionDispatcherCompanion(null);

    /**
     * Companion object holding the dispatch logic.
     */
    public static final class ActionDispatcherCompanion {
        private ActionDispatcherCompanion() {
        }

        public ActionDispatcherCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Routes the given action through {@link ActionRouter} and returns its result data.
         *
         * @param action  the CCMD action handler to dispatch
         * @param context the context passed on to the router
         * @return the {@link JsonData} result to send back to CCMD
         */
        public final JsonData dispatch(CcmdActionHandler action, Context context) {
            // This adds no logic of its own: the result is exactly what
            // ActionRouter.companion.route returns for the same action and context.
            return ActionRouter.companion.route(action, context);
        }
    }

    /**
     * A static entry point, so callers need not go through companion; it forwards the arguments
     * unchanged.
     */
    public static final JsonData dispatch(CcmdActionHandler action, Context context) {
        return companion.dispatch(action, context);
    }
}

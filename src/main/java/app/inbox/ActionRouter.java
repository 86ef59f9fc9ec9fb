package app.inbox;

import android.content.Context;

import app.actiondata.JsonData;

import apiactions.ActionNames;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.quaridor.ccmd.ui.CcmdActionHandler;

/**
 * Routes incoming {@link CcmdActionHandler actions} to the matching handler and
 * returns a {@link JsonData} result for CCMD.
 *
 * <p>The {@code SNAPINSUPPORT} command is delegated to {@link SalesforceConfigs};
 * the inbox commands to {@link InboxManager}; any other command returns the action's own load data.</p>
 *
 * @see ActionDispatcher
 */
public abstract class ActionRouter {
    /**
     * The single shared instance; callers reach routing through ActionRouter.companion.
     */
    public static final ActionRouterCompanion companion = new ActionRouterCompanion(null);

    /**
     * Companion object holding the routing logic.
     */
    public static final class ActionRouterCompanion {
        private ActionRouterCompanion() {
        }

        public ActionRouterCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Routes the given action to the matching handler and returns its result data.
         *
         * <p>If the action's command matches {@code "SNAPINSUPPORT"}, delegates to
         * {@link SalesforceConfigs}, the inbox commands to {@link InboxManager}. Otherwise, returns
         * the action's load data.</p>
         *
         * @param action  the CCMD action handler to route
         * @param context the context passed on to the handler
         * @return the {@link JsonData} result to send back to CCMD
         */
        public final JsonData route(CcmdActionHandler action, Context context) {
            JsonData jsonData;
            String str;
            int i;
            String string;
            String str2 = "0";
            ActionNames.PostClient actionNames = null;
            // Integer.parseInt("0") is always 0, so the else branch runs. The result defaults to
            // the action's own result data, and the command is read next.
            if (Integer.parseInt("0") != 0) {
                i = 5;
                string = "0";
                jsonData = null;
            } else {
                jsonData = action.getResultData();
                string = "25";
                i = 9;
            }
            if (i != 0) {
                str = action.getCommand();
            } else {
                str = null;
                str2 = string;
            }
            if (Integer.parseInt(str2) == 0) {
                actionNames = ActionNames.companion;
            }
            // The default result is replaced by the SalesforceConfigs result only when
            // ActionNames.companion.check accepts the command against "SNAPINSUPPORT" (or an inbox
            // command below). Every other command returns getResultData() unchanged.
            if (actionNames.check(str, "SNAPINSUPPORT")) {
                jsonData = SalesforceConfigs.SalesforceInit.handleSupportAction(action, context);
            }
            // the inbox's commands: refresh, open (mark read) and delete the selected message
            if (actionNames.check(str, "RELOADINBOX")) {
                jsonData = InboxManager.companion.reloadInbox(action);
            }
            if (actionNames.check(str, "OPENINBOXMESSAGE")) {
                jsonData = InboxManager.companion.openMessage(action);
            }
            if (actionNames.check(str, "DELETEINBOXMESSAGE")) {
                jsonData = InboxManager.companion.loadInbox(action);
            }
            return jsonData;
        }
    }
}

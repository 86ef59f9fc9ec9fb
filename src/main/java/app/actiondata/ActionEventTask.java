/*
 * Runs a stored action payload when an event fires: onEvent wraps the action data and activity in
 * a new CcmdActionHandler and executes it.
 */
package app.actiondata;

import com.quaridor.ccmd.ui.CcmdActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.melvero.common.event.EventTask;

/**
 * Runs the given action data through a CcmdActionHandler when the event fires.
 */
public final class ActionEventTask implements EventTask {
    private final JsonData actionData;

    private final CcmdActivity activity;

    public ActionEventTask(JsonData actionData, CcmdActivity activity) {
        this.activity = activity;
        this.actionData = actionData;
    }

    @Override
    public void onEvent() {
        // A new handler is created on each firing; the null constructor and execute arguments are
        // passed as given.
        CcmdActionHandler handler = new CcmdActionHandler( null, this.actionData, this.activity, null);
        handler.executeAction(null);
    }
}

/*
 * Runs the store-pump activation server action with the handler's load data and returns that same
 * load data object.
 */
package app.payment;

import com.quaridor.ccmd.ui.CcmdActionHandler;

import app.actiondata.JsonData;
import app.rewards.ActionHandler;

import session.ui.ZipLineDataLoadHelper;

public final class StorePumpActivator extends ActionHandler {
    public final JsonData activateStorePump(CcmdActionHandler action) {
        runAction(action.getActivity(), "ZipLineActivateStorePump", action.getLoadData(), new ZipLineDataLoadHelper());
        JsonData loadData = action.getLoadData();
        return loadData;
    }
}

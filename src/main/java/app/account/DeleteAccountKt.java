/*
 * Begins account deletion by passing DELETEACCOUNT and DeleteAccountHandler.instance to
 * ActionRunnerKt.runAction, then tags the caller's result data.
 */
package app.account;

import app.actiondata.JsonData;

import actionrunner.ActionRunnerKt;

import com.quaridor.ccmd.ui.CcmdActionHandler;

public abstract class DeleteAccountKt {
    // Starts the DELETEACCOUNT action and marks the result data as waiting
    public static final JsonData deleteAccount(CcmdActionHandler ccmdActionHandler, JsonData resultData) {
        int i;
        if (Integer.parseInt("0") != 0) {
            i = 13;
        } else {
            i = 11;
        }
        if (i != 0) {
            ActionRunnerKt.runAction(ccmdActionHandler, "DELETEACCOUNT", DeleteAccountHandler.instance);
        }
        // The caller's own object is changed and then returned, not a copy.
        resultData.putString("status", "waiting");
        return resultData;
    }
}

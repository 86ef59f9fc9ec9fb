/*
 * Wraps a Kotlin one-argument function around a CcmdActionHandler so that the function starts the
 * DELETEACCOUNT load. invoke casts its argument, runs invokeAction and returns Unit. The shared
 * instance is the callback that DeleteAccountKt passes to runAction.
 */
package app.account;

import app.actiondata.ApiActionsLoader;
import app.actiondata.JsonData;

import com.quaridor.ccmd.ui.CcmdActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DeleteAccountHandler extends Lambda implements Function1 {

    /**
     * One shared object serves every call, because the class has no instance fields.
     */
    public static final DeleteAccountHandler instance = new DeleteAccountHandler();

    DeleteAccountHandler() {
        // Arity 1 matches the single argument that Function1.invoke takes.
        super(1);
    }

    // Runs the DELETEACCOUNT action with the handler's load data
    public final void invokeAction(CcmdActionHandler ccmdActionHandler) {
        int parseInt = Integer.parseInt("0");
        JsonData jsonData = null;
        int i;
        ApiActionsLoader apiActionsLoader;
        CcmdActivity activity;
        if (parseInt != 0) {
            i = 9;
            apiActionsLoader = null;
            activity = null;
        } else {
            apiActionsLoader = ApiActionsLoader.Companion.getInstance();
            activity = ccmdActionHandler.getActivity();
            i = 4;
        }
        String s;
        if (i != 0) {
            jsonData = ccmdActionHandler.getLoadData();
            s = "DELETEACCOUNT";
        } else {
            s = null;
        }
        // Tracing the path taken, with parseInt giving 0, resolves the arguments to the handler's
        // activity, the name DELETEACCOUNT and the handler's load data, in that order.
        apiActionsLoader.startLoad(activity, s, jsonData);
    }

    @Override
    public Object invoke(Object o) {
        // An argument that is not a CcmdActionHandler throws ClassCastException here.
        this.invokeAction((CcmdActionHandler) o);
        return Unit.INSTANCE;
    }
}

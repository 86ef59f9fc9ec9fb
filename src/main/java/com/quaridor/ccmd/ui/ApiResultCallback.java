package com.quaridor.ccmd.ui;

import l8.d0_2;
import w8.l_2;
import x8.t_2;
import x8.u_2;

/**
 * Passes the handler's string result to the action's finish.
 */
final class ApiResultCallback extends u_2 implements l_2 {
    final CcmdActionHandler owner;

    ApiResultCallback(CcmdActionHandler ccmdActionHandler) {
        super(1);
        this.owner = ccmdActionHandler;
    }

    public final void c(String it) {
        t_2.e(it, "it");
        this.owner.finish(it);
    }

    /**
     * The argument must be a String; anything else fails the cast.
     */
    public Object invoke(Object p1) {
        c((String)p1);
        return d0_2.a;
    }
}

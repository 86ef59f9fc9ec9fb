/*
 * One-argument Kotlin function given to executeCommand by ActionRouter.route; invoking it with a
 * non-null String passes that string to the owner's finish and returns Unit.
 */
package com.quaridor.ccmd.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CommandResultCallback extends Lambda implements Function1 {
    final CcmdActionHandler owner;

    CommandResultCallback(CcmdActionHandler ccmdActionHandler) {
        super(1);
        this.owner = ccmdActionHandler;
    }

    public final void c(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        this.owner.finish(it);
    }

    public Object invoke(Object p1) {
        c((String)p1);
        return Unit.INSTANCE;
    }
}

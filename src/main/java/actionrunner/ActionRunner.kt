@file:JvmName("ActionRunnerKt")

package actionrunner

import app.crypto.Logger
import com.quaridor.ccmd.ui.CcmdActionHandler

/** Runs one named step of an action with its handler. */
fun runAction(handler: CcmdActionHandler, actionName: String, action: (CcmdActionHandler) -> Unit) {
    Logger.log("ActionRunner", actionName)
    action(handler)
}

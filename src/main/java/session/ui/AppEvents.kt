/*
 * Companion helpers that pass action handlers and JSON data to dispatchers and queue a logout
 * reset task.
 */
package session.ui

import app.action.ActionDispatcher
import app.action.UiUtils
import app.actiondata.JsonData
import com.quaridor.ccmd.ui.CcmdActionHandler
import com.melvero.common.event.EventManager
import app.payment.ZipLinePayment.ResetTask

abstract class AppEvents {
    companion object Helper {

        fun wrap(action: CcmdActionHandler): JsonData = ZipLineActions.instance.dispatch(action)

        fun postLogout() {
            // When no credentials are present, nothing is queued.
            if (UiUtils.hasCredentials()) {
                EventManager.addEventTask("LogoutEvent", ResetTask())
            }
        }

        fun dispatch(data: JsonData) = ActionDispatcher.runData(data)

    }
}

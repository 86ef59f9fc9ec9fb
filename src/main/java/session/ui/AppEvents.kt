package session.ui

import app.action.UiUtils
import app.actiondata.JsonData
import com.quaridor.ccmd.ui.CcmdActionHandler
import com.melvero.common.event.EventManager
import session.logout.LogoutEvent.ResetTask

abstract class AppEvents {
    companion object Helper {

        fun wrap(action: CcmdActionHandler): JsonData = ZipLineActions.instance.convert(action)

        fun postLogout() {
            // The logout reset task is queued only when credentials exist; otherwise this call
            // does nothing.
            if (UiUtils.hasCredentials()) {
                EventManager.addEventTask("LogoutEvent", ResetTask())
            }
        }

        fun dispatch(data: JsonData) = ViewWrapper.dispatch(data)

    }
}

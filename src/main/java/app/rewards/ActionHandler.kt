package app.rewards

import app.actiondata.ApiActionsLoader
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import com.melvero.common.data.DataLoadHelperInterface
import com.quaridor.ccmd.ui.CcmdActivity

/** Base of the action handlers: reads stored values and starts API actions with a load helper. */
open class ActionHandler {
    /** The stored value at a path such as "UserData.emailAddress"; "" when absent. */
    fun getValue(path: String): String = AppDataStore.getInstance().getString(path) ?: ""

    fun runAction(activity: CcmdActivity?, apiName: String, data: JsonData?, helper: DataLoadHelperInterface?) {
        ApiActionsLoader.getInstance().startLoadWithHelper(activity, apiName, data, helper)
    }
}

package com.melvero.common.action

import android.app.Activity

/** A module's handler for the commands and API actions the host does not know. */
interface IActionHandler {
    fun executeCommand(loadData: Map<String, Any?>, resultData: MutableMap<String, Any>, setActionStatus: (String) -> Unit, activity: Activity): Map<String, Any?>

    fun executeApiAction(loadData: Map<String, Any?>, resultData: MutableMap<String, Any>, setActionStatus: (String) -> Unit, activity: Activity): Map<String, Any?>
}

/*
 * Starts the location request on the current activity with messages taken from "SettingsData". It
 * then registers Available and Denied trigger tasks, which both report "success" through
 * setActionStatus, and returns resultData unchanged.
 */
package location.permission

import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getString

fun checkLocationSettings(setActionStatus: (String) -> Unit, resultData: Map<String, Any?>): Map<String, Any?> {
    val settings = CommonInit
        .dataManager
        .get("SettingsData")
    var alreadyMessage = settings.getString(
        "locationsAccessAlreadyGrantedMessage"
    )
    val allowed = CommonInit
        .dataManager
        .get("SettingsData")
    var disallowedMessage = allowed.getString(
        "locationSettingsTurnedOffMessage"
    ) ?: "Please turn on your locations"

    // With no current activity no request is made, but both tasks are still registered.
    CommonInit.util.getActivity()?.let {
        it.requestLocation(disallowedMessage, alreadyMessage)
    }

    val delegate: () -> Unit = {
        setActionStatus("success")
    }

    EventManager.addEventTask(
        "LOCATION_PERMISSION_TRIGGERAvailable",
        AvailableEventTask(delegate)
    )

    EventManager.addEventTask(
        "LOCATION_PERMISSION_TRIGGERDenied",
        DeniedEventTask(delegate)
    )
    return resultData
}

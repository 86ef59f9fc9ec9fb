package location.permission

import com.melvero.common.event.EventTask
import com.melvero.permissionlocation.PermissionLocationInit

/** Runs its delegate when the location permission is granted. */
class AvailableEventTask(private val delegate: () -> Unit) : EventTask {
    override fun onEvent() = delegate()
}

/** Runs its delegate when the location permission or settings are refused. */
class DeniedEventTask(private val delegate: () -> Unit) : EventTask {
    override fun onEvent() = delegate()
}

/** After a visit to the location settings: refreshes the current location. */
class LocationWaitEventTask : EventTask {
    override fun onEvent() = PermissionLocationInit.locationHelper.getCurrentLocation()
}

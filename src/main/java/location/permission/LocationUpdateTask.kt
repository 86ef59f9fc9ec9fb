package location.permission

import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/* --- Re-checks the location settings and registers itself again for the next UpdateLocation event --- */
class LocationUpdateTask : EventTask {

    override fun onEvent() {
        checkLocationSettingsPrompt()
        // A fresh instance is added on each event, never this same one.
        EventManager.addEventTask(
            "UpdateLocation",
            LocationUpdateTask()
        )
    }
}

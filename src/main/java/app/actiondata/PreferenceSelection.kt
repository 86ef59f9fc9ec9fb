package app.actiondata

import com.quaridor.ccmd.ui.CcmdActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

/**
 * Session-scoped set of selected ids whose preference still has an open
 * verification entry.
 */
abstract class PreferenceSelection {

    class ActionEventTask(private val action: CcmdActionHandler) : EventTask {
        override fun onEvent() {
            action.executeAction(null)
        }
    }

    class ClearEligibilityEvent : EventTask {
        override fun onEvent() {
            EventManager.clearEvent("EligibilityVerified")
        }
    }

    companion object {
        /**
         * One set shared by every caller in the process; getSelectedIds returns this same
         * instance, so changes made through it land here.
         */
        private val selectedIds = HashSet<Int>()

        fun getSelectedIds(): HashSet<Int> = selectedIds

        /**
         * Toggles the selection of [roleKey] for the preference [preferenceId].
         * Returns false only when the preference has a verification entry
         * that is still present; the id is then recorded as selected.
         */
        fun toggleSelection(roleKey: Int, preferenceId: String): Boolean {
            // An id already in the set is removed and true is returned without reading any user
            // data.
            if (getSelectedIds().contains(roleKey)) {
                // Deselecting always succeeds.
                getSelectedIds().remove(roleKey)
                return true
            }
            // Selecting: look up the preference's verification entries in the user data.
            val userData = AppDataStore.getInstance()
                .getData("UserData")
            // If no preference has this id, the loop ends and true is returned with nothing added
            // to the set.
            for (pref in userData.getArray("preferences")) {
                val p = pref as JsonData
                if (p.getString("id").equals(preferenceId)) {
                    if (!p.hasKey("verification")) {
                        // Selection is allowed here, but the id is not recorded in the set.
                        return true
                    } else {
                        val version = p.getObject("verification")
                        for (key in version.keys()) {
                            // Any key still holding a field counts as pending; with none, the
                            // search moves on to later preferences.
                            if (version.containsField(key.toString())) {
                                // Verification still pending: remember the selection.
                                getSelectedIds().add(roleKey)
                                return false
                            }
                        }
                    }
                }
            }
            return true
        }

        /**
         * Runs [action] when `EligibilityVerified` fires and registers a
         * `BackEvent` task that clears the `EligibilityVerified` event.
         */
        fun reset(action: CcmdActionHandler) {
            EventManager.addEventTask("EligibilityVerified", ActionEventTask(action))
            EventManager.addEventTask("BackEvent", ClearEligibilityEvent())
        }
    }
}

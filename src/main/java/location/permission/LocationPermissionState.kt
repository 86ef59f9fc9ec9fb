/*
 * Keeps location-permission state in the shared data manager's system data.
 * saveLocationPermissionAction stores the requested target and accuracy under
 * LOCATION_PERMISSION_ACTION, and the readers here work out the background ("always") and precise
 * flags from that map. Other functions query LocationPermissionManager for the current settings,
 * grant level and accuracy and write the results under fixed string keys.
 * saveLocationServicesState also fires an allowed or denied services event.
 */
package location.permission

import android.content.Context
import android.util.Log
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getBoolean
import com.melvero.common.extensions.getMap
import com.melvero.common.extensions.getString
import com.melvero.common.extensions.toStringConst
import com.melvero.permissionlocation.permission.LocationPermissionManager

/**
 * With no stored action this returns false without asking LocationPermissionManager at all.
 */
fun Context.checkRequestedLocation(): Boolean {
    var action =
        (CommonInit.dataManager.getSystemData()).getMap(
            "LOCATION_PERMISSION_ACTION"
        ) ?: return false
    var requestedTarget = action.getString(
        "LOCATION_PERMISSION_TARGET",
        null
    )

    var accuracy = action.getString(
        "accuracy",
        "approximate"
    )
    // Case-insensitive match, so any other accuracy value counts as approximate.
    var wantsPrecise = accuracy.equals("precise", ignoreCase = true)

    val ok = if (requestedTarget != null) {
        Log.d(
            "LocationPermissionsDataManager",
            "Requested permission: $requestedTarget (precise=$wantsPrecise)"
        )
        // For example, a stored target of "Always" with accuracy "PRECISE" leads to
        // checkLocationPermissions(this, true, true). A target of "inUse" leads to
        // checkLocationPermissions(this, false, true) with that same accuracy.
        val hasBackground: Boolean = requestedTarget.equals(
            "always",
            ignoreCase = true,
        )
        LocationPermissionManager.checkLocationPermissions(
            this,
            hasBackground, wantsPrecise
        )
    } else {
        Log.i(
            "LocationPermissionsDataManager",
            "No location permission requested. Checking while-in-use (precise=$wantsPrecise)"
        )
        LocationPermissionManager.checkLocationPermissions(this, false, wantsPrecise)
    }

    Log.d("LocationPermissionsDataManager", "checkRequestedLocation(): $ok")
    return ok
}

/**
 * The request flows call this whenever settings or permissions are missing, so "no" records that
 * no location fetch was started.
 */
fun Context.markCurrentLocationNotRequested() {
    CommonInit.dataManager.put(
        "CurrentLocation", null,
        "no"
    )
}

/**
 * A missing action gives false, and a missing target defaults to "inUse", which is also false;
 * only "always", in any case, gives true.
 */
fun Context.isBackgroundLocationRequested(): Boolean {
    val action = (CommonInit.dataManager.getSystemData()).getMap(
        "LOCATION_PERMISSION_ACTION"
    )
    if (action != null) {
        val target = action.getString(
            "LOCATION_PERMISSION_TARGET",
            "inUse"
        )
        return target.equals(
            "always", ignoreCase = true
        )
    } else {
        return false
    }
}

/**
 * Same rule as above for accuracy: only "precise", in any case, gives true.
 */
fun Context.isPreciseLocationRequested(): Boolean {
    val action = CommonInit.dataManager.getSystemData().getMap(
        "LOCATION_PERMISSION_ACTION"
    )
    return if (action != null) {
        val accuracy = action.getString(
            "accuracy",
            "approximate"
        )
        accuracy.equals("precise", ignoreCase = true)
    } else {
        false
    }
}

/**
 * A background grant also records the foreground grant, foreground first. Both values are the
 * string "true", not a Boolean.
 */
fun Context.markBackgroundPermissionGiven() {
    markForegroundPermissionGiven()
    CommonInit.dataManager.updateSystemData(
        "locationBackgroundPermissionGivenAlready",
        "true"
    )
}

fun Context.markForegroundPermissionGiven() {
    CommonInit.dataManager.updateSystemData(
        "locationForegroundPermissionGivenAlready",
        "true"
    )
}

/**
 * A null map, or a missing or empty value, falls back to "inUse" or "approximate". For example,
 * {"target":"always","accuracy":""} is stored as {LOCATION_PERMISSION_TARGET:"always",
 * accuracy:"approximate"}. The input key "target" is saved under a different key.
 */
fun Context.saveLocationPermissionAction(
    data: Map<String, Any?>?
) {
    val target = if (data?.getString(
            "target"
        ) != null && data.getString(
            "target"
        )!!.length > 0
    ) data.getString("target")!!
    else "inUse"
    val accuracy = if (data?.getString(
            "accuracy"
        ) != null && data?.getString("accuracy")!!.length > 0
    ) data?.getString("accuracy")!!
    else "approximate"
    val value = hashMapOf<String, Any>(
        "LOCATION_PERMISSION_TARGET"
                to target, "accuracy"
                to accuracy
    )
    CommonInit.dataManager.updateSystemData(
        "LOCATION_PERMISSION_ACTION",
        value
    )
}

/**
 * Forwards status and passes no callback.
 */
fun Context.notifyLocationStatus(status: String? = null) {
    applyLocationStatus(status)
}

/**
 * Writes the same live precision result in two forms: a word under locationAccuracy and a
 * "true"/"false" string under locationPrecisePermissionStatus.
 */
private fun Context.saveLocationAccuracyStatus() {
    CommonInit.dataManager.updateSystemData(
        "locationAccuracy",
        if (LocationPermissionManager.isLocationPrecise(this))
            "precise" else "approximate"
    )
    CommonInit.dataManager.updateSystemData(
        "locationPrecisePermissionStatus",
        if (LocationPermissionManager.isLocationPrecise(this))
            "true" else "false"
    )
}

/**
 * Level 1 maps to "foreground", 2 to "background", and any other value, including 0, to "denied".
 */
private fun Context.saveLocationPermissionLevel() {
    val level = LocationPermissionManager.location(this)
    CommonInit.dataManager.updateSystemData(
        "locationPermission",
        when (level) {
            1 -> "foreground"
            2 -> "background"
            else -> "denied"
        }
    )
}

/**
 * Without the default permission nothing is written, so the previous status stays.
 */
fun Context.notifyIfDefaultLocation() {
    if (LocationPermissionManager.checkDefaultLocation(this)) {
        applyLocationStatus()
    }
}

fun Context.saveLocationServicesState() {
    val settings = LocationPermissionManager.isLocationSettingsEnabled(this)
    CommonInit.dataManager.updateSystemData(
        "locationServices",
        settings
    )
    EventManager.executeEvent(
        if (settings) "locationServicesAllowed"
        else "locationServicesDenied"
    )
}

/**
 * An explicit status overrides the live check. Whichever value is chosen is written under both
 * keys and handed to the callback.
 */
fun Context.applyLocationStatus(
    status: String? = null,
    callback: ((String) -> Unit)? = null
) {
    val hasAny = status ?: LocationPermissionManager.isAnyLocationGranted(this).toStringConst()
    CommonInit.dataManager.updateSystemData(
        "locationPermissionStatus", hasAny
    )
    CommonInit.dataManager.updateSystemData(
        "locationAuthorization", hasAny
    )
    callback?.invoke(hasAny)
}

/**
 * Unlike applyLocationStatus, this stores the Boolean from isAnyLocationGranted directly rather
 * than converting it with toStringConst.
 */
fun Context.saveLocationStatus() {
    CommonInit.dataManager.updateSystemData(
        "locationAuthorization",
        LocationPermissionManager.isAnyLocationGranted(this)
    )
    saveLocationPermissionLevel()
    saveLocationAccuracyStatus()
}

/**
 * The level and accuracy are recomputed from live state only when a locationPermission value is
 * already stored. Both given-already flags are then rewritten with a "false" default, so both keys
 * exist afterwards.
 */
fun Context.migrateLocationPermissionState() {
    val oldState = (CommonInit.dataManager.getSystemData())
        .getString("locationPermission", null)
    if (oldState != null) {
        saveLocationPermissionLevel()
        saveLocationAccuracyStatus()
    }
    val foreground = CommonInit.dataManager.getSystemData().getString(
        "locationForegroundPermissionGivenAlready",
        "false"
    )!!
    val background = CommonInit.dataManager.getSystemData().getString(
        "locationBackgroundPermissionGivenAlready",
        "false"
    )!!
    CommonInit.dataManager.updateSystemData(
        "locationForegroundPermissionGivenAlready",
        foreground
    )
    CommonInit.dataManager.updateSystemData(
        "locationBackgroundPermissionGivenAlready",
        background
    )
}

/**
 * SHOULD_UPDATE_CURRENT_LOCATION is set only when services go from off to on. The old value must
 * be read before saveLocationServicesState overwrites it. For example, with stored false and now
 * true, the flag is set and locationServices becomes true, so the next call does not set the flag
 * again.
 */
fun Context.checkAndSaveLocationSettings(): Boolean {
    val settings = LocationPermissionManager.isLocationSettingsEnabled(this)
    val old = CommonInit.dataManager.getSystemData()
        .getBoolean("locationServices", false)
    if (!old && settings) {
        CommonInit.dataManager.updateSystemData(
            "SHOULD_UPDATE_CURRENT_LOCATION",
            true
        )
    }
    saveLocationServicesState()
    return settings
}

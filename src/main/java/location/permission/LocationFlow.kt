/*
 * Drives the user-facing location request. Each entry point first checks whether device location
 * settings are on and shows a settings dialog if they are not. Otherwise it requests any missing
 * permissions, or, once they are granted, shows an optional message and asks the location helper
 * for the current location. A file-level flag allows only one settings dialog at a time; the
 * dismiss listener and both button handlers clear it. OK opens device settings and registers a
 * LocationWaitEventTask, and Cancel asks for a location anyway; both fire the denied trigger
 * event.
 */
package location.permission

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.fragment.app.Fragment
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.extensions.getBoolean
import com.melvero.common.extensions.getString
import com.melvero.common.util.DialogUtil
import com.melvero.permissionlocation.PermissionLocationInit
import com.melvero.permissionlocation.permission.LocationPermissionManager

// Checks location settings first, then the requested location permission
fun Activity.requestLocation(locationSettingsTurnedOffMessage: String, locPermMsg: String?) {
    // Both failure branches store "no" under CurrentLocation before prompting, and neither fetches
    // a location.
    if (!LocationPermissionManager.isLocationSettingsEnabled(this)) {
        markCurrentLocationNotRequested()
        showLocationSettingsDialog(this, locationSettingsTurnedOffMessage)
    } else {
        if (!checkRequestedLocation()) {
            markCurrentLocationNotRequested()

            // Both flags come from the stored LOCATION_PERMISSION_ACTION map, so with no stored
            // action this asks for foreground, approximate access.
            LocationPermissionManager.requestLocationPermissions(
                this,
                isBackgroundLocationRequested(),
                isPreciseLocationRequested()
            )
        } else {
            // showMessage skips a null or empty message, but the location fetch runs either way.
            showMessage(this, locPermMsg)
            PermissionLocationInit.locationHelper.getCurrentLocation()
        }
    }
}

// Checks location settings first, then the default location permission
fun Fragment.requestLocationForFragment(
    locCheckMsg: String?,
    locPermMsg: String?
) {
    // A fragment with no context returns at once without touching any stored state.
    val context = this.context ?: return
    if (!LocationPermissionManager.isLocationSettingsEnabled(context)) {
        context.markCurrentLocationNotRequested()
        if (activity != null) {
            // With a null activity, CurrentLocation is still marked "no" but no dialog appears.
            showLocationSettingsDialog(
                activity!!, locCheckMsg ?: "Please turn on your locations"
            )
        }
    } else {
        // Unlike the Activity path, this checks the default permission rather than the stored
        // action, and a null activity counts as not granted.
        val flag = activity?.let {
            LocationPermissionManager.checkDefaultLocation(it)
        } ?: false

        if (!flag) {
            context.markCurrentLocationNotRequested()
            if (activity != null) {
                // Always asks for foreground, approximate access here, whatever the stored action
                // says.
                LocationPermissionManager.requestLocationPermissions(
                    activity = activity!!,
                    forBackground = false,
                    forPrecise = false
                )
            }
        } else {
            if (activity != null) {
                showMessage(activity!!, locPermMsg)
            }
            // Runs even when the activity is null and no message could be shown.
            PermissionLocationInit.locationHelper.getCurrentLocation()
        }
    }
}

// Flips the stored "shown" flag on every call
fun shouldShowPermissionRationale(activity: Activity?): Boolean {
    // The stored flag is inverted on every call, even when activity is null, so while the system
    // rationale condition holds the results alternate: a stored false returns true and stores
    // true, and the next call returns false and stores false.
    val dataMgr = CommonInit.dataManager
    var dialogData = dataMgr.get("LOCATION_REQUIRED_FLOW_DIALOG").toMutableMap()
    var wasShown = dialogData.getBoolean("LOCATION_REQUIRED_FLOW_DIALOG_SHOWN", false)
    dialogData["LOCATION_REQUIRED_FLOW_DIALOG_SHOWN"] = !wasShown
    CommonInit.dataManager.put("LOCATION_REQUIRED_FLOW_DIALOG", dialogData)
    return activity != null && activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) && !wasShown
}

private fun showMessage(
    activity: Activity, message: String?
) {
    if (message.isNullOrEmpty()) {
        return
    }
    // Only an OK button with no listener is given, so the dialog just informs the user.
    DialogUtil.showDialogOKCancel(
        activity = activity,
        okButtonName = "OK",
        cancelButtonName = null,
        message = message,
        okListener = null
    )
}

/**
 * Keeps dialogs from stacking. Reset whenever the dialog goes away.
 */
private var locationDialogShown = false

/**
 * locationDialogShown is shared by every caller in this file, so a second request while a dialog
 * is open is silently dropped.
 */
private fun showLocationSettingsDialog(activity: Activity, message: String) {
    if (locationDialogShown) {
        return
    } else {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("OK", DialogInterface.OnClickListener(::onOpenSettingsClicked))
            .setNegativeButton("Cancel", DialogInterface.OnClickListener(::onSettingsDialogCancelled))
            .setOnDismissListener { locationDialogShown = false }
            .create()
            .show()
        // The flag is set only after show(), and the dismiss listener clears it however the dialog
        // goes away.
        locationDialogShown = true
    }
}

/**
 * Order: clear the guard, open device settings, fire the denied event, register a task to wait for
 * the user's return, then dismiss.
 */
private fun onOpenSettingsClicked(dialog: DialogInterface, which: Int) {
    locationDialogShown = false
    CommonInit.util.openDeviceLocationSettings()
    EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
    EventManager.addEventTask(
        "LocationWait",
        LocationWaitEventTask()
    )
    dialog.dismiss()
}

/**
 * No explicit dismiss here; the Cancel button of an AlertDialog closes the dialog on its own,
 * which then runs the dismiss listener.
 */
private fun onSettingsDialogCancelled(dialog: DialogInterface, which: Int) {
    locationDialogShown = false
    EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
    PermissionLocationInit.locationHelper.getCurrentLocation()
}

/**
 * This checks the location provider, not the settings. The mEnableLocationPromtShown latch limits
 * the prompt to one showing while it stays true, and it is set even when no activity is available,
 * so in that case the prompt is skipped.
 */
fun checkLocationSettingsPrompt() {
    val context = CommonInit.util.applicationContext
    if (context != null && !LocationPermissionManager.isLocationProviderEnabled(context)) {
        if (!PermissionLocationInit.mEnableLocationPromtShown) {
            PermissionLocationInit.mEnableLocationPromtShown = true
            val activity = CommonInit.util.getActivity()
            if (activity != null) {
                val msg = CommonInit
                    .dataManager
                    .getSystemData().getString(
                        "locationSettingsTurnedOffMessage",
                        "Please turn on your locations"
                    )
                showLocationSettingsDialog(activity, msg!!)
            }
        }
    }
    // Requested on every call, whether or not a prompt was shown.
    PermissionLocationInit.locationHelper.getCurrentLocation()
}

package com.melvero.permissionlocation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.melvero.common.CommonInit
import com.melvero.common.event.EventManager
import com.melvero.common.module.IInitModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module
import com.melvero.permissionlocation.permission.LocationPermissionManager
import location.permission.LocationUpdateTask
import location.permission.applyLocationStatus
import location.permission.checkAndSaveLocationSettings
import location.permission.markForegroundPermissionGiven
import location.permission.migrateLocationPermissionState
import location.permission.saveLocationStatus

/** The location permission module: keeps the permission state and the current location up to date. */
class PermissionLocationInit : Module(), IInitModule, IPermissionModule {
    override fun isPermission(): Boolean = true

    override fun hasInit(): Boolean = true

    /** Pages fire "UpdateLocation" when the permission is there; the task answers each one. */
    override suspend fun init(context: Context) {
        EventManager.addEventTask("UpdateLocation", LocationUpdateTask(), false)
    }

    override fun writeModuleVersion() {
        writeModuleVersion("CCMDPermissionLocation", "1.0.0")
    }

    override fun updateDataOnStart(context: Context) {
        context.migrateLocationPermissionState()
        context.saveLocationStatus()
        context.checkAndSaveLocationSettings()
    }

    override fun onCcmdActivityStart(activity: Activity) {
        activity.checkAndSaveLocationSettings()
    }

    override fun onCcmdActivityResume(activity: Activity) {
        activity.saveLocationStatus()
        locationHelper.getCurrentLocation()
    }

    override fun isThisPermissionResult(requestCode: Int): Boolean = requestCode == LocationPermissionManager.REQUEST_CODE

    override fun onThisPermissionResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        activity.saveLocationStatus()
        activity.applyLocationStatus()
        if (LocationPermissionManager.isAnyLocationGranted(activity)) {
            activity.markForegroundPermissionGiven()
            locationHelper.getCurrentLocation()
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERAvailable")
        } else {
            EventManager.executeEvent("LOCATION_PERMISSION_TRIGGERDenied")
        }
    }

    /** Stores the device's last known location as "CurrentLocation" when permitted. */
    class LocationHelper {
        @SuppressLint("MissingPermission")
        fun getCurrentLocation() {
            val context = CommonInit.util.applicationContext ?: return
            if (!LocationPermissionManager.isAnyLocationGranted(context)) return
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
            val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: return
            CommonInit.dataManager.put("CurrentLocation", mapOf("latitude" to location.latitude.toString(), "longitude" to location.longitude.toString()))
        }
    }

    companion object {
        val locationHelper = LocationHelper()
        var mEnableLocationPromtShown = false
    }
}

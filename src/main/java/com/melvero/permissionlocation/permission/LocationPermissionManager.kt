package com.melvero.permissionlocation.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/** Location permission and location settings checks, and the permission request. */
object LocationPermissionManager {
    const val REQUEST_CODE = 7101

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun manager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    fun isLocationSettingsEnabled(context: Context): Boolean = manager(context)?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false

    fun isLocationProviderEnabled(context: Context): Boolean {
        val manager = manager(context) ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun isLocationPrecise(context: Context): Boolean = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun isAnyLocationGranted(context: Context): Boolean =
        isLocationPrecise(context) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun checkLocationPermissions(context: Context, forBackground: Boolean, forPrecise: Boolean): Boolean =
        isAnyLocationGranted(context) && (!forPrecise || isLocationPrecise(context)) &&
            (!forBackground || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    /** The while-in-use permission, precise or not. */
    fun checkDefaultLocation(context: Context): Boolean = checkLocationPermissions(context, false, false)

    /** 2 with background permission, 1 with foreground only, 0 without. */
    fun location(context: Context): Int = when {
        checkLocationPermissions(context, true, false) -> 2
        isAnyLocationGranted(context) -> 1
        else -> 0
    }

    fun requestLocationPermissions(activity: Activity, forBackground: Boolean, forPrecise: Boolean) {
        val permissions = arrayListOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (forPrecise || !forBackground) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (forBackground && isAnyLocationGranted(activity)) permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_CODE)
    }
}

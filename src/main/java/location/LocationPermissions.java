package location;

import android.app.Activity;
import android.content.Context;
import android.webkit.GeolocationPermissions;

import androidx.fragment.app.Fragment;

import com.melvero.common.CommonInit;
import com.melvero.common.event.EventManager;
import com.melvero.permissionlocation.PermissionLocationInit;
import com.melvero.permissionlocation.permission.LocationPermissionManager;
import com.quaridor.ccmd.ui.CcmdActivity;

import location.permission.LocationFlowKt;

/** The app's entry to the location permission flow of location.permission. */
public final class LocationPermissions {
    private LocationPermissions() {
    }

    /** 0 none, 1 foreground, 2 background. */
    public static int getLocationPermission(Context context) {
        return LocationPermissionManager.INSTANCE.location(context);
    }

    public static String getStatus(Activity activity) {
        return "" + getLocationPermission(activity);
    }

    public static boolean isPreciseLocationGranted(Context context) {
        return LocationPermissionManager.INSTANCE.isLocationPrecise(context);
    }

    public static boolean hasLocationPermission(Context context) {
        return LocationPermissionManager.INSTANCE.isAnyLocationGranted(context);
    }

    public static boolean isEnabled(Activity activity) {
        return LocationPermissionManager.INSTANCE.isLocationSettingsEnabled(activity) && hasLocationPermission(activity);
    }

    public static void prepare() {
        PermissionLocationInit.Companion.getLocationHelper().getCurrentLocation();
    }

    public static void request() {
        Activity activity = CommonInit.Companion.getUtil().getActivity();
        if (activity instanceof CcmdActivity) {
            LocationFlowKt.requestLocation(activity, ((CcmdActivity) activity).getLocationSettingsMessage(), null);
        }
    }

    public static void requestLocation(Fragment fragment, String locationSettingsMessage) {
        LocationFlowKt.requestLocationForFragment(fragment, locationSettingsMessage, null);
    }

    /** Drops the pending outcome of a request. */
    public static void cancelRequest() {
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERAvailable");
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERDenied");
    }

    public static void showGeolocationPrompt(Activity activity, String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, hasLocationPermission(activity), false);
    }
}

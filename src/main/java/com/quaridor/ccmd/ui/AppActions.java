/*
 * Launches platform-level actions for the UI and reports whether biometric login can be offered.
 * The actions cover phone calls, map navigation, text sharing, store pages, system settings
 * screens, web links and a prefilled feedback email. One shared instance comes from a lazily
 * initialized holder class. Every instance action builds an Intent and starts it from the
 * CcmdActivity stored by setActivity, so that setter must run before any launch can succeed. Most
 * actions return false instead of launching when no activity is set or no handler is found.
 */
package com.quaridor.ccmd.ui;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quaridor.ccmd.data.tools.DataTools;
import com.melvero.auth0.R;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import java.util.Date;

public class AppActions {

    /**
     * Context for permission checks, system services and startActivity; null until setActivity is
     * called, which the null guards below check for.
     */
    private CcmdActivity activity;

    public static String getBasePackageName() {
        // String.replace strips every ".debug" occurrence, e.g. "a.b.debug" becomes "a.b", so
        // rateApp opens the base package's listing; returns null while no CcmdActivity instance
        // exists.
        return CcmdActivity.instance == null ? null : CcmdActivity.instance.getPackageName().replace(".debug", "");
    }

    public static String getAppName(Context context) {
        String label;

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int labelRes = applicationInfo.labelRes;
        // A labelRes of 0 means the label was declared as literal text rather than a string
        // resource, so the non-localized label is used; otherwise the resource is resolved in the
        // current locale.
        if (labelRes == 0) {
            label = applicationInfo.nonLocalizedLabel.toString();
        } else {
            label = context.getString(labelRes);
        }

        return label;
    }

    /**
     * SingletonHolder is initialized by the JVM on first access, so the single AppActions is
     * created once, lazily, under the class-initialization lock.
     */
    public static AppActions getInstance() {
        return SingletonHolder.instance;
    }

    public boolean callPhone(String number) {
        if (activity == null) {
            return false;
        }

        // The CALL action dials without user confirmation and so needs the CALL_PHONE runtime
        // permission; without it this returns false and does not request the permission.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent("android.intent.action.CALL");
            intent.setData(Uri.parse("tel:" + number));
            activity.startActivity(intent);
            return true;
        }

        return false;
    }

    public String getBiometricAuthStatus() {
        /*
        Values for biometricAuthenticationStatus are:
            ● “biometricAuthenticationFeatureTurnedOff”
            ● “biometricAuthenticationPlatformNotReady”
            ● “loginInfoNotPersisted”
            ● “allInfoAvailable”
        */

        String featureState = DataTools.resolveValue("|~Content.AppFeatureToggle.FeatureToggleContainer" +
                ".BioMetricAuthenticationFeatureToggleContainer.BioMetricAuthenticationFeatureEnabled.value~|");
        // Checks run in order and the first failure decides the status; the flag is compared
        // case-insensitively, so "TRUE" also enables it.
        if (!featureState.equalsIgnoreCase("true")) {
            return "biometricAuthenticationFeatureTurnedOff";
        }

        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        // Platform readiness needs a secure lock screen, the USE_FINGERPRINT permission, an
        // available FingerprintManager and at least one enrolled fingerprint; failing any one
        // gives the not-ready status.
        if (!keyguardManager.isKeyguardSecure() ||
            (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) ||
            fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
            return "biometricAuthenticationPlatformNotReady";
        }

        JsonData sysData = AppDataStore.getInstance().getData("SystemData");
        // Login counts as persisted only when SystemData exists with
        // biometricAuthenticationEnabled true and an Internal_Login_FormData entry is stored.
        if (sysData == null || !sysData.getBoolean("biometricAuthenticationEnabled") || AppDataStore.getInstance().getData("Internal_Login_FormData") == null) {
            return "loginInfoNotPersisted";
        }

        return "allInfoAvailable";
    }

    public boolean navigateTo(String address) {
        if (activity == null) {
            return false;
        }

        String urlEncoded = "google.navigation:q=" + address;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlEncoded));
        // When no app handles the google.navigation scheme, startActivity throws
        // ActivityNotFoundException and false is returned.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            return false;
        }

        return true;
    }

    public boolean shareText(String subject, String text) {
        // Null or empty text returns false before any intent is built; a null subject is still
        // allowed.
        if (activity == null || TextUtils.isEmpty(text)) {
            return false;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // The chooser makes the system show the app picker each time rather than reusing a
        // remembered default handler.
        activity.startActivity(Intent.createChooser(sendIntent, "Share via"));

        return true;
    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    public boolean rateApp() {
        return openStore(getBasePackageName());
    }

    public boolean openStore(String packageName) {
        if (activity == null) {
            return false;
        }

        // Tries the market: scheme for an installed store app first, then falls back to the web
        // listing; false only when neither URI has a handler.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe2) {
                return false;
            }
        }

        return true;
    }

    public boolean openAppSettings() {
        try {
            // Targets the settings app's InstalledAppDetails component explicitly; any launch
            // failure, including a null activity, is caught and reported as false.
            ComponentName cName = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // NEW_TASK with EXCLUDE_FROM_RECENTS opens the settings screen in its own task that is
            // left out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setComponent(cName);
            activity.startActivity(intent);

            return true;
        } catch (Exception exception) {
            exception.printStackTrace();

            return false;
        }
    }

    public boolean openLocationSettings() {
        // Returns true whenever startActivity returns without throwing; there is no activity null
        // check here.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return true;
    }

    public boolean openNotificationSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // EXTRA_APP_PACKAGE tells the notification settings screen which app's channels to
            // show.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

            activity.startActivity(intent);

            return true;
        } catch (Exception exception) {
            exception.printStackTrace();

            return false;
        }
    }

    boolean openTarget(String url) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);

            return true;
        } catch (Exception exception) {
            exception.printStackTrace();

            return false;
        }
    }

    public boolean sendFeedbackEmail(String email) {
        if (activity == null) {
            return false;
        }

        String[] TO = {""};
        String[] CC = {""};

        Resources resources = activity.getResources();
        String appName = resources.getString(R.string.app_name);
        // Used only to report GPS and network provider state in the message body.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Read the version of the app.
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appVersion = info.versionName;

        // Read the account id of the logged in user (or Guest for logged out user).
        JsonData userData = AppDataStore.getInstance().getData("UserData");
        // Logged-out users, with no UserData stored, are reported as "Guest".
        String accountId = "Guest";
        if (userData != null) {
            accountId = userData.getString("accountNumber");
        }

        // Plain-text body of labeled app, build, device and account fields between separator
        // lines. The timestamp comes from Date.toString in the device's default time zone.
        String message = "Suggestions / Comments :"
                + "\n"
                + "\n"
                + "========================="
                + "\n"
                + "The following information will help us better understand and potentially resolve any issue you may have experienced."
                + "\n"
                + "========================="
                + "\n"
                + "\n"
                + "App Name:"
                + appName
                + "\n"
                + "Version:"
                + appVersion
                + "\n"
                + "PhoneModel: "
                + Build.MODEL
                + "\n"
                + "AndroidVersion: "
                + Build.VERSION.RELEASE
                + "\n"
                + "Board: "
                + Build.BOARD
                + "\n"
                + "Brand: "
                + Build.BRAND
                + "\n"
                + "Device: "
                + Build.DEVICE
                + "\n"
                + "Account Id: "
                + accountId
                + "\n"
                + "Display: "
                + Build.DISPLAY
                + "\n"
                + "ID: "
                + Build.ID
                + "\n"
                + "Model: "
                + Build.MODEL
                + "\n"
                + "Product: "
                + Build.PRODUCT
                + "\n"
                + "TimeStamp: "
                + new Date().toString()
                + "\n"
                + "GPS Location Enabled: "
                + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                + "\n"
                + "Network Location Enabled: "
                + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                + "\n"
                + "=========================";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        // The supplied address is the only recipient; the CC array holds a single empty string.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_CC, CC);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Suggestions");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            // If no app handles ACTION_SEND, ActivityNotFoundException is caught and false is
            // returned.
            activity.startActivity(Intent.createChooser(intent, "Send mail..."));
            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Holder for the shared instance; being loaded only when getInstance first reads it gives lazy
     * creation without explicit locking.
     */
    private static abstract class SingletonHolder {
        public static final AppActions instance = new AppActions();
    }
}

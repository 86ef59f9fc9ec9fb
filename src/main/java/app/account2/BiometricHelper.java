package app.account2;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import com.quaridor.ccmd.ui.CcmdActivity;

/**
 * Keeps the sign-in form that fingerprint sign-in replays (Internal_Login_FormData). Until the
 * user accepts fingerprint sign-in the form waits in Internal_Login_FormData_TEMP.
 */
public class BiometricHelper {
    public static void setup(JsonData formData) {
        AppDataStore.getInstance().putData("Internal_Login_FormData_TEMP", formData, "secure");
    }

    /** After a sign-in with the form: keeps its data up to date. */
    public static void enable(JsonData formData) {
        AppDataStore store = AppDataStore.getInstance();
        store.putSystemDataString("lastLoggedInUser", formData.getString("EmailAddressInput"));
        if (store.getSystemData().getBoolean("biometricAuthenticationEnabled")) {
            store.putData("Internal_Login_FormData", formData, "secure");
        } else {
            setup(formData);
        }
    }

    /** True when the device has a fingerprint sensor with an enrolled fingerprint. */
    public static boolean isAvailable() {
        if (CcmdActivity.instance == null) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) CcmdActivity.instance.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /** Opens the device's security settings, where a fingerprint is enrolled. */
    public static void launch() {
        if (CcmdActivity.instance != null) {
            CcmdActivity.instance.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    }

    public static void disable() {
        AppDataStore store = AppDataStore.getInstance();
        store.putSystemDataBoolean("biometricAuthenticationEnabled", false);
        store.putData("Internal_Login_FormData", null, "secure");
    }
}

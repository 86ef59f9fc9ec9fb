package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint sign-in; the sensor is Robolectric's FingerprintManager shadow. */
public class FingerprintSignInTest extends AppTestCase {

    @Test
    public void anAcceptedFingerprintKeepsTheSignInFormThatALaterFingerprintSubmits() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        shadowOf(app.activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // what a sign-in keeps of its form until the user accepts fingerprint sign-in
        AppDataStore.getInstance().putData("Internal_Login_FormData_TEMP",
                new JsonData("{\"EmailAddressInput\":\"ann@example.com\",\"PasswordInput\":\"Secret123\"}"), "secure");

        app.tap("Profile", () -> app.view("UseFingerprint") != null);
        app.tap("UseFingerprint", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> app.activity.getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForAcquire") != null);
        sensor.authenticationSucceeds();
        AppHarness.waitFor(() -> AppDataStore.getInstance().getData("Internal_Login_FormData") != null);
        assertTrue(AppDataStore.getInstance().getSystemData().getBoolean("biometricAuthenticationEnabled"));
        assertEquals("ann@example.com", AppDataStore.getInstance().getData("Internal_Login_FormData").getString("EmailAddressInput"));

        // at the next start with no session, a fingerprint signs in with the kept form (its request
        // fails as every sign-in here does)
        AppHarness restarted = AppHarness.start(server, false);
        ShadowAlertDialog.reset();
        restarted.tap("FingerprintLink", () -> restarted.activity.getSupportFragmentManager().findFragmentByTag("showFingerprintPopupForVerify") != null);
        sensor.authenticationSucceeds();
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(popup);
        assertEquals("system Error", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
    }
}

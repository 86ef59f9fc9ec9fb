package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.widget.TextView;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign-in from the Login page. The request itself is not sent: ApiClient's authenticated headers and
 * StringRequest's JSON body use hidden strings that stay empty (see README), so the app takes its
 * failure path.
 */
public class SignInTest extends AppTestCase {
    private AppHarness app;

    @Before
    public void startSignedOut() throws Exception {
        app = AppHarness.start(server, false);
    }

    private static String popupMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aMissingRequiredFieldStopsTheSignIn() throws Exception {
        app.type("EmailAddressInput", "ann@example.com");
        app.tap("SignInButton", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Required Field Missing.", popupMessage());
        assertEquals("Login", app.activity.getCurrentPage());
    }

    @Test
    public void anUnansweredSignInShowsTheErrorPopup() throws Exception {
        app.type("EmailAddressInput", "ann@example.com");
        app.type("PasswordInput", "Secret123");
        app.tap("SignInButton", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("system Error", popupMessage());
        assertEquals("Login", app.activity.getCurrentPage());
    }
}

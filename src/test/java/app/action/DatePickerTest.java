package app.action;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.quaridor.ccmd.ui.AppHarness;
import com.quaridor.ccmd.ui.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DatePickerTest extends AppTestCase {

    @Test
    public void thePickedDateFillsTheFieldInItsFormat() throws Exception {
        AppHarness app = AppHarness.start(server, false);
        app.tap("SignUpLink", () -> app.view("DateOfBirthInput") != null);
        // the sign-up page's date format is MM.dd.yyyy: "." is a plain separator, not a pattern
        app.tap("DateOfBirthInput", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(1990, 4, 7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> !app.text("DateOfBirthInput").isEmpty());
        assertEquals("05.07.1990", app.text("DateOfBirthInput"));
    }
}

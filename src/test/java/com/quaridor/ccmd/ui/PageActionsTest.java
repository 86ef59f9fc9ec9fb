package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.action.UiUtils;
import app.actiondata.AppDataStore;
import app.actiondata.ContentCache;
import app.actiondata.JsonData;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.DataTools;

import imaging.BarcodeGenerator;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Actions that the shipped content configures, run by tapping its buttons. */
public class PageActionsTest extends AppTestCase {
    private AppHarness app;

    @Before
    public void startSignedIn() throws Exception {
        app = AppHarness.start(server, true);
    }

    @Test
    public void gotoBackAndPopups() throws Exception {
        app.tap("Demo", () -> "Demo".equals(app.activity.getCurrentPage()));
        assertEquals("Demo", app.activity.getCurrentPage());
        app.tap("NavBack", () -> "Home".equals(app.activity.getCurrentPage()));
        assertEquals("Home", app.activity.getCurrentPage());
        assertNotNull(app.view("Welcome"));

        app.tap("Demo", () -> app.view("DoPopup") != null);
        app.tap("DoPopup", () -> app.view("PopupText") != null);
        assertEquals("Popup", app.text("PopupText"));
        app.tap("ClosePopup", () -> app.view("PopupText") == null);
        assertNull(app.view("PopupText"));
        assertNotNull(app.view("DoPopup"));
    }

    @Test
    public void viewStateAndDataActions() throws Exception {
        app.tap("Demo", () -> app.view("Formula") != null);
        app.tap("DoSet", () -> "Set".equals(app.text("Formula")));
        assertEquals("Set", app.text("Formula"));
        // SETDATA stores a formula's result, SET shows it through a template
        app.tap("DoData", () -> app.text("Formula").startsWith("Count"));
        assertEquals("Count: 6", app.text("Formula"));
        // SORTBY orders a stored list by a key into another path
        app.tap("DoSort", () -> !app.text("Formula").startsWith("Count"));
        assertEquals("apple, pear", app.text("Formula"));
        // FILTER keeps the trees, GROUPBYASARRAY groups by kind in key order, REMOVEDATA empties the source
        app.tap("DoGroup", () -> !app.text("Formula").startsWith("apple,"));
        assertEquals("apple; bush: fig; tree: apple; []", app.text("Formula"));
        // FILTERFIRSTMATCH stores the first item whose key holds the value; GROUPBYASMAP maps each kind to its items;
        // MAPDATA puts the first item with the key under it, at the dataContainer path
        app.tap("DoFind", () -> app.text("Formula").contains(" is a "));
        assertEquals("fig is a bush, apple a tree, pear first", app.text("Formula"));
        // INDEXEDITEMLOOP sets a value on each item, and runs once per key of an object; MANIPULATEDATA runs a sort relative to its data key
        app.tap("DoLoop", () -> app.text("Formula").startsWith("ripe"));
        assertEquals("ripe apple kk", app.text("Formula"));
        EditText secret = app.view("DemoSecret");
        assertNotNull(secret.getTransformationMethod());
        app.tap("DoViews", () -> !app.view("DoSet").isEnabled());
        assertFalse(app.view("DoSet").isEnabled());
        assertEquals(View.GONE, app.view("Bound").getVisibility());
        // GETFOCUS moves focus to a page field; TOGGLEPASSWORDMASK shows a masked one
        assertTrue(app.view("DemoInput").hasFocus());
        assertNull(secret.getTransformationMethod());
        // ANIMATE starts the named effect on its target
        assertNotNull(app.view("Formula").getAnimation());
        // ENABLE and SHOW undo them; the system popup shows its message
        app.tap("DoRestore", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(app.view("DoSet").isEnabled());
        assertEquals(View.VISIBLE, app.view("Bound").getVisibility());
        assertEquals("Restored", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        app.tap("DoShowHide", () -> app.view("Formula").getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, app.view("Formula").getVisibility());
        assertEquals("Hidden", ShadowToast.getTextOfLatestToast());
        // DoRestore's CLEARPAGESTACK emptied the page stack, so BACK leaves the app
        app.tap("NavBack", () -> app.activity.isFinishing());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void flowAndDeviceActions() throws Exception {
        app.tap("Demo", () -> app.view("DoFlow") != null);
        // SWITCH runs the actions of the first case whose formula is true
        app.tap("DoFlow", () -> !app.text("Formula").startsWith("Total"));
        assertEquals("Big", app.text("Formula"));
        // SYNC runs its actions in order; TIMER runs its own once its interval has passed
        app.tap("DoTimer", () -> app.text("Formula").startsWith("Step"));
        assertEquals("Step 1", app.text("Formula"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("Timer", app.text("Formula"));
        app.tap("DoDevice", () -> true);
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = Shadows.shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            started.add(intent.getAction() + " " + intent.getDataString());
        }
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " https://example.com/stores"));
        assertTrue(started.toString(), started.contains(Intent.ACTION_CHOOSER + " null"));
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " google.navigation:q=1 Main St"));
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " market://details?id=com.example.app"));
        assertTrue(started.toString(), started.contains("android.settings.APPLICATION_DETAILS_SETTINGS package:com.outsitenetworks.citgo"));
        assertTrue(started.toString(), started.contains("android.settings.LOCATION_SOURCE_SETTINGS null"));
    }

    @Test
    public void selectionAndReloadActions() throws Exception {
        app.tap("Demo", () -> app.view("Star") != null);
        // a selected image shows its selectedValue
        app.tap("DoSelect", () -> true);
        assertTrue(shows("ON"));
        app.tap("DoToggle", () -> true);
        assertTrue(shows("OFF"));
        app.tap("DoToggle", () -> true);
        assertTrue(shows("ON"));
        // DESELECT shows its value again; CLEARSTALLEDCATEGORY forgets a past eligibility check; RELOADCONTENT shows the loading overlay and queues the content job
        EventManager.executeEvent("EligibilityVerified");
        JobScheduler jobs = app.activity.getApplicationContext().getSystemService(JobScheduler.class);
        jobs.cancelAll();
        app.tap("DoReload", () -> !jobs.getAllPendingJobs().isEmpty());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(shows("OFF"));
        boolean[] ran = {false};
        EventManager.addEventTask("EligibilityVerified", () -> ran[0] = true);
        assertFalse(ran[0]);
        assertEquals(View.VISIBLE, app.activity.binding.loadingOverlay.getVisibility());
        assertEquals(ContentRepoServiceKotlin.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    private boolean shows(String barcode) throws Exception {
        Bitmap shown = ((BitmapDrawable) ((ImageView) app.view("Star")).getDrawable()).getBitmap();
        return shown.sameAs(BarcodeGenerator.generate(barcode, BarcodeFormat.CODE_128, 600, 300));
    }

    @Test
    public void aSwipeRunsTheSwipeActionsThenItsDirectionsOwn() throws Exception {
        app.tap("Demo", () -> app.view("SwipeArea") != null);
        View area = ((ViewGroup) app.view("SwipeArea")).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 5, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 6, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 6, 0));
        AppHarness.waitFor(() -> "Swiped left".equals(app.text("Formula")));
        assertEquals("Swiped left", app.text("Formula"));
        assertEquals("Swiped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedListRowSelectsItsRecord() throws Exception {
        // where GETOFFERSBYCATEGORY stores the offers it loads
        AppDataStore.getInstance().putData("OffersData",
                new JsonData("{\"offers\":[{\"title\":\"10 cents off\"},{\"title\":\"Free coffee\"}]}"), "no");
        app.activity.navigateTo(new JsonData("{\"target\":\"Offers\"}"), "");
        AppHarness.waitFor(() -> app.view("OfferRow") != null);
        app.stepsAfterResumeCheck();
        ArrayList<View> rows = new ArrayList<>();
        app.activity.getWindow().getDecorView().findViewsWithText(rows, "Free coffee", View.FIND_VIEWS_WITH_TEXT);
        // SELECTBINDINGINDEX stores the row's index for the list's [selected] paths, then GOTO runs
        rows.get(0).performClick();
        AppHarness.waitFor(() -> "OfferDetails".equals(app.activity.getCurrentPage()));
        assertEquals("OfferDetails", app.activity.getCurrentPage());
        assertEquals("Free coffee", DataTools.resolveValue("|~ OffersData.offers[selected].title ~|", null));
    }

    @Test
    public void aPageAskedForWhilePagesAreBuiltShowsOnceTheyAreBuilt() throws Exception {
        CountDownLatch building = new CountDownLatch(1);
        ContentCache.getInstance().loadLatch = building;
        Executors.newSingleThreadScheduledExecutor().schedule(building::countDown, 3, TimeUnit.SECONDS);
        long asked = System.currentTimeMillis();
        app.activity.navigateTo(new JsonData("{\"target\":\"Offers\"}"), "");
        assertTrue(System.currentTimeMillis() - asked < 1000);
        AppHarness.waitFor(() -> "Offers".equals(app.activity.getCurrentPage()));
        assertEquals("Offers", app.activity.getCurrentPage());
    }

    @Test
    public void signOutEndsTheSessionOnTheLoginPage() throws Exception {
        app.tap("SignOut", () -> "Login".equals(app.activity.getCurrentPage()));
        assertEquals("Login", app.activity.getCurrentPage());
        assertFalse(UiUtils.hasCredentials());
    }

    @Test
    public void aScannedLoyaltyCardFillsTheCardNumber() throws Exception {
        app.tap("Cards", () -> app.view("ScanLoyalty") != null);
        app.tap("ScanLoyalty", () -> true);
        Intent scan = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // the camera is a device: the barcode it reads is handed in here
        Shadows.shadowOf(app.activity).receiveResult(scan, CommonStatusCodes.SUCCESS,
                new Intent().putExtra("Barcode", new Barcode("6035551234")));
        AppHarness.waitFor(() -> !app.text("CardNumberInput").isEmpty());
        assertEquals("6035551234", app.text("CardNumberInput"));
    }

    @Test
    public void aScannedPaymentCardFillsTheCardFields() throws Exception {
        app.tap("Cards", () -> app.view("ScanCard") != null);
        app.tap("ScanCard", () -> true);
        Intent scan = Shadows.shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // the scan activity covers the app, which pauses, before its result comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity);
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        Shadows.shadowOf(app.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(
                CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 7, nextYear, null, null, null)));
        AppHarness.waitFor(() -> !app.text("CardNumberInput").isEmpty());
        assertEquals("4111111111111111", app.text("CardNumberInput"));
        assertEquals("7", app.text("ExpirationMonthInput"));
        assertEquals(String.valueOf(nextYear), app.text("ExpirationYearInput"));
    }

    @Test
    public void theZipLineEnrollButtonShowsTheEnrollPage() throws Exception {
        app.tap("Cards", () -> app.view("ZipLineEnroll") != null);
        app.tap("ZipLineEnroll", () -> app.view("EnrollPage") != null);
        WebView enroll = app.view("EnrollPage");
        // the config's enroll HTML, stored base64 by the ZipLine command, loaded as the page's data
        String html = Shadows.shadowOf(enroll).getLastLoadData().data;
        assertEquals("<html><body><p>Enroll to pay from your bank account</p></body></html>",
                new String(Base64.decode(html, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void typingInAFocusedFieldRunsItsChangeActions() throws Exception {
        app.tap("Demo", () -> app.view("DemoInput") != null);
        View input = app.view("DemoInput");
        input.requestFocus();
        app.type("DemoInput", "hello");
        AppHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Changed", ShadowToast.getTextOfLatestToast());
    }
}

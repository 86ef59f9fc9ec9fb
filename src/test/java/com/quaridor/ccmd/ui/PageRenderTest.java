package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Each page of the shipped content shows a view for every component type it holds. */
public class PageRenderTest extends AppTestCase {

    @Test
    public void everyComponentTypeShows() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        String[][] pages = {
                {"Rewards", "PunchCard", "RewardProgress", "EarnedList", "RewardCodeInput"},
                {"Catalog", "CatalogCarousel"},
                {"Cards", "LoyaltyBarcode", "CardNumberInput"},
                {"Stores", "StoreMap", "StoreSplit", "StoreList"},
                {"Profile", "EmailOptIn"},
                {"Web", "WebPage"},
                {"Demo", "Overlay", "DynRef", "Ref"},
        };
        for (String[] page : pages) {
            app.activity.navigateTo(new JsonData("{\"target\":\"" + page[0] + "\"}"), "");
            AppHarness.waitFor(() -> page[0].equals(app.activity.getCurrentPage()) && app.view(page[1]) != null);
            app.stepsAfterResumeCheck();
            for (int i = 1; i < page.length; i++) {
                assertNotNull(page[0] + "." + page[i], app.view(page[i]));
            }
        }
        // a reference and a dynamic reference both show the static content they name
        assertEquals("Footer", app.text("Ref"));
        assertEquals("Footer", app.text("CommonFooter"));
    }

    @Test
    public void aTappedTabShowsItsPage() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        assertEquals("Rewards", app.text("RewardsTabTitle"));
        // the header wraps each tab title in a container that runs SELECTTAB for its index on a tap
        View tab = ((ViewGroup) app.view("RewardsTabTitle")).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHarness.waitFor(() -> app.view("ToRewards") != null);
        app.tap("ToRewards", () -> "Rewards".equals(app.activity.getCurrentPage()));
        assertEquals("Rewards", app.activity.getCurrentPage());
    }

    @Test
    public void aBindingShowsItsDataAndFollowsAChange() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        app.tap("Demo", () -> app.view("Bound") != null);
        assertEquals("", app.text("Bound"));
        // DoData stores DemoData.count; the DATA_CHANGED broadcast refreshes what is bound to it
        app.tap("DoData", () -> !app.text("Bound").isEmpty());
        assertEquals("6", app.text("Bound"));
    }

    @Test
    public void theStoreMapAndListShowEachStoredLocation() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        // where GETLOCATIONS stores the stores it loads
        AppDataStore.getInstance().putData("LocationsData", new JsonData("{\"locations\":["
                + "{\"name\":\"Main St\",\"latitude\":\"40.1\",\"longitude\":\"-75.2\"},"
                + "{\"name\":\"Oak Ave\",\"latitude\":\"40.3\",\"longitude\":\"-75.0\"}]}"), "no");
        app.tap("Stores", () -> app.view("StoreMap") != null);
        MapView mapView = (MapView) ((ViewGroup) app.view("StoreMap")).getChildAt(0);
        List<GoogleMap> maps = new ArrayList<>();
        mapView.getMapAsync(maps::add);
        AppHarness.waitFor(() -> !maps.isEmpty());
        List<Marker> markers = maps.get(0).getMarkers();
        assertEquals(2, markers.size());
        assertEquals(40.3, markers.get(1).getPosition().latitude, 1e-9);
        // the list beside it shows a row per store through its binding
        assertEquals("Main St", app.text("StoreRow"));
    }
}

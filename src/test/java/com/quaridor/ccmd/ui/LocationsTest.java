package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The Stores page: its map's markers and the location permission flow. */
public class LocationsTest extends AppTestCase {

    private static final String STORES = "{\"locations\":["
            + "{\"name\":\"Main St\",\"latitude\":\"40.1\",\"longitude\":\"-75.2\"},"
            + "{\"name\":\"Oak Ave\",\"latitude\":\"40.3\",\"longitude\":\"-75.0\"}]}";

    private static GoogleMap map(AppHarness app) throws InterruptedException {
        MapView mapView = (MapView) ((ViewGroup) app.view("StoreMap")).getChildAt(0);
        List<GoogleMap> maps = new ArrayList<>();
        mapView.getMapAsync(maps::add);
        AppHarness.waitFor(() -> !maps.isEmpty());
        return maps.get(0);
    }

    @Test
    public void aMarkerTapSelectsItsStore() throws Exception {
        AppHarness app = AppHarness.start(server, true);
        AppDataStore.getInstance().putData("LocationsData", new JsonData(STORES), "no");
        app.tap("Stores", () -> app.view("StoreMap") != null);
        GoogleMap map = map(app);
        // the map's CLICK actions show the store the tap selected
        map.performMarkerClick(map.getMarkers().get(1));
        AppHarness.waitFor(() -> !app.text("SelectedStore").isEmpty());
        assertEquals("Oak Ave", app.text("SelectedStore"));
    }
}

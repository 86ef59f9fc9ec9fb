package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import app.actiondata.AppDataStore;
import app.actiondata.JsonData;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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

    /** The device's answer to the permission request the page made on its creation. */
    private static void answer(AppHarness app, boolean grant) {
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** The device's location services on or off, at a known place, with the permission given or not. */
    private static void device(boolean on, boolean granted) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setLocationEnabled(on);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.2);
        here.setLongitude(-75.1);
        Shadows.shadowOf(manager).simulateLocation(here);
        if (granted) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Test
    public void aGrantedPermissionStoresTheCurrentLocation() throws Exception {
        device(true, false);
        AppHarness app = AppHarness.start(server, true);
        // the first page asked for the permission as it was built
        answer(app, true);
        assertEquals("40.2", AppDataStore.getInstance().getString("CurrentLocation.latitude"));
    }

    /** With the permission given, a page opened after the start fires UpdateLocation. */
    private void openProfile(boolean servicesOn) throws Exception {
        device(servicesOn, true);
        AppHarness app = AppHarness.start(server, true);
        app.activity.navigateTo(new JsonData("{\"target\":\"Profile\"}"), "");
    }

    @Test
    public void withThePermissionEachPageUpdatesTheCurrentLocation() throws Exception {
        // the location module answers the page's UpdateLocation
        openProfile(true);
        AppHarness.waitFor(() -> !AppDataStore.getInstance().getString("CurrentLocation.latitude").isEmpty());
        assertEquals("-75.1", AppDataStore.getInstance().getString("CurrentLocation.longitude"));
    }

    @Test
    public void withLocationServicesOffAPageAsksToTurnThemOn() throws Exception {
        openProfile(false);
        List<AlertDialog> prompts = new ArrayList<>();
        AppHarness.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && "Please turn on your locations".equals(Shadows.shadowOf((AlertDialog) d).getMessage().toString())) {
                    prompts.add((AlertDialog) d);
                }
            }
            return !prompts.isEmpty();
        });
        AlertDialog prompt = prompts.get(0);
        // Cancel gives up on the services: no current location
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", AppDataStore.getInstance().getString("CurrentLocation.latitude"));
    }

    @Test
    public void withThePermissionDeniedTheStoresShowWithoutTheCurrentLocation() throws Exception {
        device(true, false);
        AppHarness app = AppHarness.start(server, true);
        answer(app, false);
        assertEquals("denied", AppDataStore.getInstance().getSystemData().getString("locationPermission"));
        ShadowActivity.PermissionsRequest first = Shadows.shadowOf(app.activity).getLastRequestedPermission();
        AppDataStore.getInstance().putData("LocationsData", new JsonData(STORES), "no");
        app.tap("Stores", () -> app.view("StoreMap") != null);
        GoogleMap map = map(app);
        // the Stores page asks again; its map places the stores, without the my-location button
        assertNotSame(first, Shadows.shadowOf(app.activity).getLastRequestedPermission());
        assertEquals(2, map.getMarkers().size());
        assertNull(app.view("StoreMap").findViewWithTag("GoogleMapMyLocationButton"));
        assertEquals("", AppDataStore.getInstance().getString("CurrentLocation.latitude"));
    }
}

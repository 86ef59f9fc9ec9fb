/*
 * Shows a Google map whose markers come from bound data records, and lets the user pick a marker
 * or search the visible region. createView builds the container and MapView, sets up the map
 * listeners once the map is ready, and adds the overlay views. Later refreshes go through
 * refreshText, requestMap, addMarkers and rebuildMarkers. rebuildMarkers reads the record count
 * and coordinates through the bindings into parallel position and record lists, and addMarkers
 * turns those lists into map markers with default or selected icons. The shared state string,
 * needsFit, dataPending and pendingTasks decide whether a refresh fits the camera and whether a
 * camera move schedules a data fetch for the new region.
 */
package com.quaridor.ccmd.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import com.outsitenetworks.citgo.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import app.action.ActionDispatcher;
import app.action.UiUtils;
import app.actiondata.AppDataStore;
import app.actiondata.JsonData;
import app.actiondata.VariableRegistry;
import app.ui2.ImageCdn;
import location.LocationPermissions;
import app.crypto.CipherUtils;
import util.ImageLoader;
import app.crypto.Logger;

/**
 * Map component whose value is the number of bound records. The per-record coordinates and the
 * selected record are read from data stores at each rebuild.
 */
public class MapElement extends UiComponent {
    private MapView mapView;
    private String imageSource;
    /**
     * Single MAP action object, used when "mapActions" is an object rather than an array.
     */
    private JsonData mapActions;
    private Bitmap pinBitmap;
    private UiComponent pinElement;
    private String pinImage = "";
    private String pinUrl;
    private View pinView;
    /**
     * Delayed region-fetch runnables posted to mainHandler. The camera-move-start listener cancels
     * and clears all of them, so only the fetch after the last pause in movement runs.
     */
    private List pendingTasks;
    private UiComponent redoSearchElement;
    private View redoSearchView;
    private Bitmap selectedPinBitmap;
    private UiComponent selectedPinElement;
    private String selectedPinImage = "";
    /**
     * Data path prefix for the records. Record i is read under selectedPinKey + "[" + i + "]", for
     * example "stores[2]".
     */
    private String selectedPinKey;
    private String selectedPinUrl = "";
    private View selectedPinView;
    // name of selectedPinElement before any "_Selected_" suffix is added
    private String selectedPinBaseName;
    protected Boolean showCurrentLocation;
    protected int zoomLevel;
    private JsonData elementAttributes;
    private Handler mainHandler;
    private float defaultZoom = 14.0f;
    /**
     * Limit in metres compared against getRegionRadius. Defaults to 128000 and decides between
     * fetching, redo-search and clearing markers.
     */
    private int maxZoomOutDistance;
    protected String latitudeBinding;
    protected String longitudeBinding;
    /**
     * Parsed from the component value in updateValue, and set to 0 when the value is empty.
     */
    private int markerCount;
    private String selectedLatitude;
    private String selectedLongitude;
    /**
     * Marker coordinates, kept index-aligned with markerRecords.
     */
    private List markerPositions = new ArrayList();
    // record index of each position; -1 for the selected coordinate
    private List markerRecords = new ArrayList();
    private int selectedIndex = -1;
    /**
     * Pin components indexed by record number rather than by position, because one is created for
     * every record, including records without coordinates.
     */
    private List markerElements = new ArrayList();
    private List markerViews = new ArrayList();
    /**
     * Set after a region fetch is issued, so the data change it causes does not refit the camera
     * away from where the user moved it.
     */
    private boolean dataPending = false;
    /**
     * One-shot request for fitCamera, which clears it after any fit attempt.
     */
    private boolean needsFit = false;
    public List actionList;
    private UiComponent outOfRangeElement;
    private View outOfRangeView;
    /**
     * Milliseconds to wait after the camera settles before fetching region data.
     */
    private int autoSearchDelay = 2000;
    /**
     * Lifecycle marker compared in several places. The values set here are "Initialized",
     * "Loaded", "MapMoved", "MapClicked", "MarkerSelected" and "DataChanged".
     */
    private String state = "";
    private String latitudeSource;
    private String longitudeSource;
    // Set when the camera is moved to the current location, so that the next camera move counts as a user move.
    private static boolean userMoving = false;

    public MapElement(JsonData attr, UiComponent parent) {
        super(attr, parent);
        readMapAttributes(attr);
    }

    /**
     * Publishes a marker choice in three places: a static "mapSelectedIndex" keyed by root name
     * and instanceTag, a selection entry such as "stores[selected]:3" in VariableRegistry, and the
     * CLICK action run for this component.
     */
    private void onMarkerSelected(final String position) {
        UiComponent mapRoot = getRoot();
        String rootName = null;
        Integer staticTag = null;
        if (Integer.parseInt("0") == 0) {
            rootName = mapRoot.getName();
            staticTag = instanceTag;
        }
        UiComponent.putStaticValue(rootName, staticTag, "mapSelectedIndex", "" + position);
        VariableRegistry reg = VariableRegistry.getInstance();
        String mySelection = getDisplayName() + "[selected]:" + position;
        reg.storeSelection(mySelection);
        ActionDispatcher.runAction(this, "CLICK", getActivity(), viewWrapper.getView());
    }

    /**
     * Icon priority is a rendered selectedPinElement view, then the preloaded selected bitmap, and
     * otherwise an asynchronous load from selectedPinUrl.
     */
    private void applySelectedIcon(Marker marker, int index) {
        if (this.selectedPinElement != null && this.selectedPinView != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(UiUtils.viewToBitmap(this.selectedPinElement, this.selectedPinView)));
            return;
        }
        if (this.selectedPinBitmap != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(this.selectedPinBitmap));
        } else {
            ImageLoader.getInstance().loadMarkerIcon(this.selectedPinUrl, marker);
        }
    }

    /**
     * index is a record number. addMarkers sends record -1 to applySelectedIcon, so only record
     * numbers 0 and up arrive here and can index markerElements and markerViews.
     */
    private void applyDefaultIcon(Marker marker, int index) {
        if (this.markerElements != null && this.markerElements.size() > 0
                && this.markerViews != null && this.markerViews.size() > 0) {
            UiComponent markerElement = (UiComponent) this.markerElements.get(index);
            View markerView = (View) this.markerViews.get(index);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(UiUtils.viewToBitmap(markerElement, markerView)));
            return;
        }
        if (this.pinBitmap != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(this.pinBitmap));
        } else {
            ImageLoader.getInstance().loadMarkerIcon(this.pinUrl, marker);
        }
    }

    /**
     * Rebuilds the position lists from data, then clears the map before adding markers, so
     * repeated refreshes do not stack duplicate markers.
     */
    private void addMarkers(final GoogleMap map) {
        rebuildMarkers();
        map.clear();
        if (markerPositions.size() > 0) {
            // Replaces the load callback set in createView, so the camera fits the markers instead
            // of jumping to the current location.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    fitCamera(map);
                    state = "Loaded";
                }
            });
            if (markerPositions.size() >= 1) {
                for (int i = 0; i < markerPositions.size(); i++) {
                    Marker marker = map.addMarker(new MarkerOptions().position((LatLng) markerPositions.get(i)));
                    int record = (Integer) markerRecords.get(i);
                    if (Integer.parseInt("0") == 0) {
                        // The record index is stored as a string tag; onMarkerTap reads it back and
                        // passes it on as the selection index.
                        marker.setTag("" + (record == -1 ? Math.max(selectedIndex, 0) : record));
                    }
                    // The selected icon goes to the extra selected coordinate and to the record
                    // whose number equals selectedIndex.
                    if (record == -1 || (selectedIndex != -1 && record == selectedIndex)) {
                        applySelectedIcon(marker, record);
                    } else {
                        applyDefaultIcon(marker, record);
                    }
                }
            }
        }
    }

    /**
     * Shows the redo-search overlay by expanding its component. It is only called while the
     * visible radius is inside maxZoomOutDistance.
     */
    private void cancelRedoSearch() {
        if (redoSearchElement != null && redoSearchElement.getViewWrapper() != null) {
            redoSearchElement.expand();
        }
    }

    /**
     * Issues a FetchDataForMapRegion command aimed at this component by name. For example, target
     * "storeMap" gives {"cmd":"FetchDataForMapRegion","target":"storeMap"}.
     */
    private void fetchMapRegionData() {
        AppDataStore.getInstance().setStorageType(getResolvedValue(), "no");
        CcmdActionHandler handler = new CcmdActionHandler(this, new JsonData(new StringBuilder().append("{\"cmd\":\"FetchDataForMapRegion\",\"target\":\"").append(getName()).append("\"}").toString()), getActivity(), getViewWrapper().getView());
        if (Integer.parseInt("0") == 0) {
            handler.executeAction(null);
        }
        // Marks that the coming data change comes from this fetch. onPageUnavailable then keeps
        // the current camera instead of refitting.
        this.dataPending = true;
    }

    /**
     * Returns null when there are no positions, because LatLngBounds.Builder.build throws on an
     * empty builder and the exception is swallowed.
     */
    private LatLngBounds buildBounds() {
        LatLngBounds bounds = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        try {
            for (LatLng latLng : (List<LatLng>) this.markerPositions) {
                builder.include(latLng);
            }
            bounds = builder.build();
        } catch (Exception e) {
        }
        return bounds;
    }

    /**
     * Fits only once per needsFit request. One position centres at defaultZoom (14). Two or more
     * fit their bounds inside the map_padding margin. With zero positions the camera stays put,
     * but the request is still consumed.
     */
    private void fitCamera(GoogleMap map) {
        GoogleMap googleMap = map;
        if (this.needsFit) {
            if (this.markerPositions.size() == 1) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(((LatLng) this.markerPositions.get(this.markerPositions.size() - 1)).latitude, ((LatLng) this.markerPositions.get(this.markerPositions.size() - 1)).longitude), this.defaultZoom));
            }
            if (this.markerPositions.size() > 1) {
                LatLngBounds bounds = buildBounds();
                int padding = (int) (Integer.parseInt("0") != 0 ? 1.0f : getActivity().getResources().getDimension(R.dimen.map_padding));
                if (bounds != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }
            }
            this.needsFit = false;
        }
    }

    /**
     * Preloads both pin bitmaps with Picasso. Load failures are ignored, so applyDefaultIcon and
     * applySelectedIcon fall back to loading by URL onto each marker.
     */
    private void loadPinBitmaps(CcmdActivity activity) {
        if (this.pinBitmap == null) {
            Picasso.get().load(this.pinUrl).into(new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    MapElement.this.pinBitmap = bitmap;
                }
            });
        }
        // The selected bitmap is only requested when a selected pin URL is configured.
        if (this.selectedPinBitmap == null && !TextUtils.isEmpty(this.selectedPinUrl)) {
            Picasso.get().load(this.selectedPinUrl).into(new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    MapElement.this.selectedPinBitmap = bitmap;
                }
            });
        }
    }

    /**
     * Centres on the cached "CurrentLocation" record at defaultZoom. It does nothing when that
     * record is missing or empty.
     */
    private void moveToCurrentLocation(GoogleMap map, boolean updateCamera) {
        LocationPermissions.prepare();
        JsonData cachedLocation = AppDataStore.getInstance().getData("CurrentLocation");
        if (cachedLocation != null && !cachedLocation.isEmpty()) {
            // With updateCamera true (the my-location button), the camera move started here counts
            // as a user move, so it cancels pending fetches and later triggers a region search.
            userMoving = updateCamera;
            LatLng latLng = null;
            if (Integer.parseInt("0") == 0) {
                latLng = new LatLng(Double.parseDouble(cachedLocation.getString("latitude")), Double.parseDouble(cachedLocation.getString("longitude")));
            }
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, this.defaultZoom));
        }
    }

    /**
     * Prefers the cached MapView. After detachView has cleared it, the MapView is looked up by id
     * inside the wrapper view.
     */
    private MapView findMapView() {
        if (this.mapView != null) {
            return this.mapView;
        }
        View parentView = (PercentFrameLayout) this.viewWrapper.getView();
        if (parentView != null) {
            return (MapView) parentView.findViewById(R.id.mapView);
        }
        return null;
    }

    /**
     * Reads the selection count stored under "<displayName>[selected]" and returns -1 when none is
     * stored. A non-numeric entry throws NumberFormatException.
     */
    private int getSelectedIndex() {
        VariableRegistry reg = VariableRegistry.getInstance();
        StringBuilder key = new StringBuilder();
        if (Integer.parseInt("0") == 0) {
            key.append(getDisplayName());
        }
        key.append("[selected]");
        String sel_cnt = reg.getSelectionCount(key.toString());
        if (!TextUtils.isEmpty(sel_cnt)) {
            return Integer.parseInt(sel_cnt);
        }
        return -1;
    }

    // The larger of the visible region's width and height, each measured between edge middles.
    private float getRegionRadius(VisibleRegion visibleRegion) {
        LatLng farRight = visibleRegion.farRight;
        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearRight = visibleRegion.nearRight;
        LatLng nearLeft = visibleRegion.nearLeft;
        float[] results = new float[2];
        // First distance: from the middle of the right edge to the middle of the left edge, in
        // metres, which is the visible width.
        Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2.0d,
                (farRight.longitude + nearRight.longitude) / 2.0d,
                (farLeft.latitude + nearLeft.latitude) / 2.0d,
                (farLeft.longitude + nearLeft.longitude) / 2.0d, results);
        float[] results2 = new float[2];
        // Second distance: from the middle of the top edge to the middle of the bottom edge, which
        // is the visible height. For a 2 km by 3 km view the method returns about 3000.
        Location.distanceBetween((farRight.latitude + farLeft.latitude) / 2.0d,
                (farRight.longitude + farLeft.longitude) / 2.0d,
                (nearRight.latitude + nearLeft.latitude) / 2.0d,
                (nearRight.longitude + nearLeft.longitude) / 2.0d, results2);
        float dist = results[0];
        float dist2 = results2[0];
        return dist > dist2 ? results[0] : dist2;
    }

    /**
     * Clears the stored selection, then runs the MAP action.
     */
    private void onMapClick() {
        this.state = "MapClicked";
        String displayName = getDisplayName();
        VariableRegistry reg = VariableRegistry.getInstance();
        reg.removeSelection(displayName + "[selected]");
        // Actions are reloaded lazily from the component data when none have been read yet.
        if (this.actionList == null || this.actionList.size() == 0 || this.mapActions == null) {
            readActions(getData());
        }
        List mapActionList = Integer.parseInt("0") != 0 ? null : getActions("MAP");
        JsonData mapAttr = getAction("MAP");
        // Returns early only when the action list exists but is empty and there is also no single
        // MAP action object.
        if (mapActionList != null && mapActionList.size() <= 0 && mapAttr == null) {
            return;
        }
        ActionDispatcher.runAction(this, "MAP", getActivity(), viewWrapper.getView());
    }

    /**
     * The tag holds the record index string written by addMarkers. Markers without a tag select
     * nothing.
     */
    private void onMarkerTap(Marker marker) {
        if (this.actionList == null || this.actionList.size() == 0 || this.mapActions == null) {
            readActions(getData());
        }
        String index = (String) marker.getTag();
        if (!TextUtils.isEmpty(index)) {
            onMarkerSelected(index);
        }
    }

    private void hideRedoSearchElement() {
        if (this.redoSearchElement != null && this.redoSearchElement.getViewWrapper() != null) {
            this.redoSearchElement.setHidden();
        }
    }

    /**
     * Reads configuration once, from the constructor. Defaults are zoom level 10 and a 128000 m
     * maximum zoom-out distance.
     */
    private void readMapAttributes(JsonData el) {
        this.zoomLevel = el.getInt("defaultZoomLevel", 10);
        this.showCurrentLocation = el.getBoolean("showCurrentLocation");
        this.latitudeBinding = el.getString("latitudeBinding");
        this.longitudeBinding = el.getString("longitudeBinding");
        this.imageSource = el.getString("imageSource");
        if (el.has("mapRedoSearchElement")) {
            this.redoSearchElement = UiComponent.create(el.getObject("mapRedoSearchElement"), this);
        }
        this.maxZoomOutDistance = el.getInt("maxZoomOutDistance", 128000);
        this.pinImage = el.getString("pinImage");
        this.selectedPinImage = el.getString("selectedPinImage");
        // An imageSource of "URL" means pin images are already full URLs. Any other source is
        // combined with the image name by ImageCdn. imageSource must be present, since it is
        // dereferenced here.
        if (this.imageSource.equalsIgnoreCase("URL")) {
            this.pinUrl = this.pinImage;
            this.selectedPinUrl = this.selectedPinImage;
        } else {
            this.pinUrl = ImageCdn.buildImageUrl(this.imageSource, this.pinImage);
            this.selectedPinUrl = ImageCdn.buildImageUrl(this.imageSource, this.selectedPinImage);
        }
        if (el.has("pinElement")) {
            this.pinElement = UiComponent.create(new JsonData(el.getString("pinElement")), this);
        }
        if (el.has("selectedPinElement")) {
            String selElementJClass = el.getString("selectedPinElement");
            if (Integer.parseInt("0") == 0) {
                // Every occurrence of the display name in the selected-pin JSON becomes
                // "<displayName>[selected]", so "stores.name" reads "stores[selected].name", the
                // selected record.
                selElementJClass = selElementJClass.replace(getDisplayName(), getDisplayName() + "[selected]");
            }
            this.selectedPinElement = UiComponent.create(new JsonData(selElementJClass), this);
        }
        if (el.has("autoSearchDelay")) {
            String delay = el.getString("autoSearchDelay");
            if (!TextUtils.isEmpty(delay)) {
                // Replaces the 2000 ms default only when a non-empty delay is given.
                this.autoSearchDelay = CipherUtils.parseDuration(delay);
            }
        }
        if (el.has("mapOutOfRangeInfoElement")) {
            this.outOfRangeElement = UiComponent.create(new JsonData(el.getString("mapOutOfRangeInfoElement")), this);
        }
    }

    /**
     * Logs which renderer the Maps SDK reports after initialisation. Other values are ignored.
     */
    private static void logRenderer(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Logger.info("MapElement_", "The latest version of the renderer is used.");
                return;
            case LEGACY:
                Logger.info("MapElement_", "The legacy version of the renderer is used.");
                return;
            default:
                return;
        }
    }

    /**
     * Markers are added asynchronously, once the map is ready.
     */
    private void requestMap(MapView mapView2) {
        if (mapView2 != null) {
            mapView2.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    addMarkers(googleMap);
                }
            });
        }
    }

    /**
     * Re-enables the my-location layer and button when it is configured on and the permission
     * status parses to a positive number.
     */
    private void enableMyLocationButton() {
        MapView currentMapView = findMapView();
        if (currentMapView != null) {
            currentMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    boolean enabled = true;
                    if (showCurrentLocation.booleanValue() && Integer.parseInt(LocationPermissions.getStatus(getActivity())) > 0) {
                        googleMap.setMyLocationEnabled(showCurrentLocation.booleanValue());
                        UiSettings uiSettings = null;
                        if (Integer.parseInt("0") == 0) {
                            uiSettings = googleMap.getUiSettings();
                        } else {
                            enabled = false;
                        }
                        uiSettings.setMyLocationButtonEnabled(enabled);
                        styleLocationButton();
                    }
                }
            });
        }
    }

    /**
     * Builds a fresh component from the given attributes and renders its view with the stored
     * element attributes.
     */
    private View buildElementView(JsonData destAttrs) {
        return UiComponent.create(destAttrs, this).createView(getActivity(), this.elementAttributes);
    }

    private void rebuildMarkers() {
        // Refreshes markerCount, the selected coordinate and selectedPinKey from the data before
        // the lists are rebuilt.
        updateValue();
        this.markerPositions.clear();
        this.markerRecords.clear();
        this.markerElements.clear();
        this.markerViews.clear();
        this.selectedPinView = null;
        this.selectedIndex = -1;
        // The selected coordinate, when present, becomes the first position, ahead of the
        // per-record positions; markerRecords keeps each position's record.
        if ((TextUtils.isEmpty(this.selectedPinKey) || this.selectedPinKey.endsWith("[selected]")) && !TextUtils.isEmpty(this.selectedLatitude) && !TextUtils.isEmpty(this.selectedLongitude)) {
            this.markerPositions.add(new LatLng(Double.parseDouble(this.selectedLatitude), Double.parseDouble(this.selectedLongitude)));
            this.markerRecords.add(-1);
        }
        if (!TextUtils.isEmpty(this.selectedPinKey) && this.markerCount > 0) {
            String displayName = getDisplayName();
            // The counter name is the last dotted segment of the display name, for example
            // "app.stores" gives "stores". Setting it to i makes the pin element bindings resolve
            // to record i.
            String counterName = displayName.substring(getDisplayName().lastIndexOf(".") + 1);
            for (int i = 0; i < this.markerCount; i++) {
                VariableRegistry.getInstance().putCounter(counterName, i);
                String tempKey = this.selectedPinKey + "[" + i + "]";
                String latitude = UiUtils.resolvePaths(tempKey, this.latitudeBinding);
                String latValue = AppDataStore.getInstance().getString(latitude);
                String longValue = UiUtils.resolvePaths(tempKey, this.longitudeBinding);
                longValue = AppDataStore.getInstance().getString(longValue);
                // A record missing either coordinate gets no position, but still gets a pin
                // element below. With markerCount 3 and record 1 missing latitude, positions hold
                // records 0 and 2 while markerElements holds 3 entries.
                if (!TextUtils.isEmpty(latValue) && !TextUtils.isEmpty(longValue)) {
                    this.markerPositions.add(new LatLng(Double.parseDouble(latValue), Double.parseDouble(longValue)));
                    this.markerRecords.add(i);
                }
                if (this.pinElement != null) {
                    JsonData attr = new JsonData(this.pinElement.getOriginalData().toString());
                    UiComponent marker = UiComponent.create(attr, this);
                    marker.setName(marker.getName() + "_" + i);
                    this.markerElements.add(marker);
                    View pin = marker.createView(getActivity(), this.elementAttributes);
                    this.markerViews.add(pin);
                    marker.setAnalyticsTag(tempKey);
                }
            }
        }
        // Selection is only tracked when a selected image or selected element is configured.
        // Otherwise selectedIndex stays -1 and every record gets the default icon.
        if (!TextUtils.isEmpty(this.selectedPinImage) || this.selectedPinElement != null) {
            this.selectedIndex = getSelectedIndex();
            // Auto-selects record 0 and fires CLICK when nothing is selected yet. This is skipped
            // when the rebuild follows a marker choice or a map click, so a deliberate deselection
            // is not undone.
            if (this.autoSelect && this.state != "MarkerSelected" && this.state != "MapClicked" && this.selectedIndex == -1 && this.markerCount > 0) {
                this.selectedIndex = 0;
                onMarkerSelected("0");
            }
            if (this.selectedPinElement != null) {
                // The base name is captured once, so repeated rebuilds give "pin_Selected_2"
                // rather than stacking suffixes.
                if (this.selectedPinBaseName == null) {
                    this.selectedPinBaseName = this.selectedPinElement.getName();
                }
                this.selectedPinElement.setName(this.selectedPinBaseName + "_Selected_" + this.selectedIndex);
                this.selectedPinView = this.selectedPinElement.createView(getActivity(), this.elementAttributes);
                String index = this.selectedPinKey + "[" + this.selectedIndex + "]";
                this.selectedPinElement.setAnalyticsTag(index);
            }
        }
    }

    /**
     * Replaces the built-in my-location button image only if the app has a "btn_recenter"
     * drawable, since getIdentifier returns 0 when it is missing.
     */
    private void styleLocationButton() {
        if (this.showCurrentLocation.booleanValue() && LocationPermissions.isEnabled(getActivity())) {
            if (getActivity().getResources().getIdentifier("btn_recenter", Integer.parseInt("0") != 0 ? null : "drawable", getActivity().getPackageName()) != 0) {
                ImageView myLocationButton = null;
                try {
                    // The button is looked up by its tag first, then by id. A view that is not an
                    // ImageView leaves the button unchanged, because the cast exception is
                    // ignored.
                    myLocationButton = (ImageView) this.mapView.findViewWithTag("GoogleMapMyLocationButton");
                } catch (ClassCastException e) {
                }
                if (myLocationButton == null) {
                    try {
                        myLocationButton = (ImageView) this.mapView.findViewById(2);
                    } catch (ClassCastException e2) {
                    }
                }
                if (myLocationButton != null) {
                    myLocationButton.setImageResource(R.drawable.btn_recenter);
                }
            }
        }
    }

    /**
     * Also matches when the first dotted segment of the binding occurs in the pin or selected-pin
     * element JSON. For example "stores.items" checks for "stores". This lets data changes for pin
     * contents refresh the map.
     */
    @Override
    public boolean matchesBinding(String binding) {
        boolean matches = super.matchesBinding(binding);
        JsonData myEl = null;
        String[] captured = null;
        if (Integer.parseInt("0") == 0) {
            captured = binding.split("\\.");
            myEl = getData();
        }
        if (!TextUtils.isEmpty(myEl.getString("pinElement"))) {
            String pinName = null;
            JsonData myEl2 = getData();
            if (Integer.parseInt("0") == 0) {
                pinName = myEl2.getString("pinElement");
            }
            if (pinName.contains(captured[0])) {
                return true;
            }
        }
        if (!TextUtils.isEmpty(getData().getString("selectedPinElement"))) {
            String selPinName = null;
            JsonData myEl3 = getData();
            if (Integer.parseInt("0") == 0) {
                selPinName = myEl3.getString("selectedPinElement");
            }
            if (selPinName.contains(captured[0])) {
                return true;
            }
        }
        return matches;
    }

    /**
     * "MAP" is matched case-insensitively. Other keys go to the parent component.
     */
    @Override
    public JsonData getAction(String key) {
        switch (key.toUpperCase()) {
            case "MAP":
                return this.mapActions;
            default:
                return super.getAction(key);
        }
    }

    /**
     * Only applies to names found in "<displayName>[selected]". It reports a change when the
     * stored selection differs from selectedIndex. A cleared selection only counts after a map
     * click. On a change it saves the new index as the static "mapSelectedIndex".
     */
    @Override
    public boolean isActive(String name) {
        StringBuilder key = new StringBuilder();
        key.append(getDisplayName());
        key.append("[selected]");
        if (!key.toString().contains(name)) {
            return false;
        }
        int newIndex = getSelectedIndex();
        if ((newIndex < 0 && this.state != "MapClicked") || this.selectedIndex == getSelectedIndex()) {
            return false;
        }
        UiComponent mapRoot = getRoot();
        UiComponent.putStaticValue(mapRoot.getName(), this.instanceTag, "mapSelectedIndex", "" + newIndex);
        return true;
    }

    /**
     * actionList is expected to be non-null here, as readActions always assigns it.
     */
    @Override
    public boolean hasActions() {
        if (this.actionList.size() > 0 || this.mapActions != null) {
            return true;
        }
        return super.hasActions();
    }

    /**
     * The steps must run in this order: wrapper, MapView, map listeners, overlays, restored
     * selection, then data push. The listeners read the fields set before them.
     */
    @Override
    public View createView(CcmdActivity activity, final JsonData elementAttributes2) {
        this.state = "Initialized";
        MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
            @Override
            public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
                logRenderer(renderer);
            }
        });
        final PercentFrameLayout myMap = new PercentFrameLayout(activity);
        this.elementAttributes = elementAttributes2;
        this.viewWrapper = new ViewWrapper(myMap, this);
        onStartDraw(myMap);
        this.mainHandler = getActivity().getUiHandler();
        this.pendingTasks = new ArrayList();
        loadPinBitmaps(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View mapLayout = inflater.inflate(R.layout.view_map, null);
        this.mapView = (MapView) mapLayout.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded. It is created and resumed at once here, and
        // detachView pauses and destroys it.
        this.mapView.onCreate(null);
        this.mapView.onResume();
        this.needsFit = true;
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings = map.getUiSettings();
                uiSettings.setMapToolbarEnabled(false);
                uiSettings = map.getUiSettings();
                uiSettings.setCompassEnabled(true);
                uiSettings = map.getUiSettings();
                uiSettings.setRotateGesturesEnabled(false);
                // Returning true stops the default recentering, and moveToCurrentLocation moves
                // the camera instead.
                map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        MapElement.this.moveToCurrentLocation(map, true);
                        return true;
                    }
                });
                // Initial load only centres on the current location without counting as a user
                // move. addMarkers later replaces this callback with fitCamera.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        MapElement.this.moveToCurrentLocation(map, false);
                    }
                });
                // The permission status is a string parsed as a number. A positive value is
                // required before enabling the my-location layer.
                if (showCurrentLocation.booleanValue() && Integer.parseInt(LocationPermissions.getStatus(getActivity())) > 0) {
                    map.setMyLocationEnabled(showCurrentLocation.booleanValue());
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                }
                map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int i) {
                        // Reasons 1 (gesture) and 2 (API animation from built-in controls), or a
                        // flagged my-location move, count as user moves. Each cancels every
                        // pending fetch. Panning twice within autoSearchDelay therefore runs only
                        // the fetch after the second pan.
                        if ((i == 1 || i == 2 || MapElement.userMoving) && MapElement.this.mainHandler != null) {
                            MapElement.userMoving = false;
                            MapElement.this.state = "MapMoved";
                            for (Object task : MapElement.this.pendingTasks) {
                                MapElement.this.mainHandler.removeCallbacks((Runnable) task);
                            }
                            MapElement.this.pendingTasks.clear();
                        }
                    }
                });
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Only camera stops after a user move are handled, so fits and
                        // programmatic moves never trigger a search.
                        if (MapElement.this.state != "MapMoved") {
                            return;
                        }
                        VisibleRegion region = map.getProjection().getVisibleRegion();
                        // Stores the visible bounds on the container view under
                        // R.id.maplatlongBounds for other code that reads the map region.
                        myMap.setTag(R.id.maplatlongBounds, region.latLngBounds);
                        float radius = MapElement.this.getRegionRadius(region);
                        if (MapElement.this.outOfRangeElement != null && MapElement.this.outOfRangeView != null) {
                            // The out-of-range view is made visible (0) beyond the limit and
                            // invisible (4) otherwise. With the default limit, a 150000 m radius
                            // shows it.
                            if (radius > MapElement.this.maxZoomOutDistance) {
                                MapElement.this.outOfRangeView.setVisibility(0);
                            } else {
                                MapElement.this.outOfRangeView.setVisibility(4);
                            }
                        }
                        // With a redo-search element configured, camera stops never fetch
                        // automatically. The overlay is shown inside the limit and hidden
                        // otherwise.
                        if (MapElement.this.redoSearchElement != null) {
                            if (MapElement.this.redoSearchView != null) {
                                if (radius < MapElement.this.maxZoomOutDistance) {
                                    MapElement.this.cancelRedoSearch();
                                } else {
                                    MapElement.this.hideRedoSearchElement();
                                }
                            }
                            return;
                        }
                        if (MapElement.this.mainHandler == null) {
                            return;
                        }
                        // Inside the limit a fetch is scheduled after autoSearchDelay. Beyond it
                        // the markers are removed from the map and the lists are reset with
                        // needsFit set.
                        if (radius < MapElement.this.maxZoomOutDistance) {
                            Runnable newRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    MapElement.this.fetchMapRegionData();
                                }
                            };
                            MapElement.this.pendingTasks.add(newRunnable);
                            MapElement.this.mainHandler.postDelayed(newRunnable, MapElement.this.autoSearchDelay);
                        } else {
                            map.clear();
                            MapElement.this.resetMarkers();
                        }
                    }
                });
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        MapElement.this.onMarkerTap(marker);
                        // Returning true consumes the click, so the map's default info window and
                        // camera move do not happen.
                        return true;
                    }
                });
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        MapElement.this.onMapClick();
                    }
                });
                // Markers are only drawn on first readiness when there are records. Otherwise a
                // later refreshText draws them.
                if (markerCount > 0) {
                    addMarkers(map);
                }
            }
        });
        myMap.addView(mapLayout);
        if (this.redoSearchElement != null) {
            this.redoSearchView = this.redoSearchElement.createView(activity, elementAttributes2);
            // Redo search starts gone (8), so it takes no space until expanded.
            this.redoSearchView.setVisibility(8);
            myMap.addView(this.redoSearchView);
        }
        if (this.outOfRangeElement != null) {
            this.outOfRangeView = this.outOfRangeElement.createView(activity, elementAttributes2);
            // Out-of-range info starts invisible (4), so it keeps its layout space.
            this.outOfRangeView.setVisibility(4);
            myMap.addView(this.outOfRangeView);
        }
        styleLocationButton();
        // Restores the selection saved in "mapSelectedIndex". Only values above 0 are restored.
        if (elementAttributes2.has("withPreviousState") && elementAttributes2.getString("withPreviousState").equalsIgnoreCase("true")) {
            UiComponent mapRoot = getRoot();
            String rootName = null;
            Integer staticTag = null;
            if (Integer.parseInt("0") == 0) {
                rootName = mapRoot.getName();
                staticTag = this.instanceTag;
            }
            Integer prevSelectedIndex = UiComponent.getStaticInteger(rootName, staticTag, "mapSelectedIndex");
            if (prevSelectedIndex != null && prevSelectedIndex.intValue() > 0) {
                this.selectedIndex = prevSelectedIndex.intValue();
            }
        }
        pushData(elementAttributes2);
        if (this.pinElement != null) {
            // Builds the pin view from a copy of the pin element's original data, so the shared
            // template is not modified.
            this.pinView = buildElementView(new JsonData(this.pinElement.getOriginalData().toString()));
        }
        return this.viewWrapper.getView();
    }

    /**
     * Resolves the record key and coordinate paths. With inherited binding they are resolved
     * against the analytics tag; otherwise the display name and raw bindings are used directly.
     */
    @Override
    public void updateValue() {
        super.updateValue();
        if (isBindingInherited()) {
            this.selectedPinKey = UiUtils.resolvePaths(getAnalyticsTag(), Integer.parseInt("0") != 0 ? null : getDisplayName());
            this.latitudeSource = UiUtils.resolvePaths(Integer.parseInt("0") != 0 ? null : getAnalyticsTag(), this.latitudeBinding);
            this.longitudeSource = UiUtils.resolvePaths(Integer.parseInt("0") != 0 ? null : getAnalyticsTag(), this.longitudeBinding);
        } else {
            if (Integer.parseInt("0") == 0) {
                this.selectedPinKey = getDisplayName();
            }
            this.latitudeSource = this.latitudeBinding;
            this.longitudeSource = this.longitudeBinding;
        }
        if (!TextUtils.isEmpty(this.latitudeSource)) {
            this.selectedLatitude = AppDataStore.getInstance().getString(this.latitudeSource);
        }
        if (!TextUtils.isEmpty(this.longitudeSource)) {
            this.selectedLongitude = AppDataStore.getInstance().getString(this.longitudeSource);
        }
        // The value is the number of records. A non-numeric value is logged and the previous
        // markerCount is kept.
        if (!TextUtils.isEmpty(this.value)) {
            try {
                this.markerCount = Integer.parseInt(this.value);
            } catch (NumberFormatException nfe) {
                StringBuilder error = null;
                if (Integer.parseInt("0") != 0) {
                    error = null;
                } else {
                    error = new StringBuilder();
                }
                if (Integer.parseInt("0") == 0) {
                    error.append("NumberFormatException : ");
                }
                Logger.error("MapElement_", error.append(nfe.getMessage()).toString());
            }
        } else {
            this.markerCount = 0;
        }
    }

    /**
     * A selection change turns into a marker redraw with the new selected icon through
     * refreshText.
     */
    @Override
    public void onPageAvailable(String menu) {
        if (getViewWrapper() != null) {
            if (isActive(menu)) {
                this.state = "MarkerSelected";
                refreshText();
            }
        }
    }

    /**
     * Runs the data-change handling on the UI thread, since it touches views and the map.
     */
    @Override
    public void onPageUnavailable(String menu) {
        if (getViewWrapper() != null) {
            enableMyLocationButton();
            if (matchesBinding(menu) && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        elementAttributes.putBoolean("isFirstTimePageLoad", true);
                        MapElement.this.state = "DataChanged";
                        MapElement.this.hideRedoSearchElement();
                        // When markers existed, a change caused by this map's own fetch keeps the
                        // camera (clearing dataPending), and any other change requests a refit.
                        // With no markers, needsFit is left as it is.
                        if (!MapElement.this.markerElements.isEmpty()) {
                            if (MapElement.this.dataPending) {
                                MapElement.this.needsFit = false;
                                MapElement.this.dataPending = false;
                            } else {
                                MapElement.this.needsFit = true;
                            }
                        }
                        // Re-fires the saved selection (above 0 only) so its CLICK action runs
                        // again after the data change.
                        if (elementAttributes.has("withPreviousState") && MapElement.this.elementAttributes.getString("withPreviousState").equalsIgnoreCase("true")) {
                            UiComponent mapRoot = MapElement.this.getRoot();
                            String name = mapRoot.getName();
                            Integer selectedIndex = UiComponent.getStaticInteger(name, instanceTag, "mapSelectedIndex");
                            if (selectedIndex != null && selectedIndex.intValue() > 0) {
                                MapElement.this.onMarkerSelected(selectedIndex.toString());
                            }
                        }
                        pushData(MapElement.this.elementAttributes);
                    }
                });
            }
        }
    }

    /**
     * Redraws only in the "Initialized", "DataChanged" or "MarkerSelected" states. After a camera
     * move or a map click, markers are left as they are.
     */
    @Override
    public void refreshText() {
        if (this.state.equalsIgnoreCase("Initialized") || this.state.equalsIgnoreCase("DataChanged") || this.state.equalsIgnoreCase("MarkerSelected")) {
            if (this.mapView != null) {
                requestMap(this.mapView);
                return;
            }
            PercentFrameLayout parentView = (PercentFrameLayout) this.viewWrapper.getView();
            if (parentView != null) {
                requestMap((MapView) parentView.findViewById(R.id.mapView));
            }
        }
    }

    /**
     * Tears down the MapView and clears marker state so the next createView starts clean and
     * refits. Nothing happens while the activity is finishing. Any exception is only printed.
     */
    @Override
    public void detachView() {
        try {
            String str = "0";
            int i = -1;
            PercentFrameLayout parentView = null;
            if (this.mapView != null && !getActivity().isFinishing() && this.viewWrapper != null && this.viewWrapper.getView() != null) {
                if (Integer.parseInt("0") == 0) {
                    parentView = (PercentFrameLayout) this.viewWrapper.getView();
                }
                if (parentView != null) {
                    parentView.removeView(this.mapView);
                    this.mapView.onPause();
                    this.mapView.onDestroy();
                    if (Integer.parseInt("0") == 0) {
                        // Clearing the field makes findMapView and refreshText fall back to
                        // looking the view up by id.
                        this.mapView = null;
                    }
                }
                if (Integer.parseInt("0") == 0) {
                    this.markerPositions.clear();
                }
                if (Integer.parseInt("0") == 0) {
                    this.markerElements.clear();
                }
                if (Integer.parseInt("0") == 0) {
                    this.markerViews.clear();
                }
                if (Integer.parseInt("0") == 0) {
                    this.pinView = null;
                }
                if (Integer.parseInt(str) != 0) {
                    i = 1;
                } else {
                    this.selectedPinView = null;
                }
                // selectedIndex becomes -1 here.
                this.selectedIndex = i;
                this.needsFit = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An array under "mapActions" becomes actionList. An object becomes mapActions, and actionList
     * stays an empty list.
     */
    @Override
    protected void readActions(JsonData el) {
        super.readActions(el);
        // set here: readActions runs from the super constructor, before field initialisers
        this.actionList = new ArrayList();
        if (el.has("mapActions")) {
            if (el.isArray("mapActions")) {
                this.actionList = el.getList("mapActions");
            } else {
                this.mapActions = el.getObject("mapActions");
            }
        }
    }

    /**
     * "MAP" is matched case-insensitively and returns the list filled by readActions.
     */
    @Override
    public List getActions(String key) {
        switch (key.toUpperCase()) {
            case "MAP":
                return this.actionList;
            default:
                return super.getActions(key);
        }
    }

    /**
     * Same state reset as detachView, but it leaves the MapView in place. Called when the view
     * zooms out past the limit. markerRecords is not cleared here, but rebuildMarkers clears it
     * before any use.
     */
    public void resetMarkers() {
        if (Integer.parseInt("0") == 0) {
            this.markerPositions.clear();
        }
        this.markerElements.clear();
        if (Integer.parseInt("0") == 0) {
            this.markerViews.clear();
        }
        int index = -1;
        if (Integer.parseInt("0") == 0) {
            this.pinView = null;
        }
        if (Integer.parseInt("0") != 0) {
            index = 1;
        } else {
            this.selectedPinView = null;
        }
        // selectedIndex ends as -1, and needsFit makes the next marker load fit the camera.
        this.selectedIndex = index;
        this.needsFit = true;
    }
}

// Stand-in for Google Maps' GoogleMap (a renderer and service not available here): keeps markers and
// the camera, works out the visible region from them, and passes taps (performMarkerClick,
// performMapClick) and camera moves to the listeners as the real map would.
package com.google.android.gms.maps;

import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public static final int REASON_GESTURE = 1;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnMapLoadedCallback> loadedCallbacks = new ArrayList<>();
    private boolean isLoaded;
    private LatLngBounds camera = new LatLngBounds(new LatLng(-60, -180), new LatLng(60, 180));
    private OnMyLocationButtonClickListener myLocationListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    void loaded() {
        isLoaded = true;
        for (OnMapLoadedCallback callback : new ArrayList<>(loadedCallbacks)) {
            callback.onMapLoaded();
        }
        loadedCallbacks.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (isLoaded) {
            callback.onMapLoaded();
        } else {
            loadedCallbacks.add(callback);
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = update.bounds;
        } else if (update.target != null) {
            // degrees shown at this zoom: 256 px per world width at zoom 0
            double scale = 256 * Math.pow(2, update.zoom);
            double lngSpan = 360 * Math.max(view.getWidth(), 256) / scale;
            double latSpan = 180 * Math.max(view.getHeight(), 256) / scale;
            LatLng t = update.target;
            camera = new LatLngBounds(new LatLng(t.latitude - latSpan / 2, t.longitude - lngSpan / 2),
                    new LatLng(t.latitude + latSpan / 2, t.longitude + lngSpan / 2));
        }
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    /** A user's pan or zoom to the given region. */
    public void performCameraGesture(LatLngBounds region) {
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(REASON_GESTURE);
        }
        moveCamera(CameraUpdateFactory.newLatLngBounds(region, 0));
    }

    public Projection getProjection() {
        LatLng sw = camera.southwest, ne = camera.northeast;
        return new Projection(new VisibleRegion(sw, new LatLng(sw.latitude, ne.longitude),
                new LatLng(ne.latitude, sw.longitude), ne, camera));
    }

    public void setMyLocationEnabled(boolean enabled) {
        ImageView button = (ImageView) view.findViewWithTag("GoogleMapMyLocationButton");
        if (enabled && button == null) {
            button = new ImageView(view.getContext());
            button.setTag("GoogleMapMyLocationButton");
            button.setOnClickListener(v -> {
                if (myLocationListener != null && uiSettings.myLocationButton) {
                    myLocationListener.onMyLocationButtonClick();
                }
            });
            view.addView(button);
        } else if (!enabled && button != null) {
            view.removeView(button);
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    public void performMapClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }
}

// Stand-in for Huawei Map Kit's HuaweiMap: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HuaweiMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private OnMapLoadedCallback loadedCallback;
    private OnMarkerClickListener markerClickListener;
    private boolean isLoaded;

    HuaweiMap() {
    }

    // The map loads once; a later getMapAsync only hands the map over.
    void loaded() {
        if (!isLoaded && loadedCallback != null) {
            isLoaded = true;
            loadedCallback.onMapLoaded();
        }
    }

    /**
     * These setters, animateCamera and setMarkersClustering have empty bodies here, so they change
     * nothing, unlike Map Kit, where they act on the map.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
    }

    public void setMinZoomPreference(float zoom) {
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
    }

    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMarkersClustering(boolean enabled) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}

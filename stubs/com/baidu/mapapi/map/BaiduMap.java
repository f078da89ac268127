// Stand-in for the Baidu Map SDK's BaiduMap: keeps overlays, camera and info window as state,
// logs each change, draws nothing.
package com.baidu.mapapi.map;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final String TAG = "BaiduMap";
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 4;
    private InfoWindow infoWindow;
    /**
     * The two click listeners are only stored and never called here, whereas the SDK calls them
     * when the user taps the map or a marker.
     */
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    BaiduMap() {
    }

    public void setMapType(int type) {
        mapType = type;
        Log.i(TAG, "setMapType " + type);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
        Log.i(TAG, "setOnMarkerClickListener");
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
        Log.i(TAG, "setOnMapClickListener");
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        overlays.add(overlay);
        Log.i(TAG, "addOverlay " + overlay);
        return overlay;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        Log.i(TAG, "showInfoWindow position=" + window.position + " yOffset=" + window.yOffset);
    }

    public void hideInfoWindow() {
        infoWindow = null;
        Log.i(TAG, "hideInfoWindow");
    }

    /**
     * Sets the camera at once rather than animating toward it as the SDK does.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        Log.i(TAG, "animateMapStatus target=" + cameraTarget + " zoom=" + cameraZoom);
    }

    /** Live list of what is on the map (for tests). */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** Where the camera points (for tests). */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** The open info window, or null (for tests). */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }
}

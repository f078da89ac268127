// Stand-in for the Google Maps Android API's GoogleMap: keeps markers, lines, camera and info
// window as state, logs each change, draws nothing.
package com.google.android.gms.maps;

import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final String TAG = "GoogleMap";
    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private InfoWindowAdapter infoWindowAdapter;
    /**
     * Both listeners are only stored and never called, whereas the real map calls them when a
     * marker or the map is tapped.
     */
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
        Log.i(TAG, "setMapType " + type);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        Log.i(TAG, "setInfoWindowAdapter " + adapter);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
        Log.i(TAG, "setOnMarkerClickListener");
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
        Log.i(TAG, "setOnMapClickListener");
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera("moveCamera", update);
    }

    /**
     * Sets the camera at once, exactly as moveCamera does; the real map animates over time and
     * only then reaches the target.
     */
    public void animateCamera(CameraUpdate update) {
        applyCamera("animateCamera", update);
    }

    private void applyCamera(String how, CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
        Log.i(TAG, how + " target=" + cameraTarget + " zoom=" + cameraZoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        Log.i(TAG, "addMarker title=" + options.getTitle() + " position=" + options.getPosition()
                + " icon=" + options.getIcon());
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        Log.i(TAG, "addPolyline points=" + options.getPoints().size()
                + " color=#" + Integer.toHexString(options.getColor()));
        return polyline;
    }

    /**
     * Used by the stand-in's Marker: shows its info window (the adapter's view when one is set),
     * or hides it when shown is false.
     */
    public void setInfoWindow(Marker marker, boolean shown) {
        if (shown) {
            if (infoWindowMarker != null && infoWindowMarker != marker) {
                infoWindowMarker.hideInfoWindow();
            }
            infoWindowMarker = marker;
            infoWindowView = null;
            // With no adapter, or when both adapter methods give null, the view stays null,
            // whereas the real map falls back to its default window of title and snippet.
            if (infoWindowAdapter != null) {
                infoWindowView = infoWindowAdapter.getInfoWindow(marker);
                if (infoWindowView == null) {
                    infoWindowView = infoWindowAdapter.getInfoContents(marker);
                }
            }
            Log.i(TAG, "showInfoWindow title=" + marker.getTitle());
        } else if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
            Log.i(TAG, "hideInfoWindow title=" + marker.getTitle());
        }
    }

    /** Live list of the markers on the map (for tests). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Live list of the lines on the map (for tests). */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Where the camera points (for tests). */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** The adapter's view of the open info window, or null (for tests). */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}

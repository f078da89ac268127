// Stand-in for the Google Maps Android API's Marker: state on its map, draws nothing.
package com.google.android.gms.maps.model;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

/**
 * No method here checks the calling thread, unlike the Maps API, where Marker calls made off the
 * main thread throw IllegalStateException.
 */
public final class Marker {
    private static final String TAG = "Marker";
    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private final String title;
    private LatLng position;
    private boolean infoWindowShown;

    /** Made by the stand-in's GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        Log.i(TAG, "setPosition title=" + title + " position=" + position);
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        map.setInfoWindow(this, true);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        map.setInfoWindow(this, false);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        hideInfoWindow();
        map.getMarkers().remove(this);
        Log.i(TAG, "remove title=" + title + " position=" + position);
    }
}

// Stand-in for the Google Maps Android API's Polyline: keeps points, colour and visibility.
package com.google.android.gms.maps.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private boolean visible = true;

    /** Made by the stand-in's GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        Log.i("Polyline", "setVisible " + visible + " points=" + points.size());
    }

    public boolean isVisible() {
        return visible;
    }
}

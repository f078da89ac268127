// Stand-in for the Baidu Map SDK's Marker: state on its map, draws nothing.
package com.baidu.mapapi.map;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final BitmapDescriptor icon;
    final String title;
    private LatLng position;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map);
        icon = options.icon;
        title = options.title;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Only stored and logged here; the Baidu SDK's Marker also moves the drawn marker.
     */
    public void setPosition(LatLng position) {
        this.position = position;
        Log.i("Marker", "setPosition title=" + title + " position=" + position);
    }

    @Override
    public String toString() {
        return "Marker title=" + title + " position=" + position + " icon=" + icon;
    }
}

// Stand-in for the Baidu Map SDK's MapView: holds a BaiduMap, draws nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap mMap = new BaiduMap();
    private boolean zoomControls = true;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
        Log.i("MapView", "showZoomControls " + show);
    }

    /**
     * These lifecycle calls only log; the SDK's resume, pause and release the map.
     */
    public void onResume() {
        Log.i("MapView", "onResume");
    }

    public void onPause() {
        Log.i("MapView", "onPause");
    }

    public void onDestroy() {
        Log.i("MapView", "onDestroy");
    }
}

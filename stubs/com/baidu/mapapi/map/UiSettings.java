// Stand-in for the Baidu Map SDK's UiSettings: keeps the setting, draws nothing.
package com.baidu.mapapi.map;

import android.util.Log;

public class UiSettings {
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
        Log.i("UiSettings", "setCompassEnabled " + enabled);
    }
}

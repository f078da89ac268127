// Stand-in for the Google Maps Android API's UiSettings: keeps the setting, draws nothing.
package com.google.android.gms.maps;

import android.util.Log;

public final class UiSettings {
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
        Log.i("UiSettings", "setCompassEnabled " + enabled);
    }
}

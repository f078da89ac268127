// Stand-in for the Baidu Map SDK's SDKInitializer: records that the SDK was set up.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        Log.i("SDKInitializer", "initialize " + sContext.getPackageName());
    }
}

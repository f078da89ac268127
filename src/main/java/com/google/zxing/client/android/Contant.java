/*
 * Holds fixed default values for the barcode scanner's settings as public static constants: which
 * barcode formats to decode, feedback such as the beep and vibration, and camera behaviour such as
 * focus, exposure and metering.
 */
package com.google.zxing.client.android;

import com.google.zxing.client.android.camera.FrontLightMode;

public class Contant {
    public static final String KEY_SEARCH_COUNTRY = "-";

    public static final Boolean KEY_DECODE_1D_PRODUCT = true;
    public static final Boolean KEY_DECODE_1D_INDUSTRIAL = true;
    public static final Boolean KEY_DECODE_QR = true;
    public static final Boolean KEY_DECODE_DATA_MATRIX = true;
    public static final Boolean KEY_DECODE_AZTEC = true;
    public static final Boolean KEY_DECODE_PDF417 = true;
    public static final Boolean KEY_CUSTOM_PRODUCT_SEARCH = true;

    public static final Boolean KEY_PLAY_BEEP = true;
    public static final Boolean KEY_VIBRATE = false;
    /**
     * Held as the string form of FrontLightMode.OFF rather than the enum itself, so any code
     * comparing against it must use that same toString() form.
     */
    public static final String KEY_FRONT_LIGHT_MODE = FrontLightMode.OFF.toString();
    public static final Boolean KEY_BULK_MODE = true;
    public static final Boolean KEY_REMEMBER_DUPLICATES = true;
    public static final Boolean KEY_ENABLE_HISTORY = true;
    public static final Boolean KEY_SUPPLEMENTAL = true;
    public static final Boolean KEY_AUTO_FOCUS = true;
    public static final Boolean KEY_INVERT_SCAN = false;
    public static final Boolean KEY_DISABLE_AUTO_ORIENTATION = true;
    public static final Boolean KEY_DISABLE_CONTINUOUS_FOCUS = true;
    public static final Boolean KEY_DISABLE_EXPOSURE = true;
    public static final Boolean KEY_DISABLE_METERING = true;
    public static final Boolean KEY_DISABLE_BARCODE_SCENE_MODE = true;

}

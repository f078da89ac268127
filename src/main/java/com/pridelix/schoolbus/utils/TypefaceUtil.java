/*
 * Loads one font from the app's assets and installs that Typeface, by reflection, in four places
 * of Typeface's static state: the DEFAULT and SANS_SERIF fields, the default that setDefault sets,
 * and the "sans-serif" entry of the system font map. Each place is set in its own try, so one that
 * cannot be set is only logged and the rest still change. The change holds for the whole process
 * until something sets these statics back.
 */
package com.pridelix.schoolbus.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 用 assets 中的字体替换系统默认字体
 */
public class TypefaceUtil {
    private static final String TAG = "TypefaceUtil";

    /**
     * 通过反射替换 Typeface 的静态默认字体（DEFAULT、SANS_SERIF、默认样式表及 "sans-serif" 系统字体），
     * 某一项反射失败时只记日志，其余照常替换。
     */
    public static void replaceSystemDefaultFont(Context context, String assetPath) {
        // createFromAsset is outside every try, so a missing asset throws to the caller before
        // anything is replaced.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        for (String name : new String[]{"DEFAULT", "SANS_SERIF"}) {
            try {
                Field field = Typeface.class.getDeclaredField(name);
                field.setAccessible(true);
                // The target is null because the fields are static. An exception here is logged,
                // and the loop moves on to the next name.
                field.set(null, typeface);
            } catch (Exception e) {
                Log.e(TAG, "replaceSystemDefaultFont: " + name, e);
            }
        }
        try {
            // 默认样式（defaultFromStyle 及未指定字体的文字）用的字体
            Method setDefault = Typeface.class.getDeclaredMethod("setDefault", Typeface.class);
            setDefault.setAccessible(true);
            setDefault.invoke(null, typeface);
        } catch (Exception e) {
            Log.e(TAG, "replaceSystemDefaultFont: setDefault", e);
        }
        try {
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Typeface> fontMap = (Map<String, Typeface>) field.get(null);
            // A null map is skipped. Otherwise put overwrites any existing "sans-serif" entry with
            // the asset font.
            if (fontMap != null) {
                fontMap.put("sans-serif", typeface);
            }
        } catch (Exception e) {
            Log.e(TAG, "replaceSystemDefaultFont: sSystemFontMap", e);
        }
    }
}

/*
 * Reads a text file from the app's assets and returns its whole contents as one string.
 */
package com.pridelix.schoolbus.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetsUtil {
    public static String getJson(String fileName, Context context) {
        final StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (final BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)))) {
            String line;
            // readLine strips line endings and none are added back, so lines are joined directly.
            // On an IOException, such as a missing file, the text read so far (possibly empty) is
            // returned.
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

}

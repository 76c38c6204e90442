package com.branerio.www.mobilejobsheet_;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

/**
 * Small helpers shared by the screens: screen size, text made safe for SQL literals, and the
 * character-code encoding of upload data that the server decodes.
 */
public class AppUtils {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    // Doubles each single quote; the caller puts the quotes around the value.
    public static String escapeSql(String value) {
        return value.replace("'", "''");
    }

    // Replaces each single quote with a typographic apostrophe, so the text needs no escaping.
    public static String sanitize(String value) {
        return value.replace('\'', '\u2019');
    }

    // Each character as its decimal code, joined by '.': "Ab|" gives "65.98.124".
    public static String toCharCodes(String value) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (i > 0) codes.append('.');
            codes.append((int) value.charAt(i));
        }
        return codes.toString();
    }

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}

package com.google.android.gms.location;

import android.app.Activity;

/**
 * Stand-in for Google Play services' location entry point (not served here). The app discards the
 * client it asks for and takes its location from Android's LocationManager.
 */
public class LocationServices {

    public static Object getFusedLocationProviderClient(Activity activity) {
        return new Object();
    }
}

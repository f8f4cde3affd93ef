package com.quadera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks whether location services are on (Bluetooth LE scans need them from Android 6) and
 * opens the system settings to turn them on.
 */
public class LocationManager {

    public static boolean isEnabled(Context context) {
        // Fully qualified, because this class has the same simple name.
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // isLocationEnabled exists from API 28; before that, location counts as on if either the
        // GPS or the network provider is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the location settings; the caller checks again when it resumes.
     */
    public static void enable(Activity activity) {
        // startActivity, not startActivityForResult: no result is read.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}

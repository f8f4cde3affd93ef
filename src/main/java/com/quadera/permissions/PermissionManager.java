package com.quadera.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * This class manages the checks and requests of the app permissions.
 */

public class PermissionManager {

    private static final String TAG = "PermissionManager";

    // Storage Permissions variables
    public static final int REQUEST_EXTERNAL_STORAGE = 8;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final int REQUEST_EXTERNAL_LOCATION = 9;
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };


    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void verifyStoragePermission(Activity activity) {
        // The write permission is the one checked, but both storage permissions are requested
        // together under request code 8.
        verifyPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_STORAGE, PermissionManager.REQUEST_EXTERNAL_STORAGE);
    }

    /**
     * Checks if the app has permission to access the location
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void verifyLocationPermission(Activity activity) {
        // Location results come back to the activity under request code 9.
        verifyPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_LOCATION, PermissionManager.REQUEST_EXTERNAL_LOCATION);
    }

    /**
     * Commun logique to check and request a permission
     */
    public static void verifyPermission(Activity activity, String manifestPermission, String[] permissions, int request) {
        // Check if we have the permission
        int permissionEnabled = ActivityCompat.checkSelfPermission(activity, manifestPermission);
        // Only the one named permission decides whether to prompt; the whole array passed in is
        // then requested, so for storage a missing write grant re-asks for read as well.
        if (permissionEnabled != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    request
            );
        }
    }

    /**
     * Requests the given permissions without checking them first.
     */
    public static void verifyPermissions(Activity activity, String[] permissions) {

            // Every request made here reuses the location request code 9, so the activity's result
            // handler can't tell these results apart from location ones.
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    REQUEST_EXTERNAL_LOCATION
            );
    }

    /**
     * Check if a permission is enabled.
     */
    public static boolean isPermissionEnabled(Context context, String permission) {
        // Works with any Context, so it can be used outside an activity; it only checks and never
        // prompts.
        boolean permissionEnabled = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "Permission " + permission + ", enabled: " + permissionEnabled);
        return permissionEnabled;
    }
}

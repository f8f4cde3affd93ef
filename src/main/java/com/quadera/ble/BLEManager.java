package com.quadera.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

/**
 * Checks whether Bluetooth is on and asks the user to turn it on.
 */
public class BLEManager {

    /**
     * Request code of the system dialog; it differs from the app's own request codes.
     */
    private static final int REQUEST_ENABLE_BT = 10;

    public static boolean isEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth hardware the adapter is null, and that counts as off.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Shows the system dialog that turns Bluetooth on. The result is not needed: the caller checks
     * again when it resumes.
     */
    public static void enable(Activity activity) {
        // The request code only marks the result, which the caller does not wait for.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }
}

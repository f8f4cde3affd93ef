/*
 * Builds the adapter over two scanned devices, one of them nameless, and asks it about devices it
 * does not hold. Robolectric shadows give each device its address and name.
 */
package com.pellalia.petzl.adapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of scanned lamps finds a lamp by its name, beside devices that advertise none.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDevicesListAdapterTest {

    @Test
    public void findsDevicesByNameBesideDevicesWithoutName() {
        // The devices sit in a mutable list, and the adapter's second argument is null. The
        // nameless device is first, so any lookup must pass over a device with no name before it
        // reaches "Lamp 1".
        BleDevicesListAdapter adapter = new BleDevicesListAdapter(
                new ArrayList<>(Arrays.asList(device("00:11:22:33:44:01", null), device("00:11:22:33:44:02", "Lamp 1"))), null);

        // The query matches though both its address and its letter case differ from the stored
        // "Lamp 1".
        assertTrue(adapter.hasDevice(device("00:11:22:33:44:03", "LAMP 1")));
        assertFalse(adapter.hasDevice(device("00:11:22:33:44:04", "Lamp 2")));
        assertFalse(adapter.hasAlreadyDeviceName(device("00:11:22:33:44:05", null)));
    }

    private static BluetoothDevice device(String address, String name) {
        // The shadowed adapter hands back a device for any well-formed address. The name is then
        // set on that device's shadow, and a null name leaves it without one.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }
}

package com.pellalia.petzl.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test side: the phone's Bluetooth as the stand-in lamps (and other devices) meet it, on
 * Robolectric's shadows of BluetoothAdapter, BluetoothDevice and BluetoothLeScanner. It turns the
 * phone's Bluetooth on, puts an advertiser in or out of reach of the app's LE scans (the scan
 * shadow hands its results to each scan when it starts) and adds a device to the phone's bonded
 * devices.
 */
public final class PhoneBluetooth {

    private PhoneBluetooth() {
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static void turnOn() {
        shadowOf(adapter()).setEnabled(true);
    }

    /**
     * The device the phone knows for this address: the app's getRemoteDevice gives the same one.
     */
    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * A device that advertises the given scan record (raw advertising bytes).
     */
    public static ScanResult advertise(BluetoothDevice device, byte[] record) {
        // RSSI is fixed at -60, where a real scan measures it for each packet.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
        scanner().addScanResult(result);
        return result;
    }

    public static void stopAdvertising(ScanResult result) {
        Set<ScanResult> results = ReflectionHelpers.getField(scanner(), "scanResults");
        results.remove(result);
    }

    /**
     * The phone bonds with the device; removeBond undoes it.
     */
    public static void bond(BluetoothDevice device) {
        // No bond-state broadcast follows, unlike Android, which announces each bond change.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        bonded.add(device);
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }
}

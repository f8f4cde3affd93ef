package com.pellalia.petzl.appliances;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

/**
 * Singleton who manage the list of discovered BLE devices.
 *
 */

public class BleDevicesNotBoundedManager {

    /**
     * Sentinel returned by addDevice when the device is already listed; a valid index is never
     * negative.
     */
    public static final int EXISTING_DEVICE_INDEX = -1;

    private static final String TAG = "BleDevicesNotBoundedManager";
    private ArrayList<BluetoothDevice> mBleDevices;

    /**
     * Singleton which minimize the code and optimize thread security
     *
     */
    private static class InstanceHolder {
        private static final BleDevicesNotBoundedManager instance = new BleDevicesNotBoundedManager();
    }

    /**
     * Constructor
     */
    private BleDevicesNotBoundedManager(){
        mBleDevices = new ArrayList<>();
    }

    /**
     * Get the unique instance of Singleton
     * @return the unique instance of Singleton
     */
    public static BleDevicesNotBoundedManager getInstance() {
        return InstanceHolder.instance;
    }
    
    /**
     * Add a new BLE device to the list
     * @param bleDevice         device to add
     * @return                  the index of the new device in the list.
     *                          [EXISTING_DEVICE_INDEX] if the device is already in the list
     */
    public int addDevice(BluetoothDevice bleDevice) {
        // Duplicate devices are detected with equals, so the list holds each device once.
        if (!mBleDevices.contains(bleDevice)) {
            Log.d(TAG, "Added device: " + bleDevice.getName());
            mBleDevices.add(bleDevice);
            // After add the device is the last element, so this equals size() - 1.
            return mBleDevices.lastIndexOf(bleDevice);
        }

        return EXISTING_DEVICE_INDEX;
    }

    /**
     * Get the ArrayList of devices
     * @return  the entire device's list
     */
    public ArrayList<BluetoothDevice> getDevices() {
        // Returns the live list, not a copy; callers share the singleton's state.
        return mBleDevices;
    }

    /**
     * Get a device of the list with his index
     * @param index the index of the device in the list
     * @return      the device with this index
     */
    public BluetoothDevice getDevice(int index) {
        // Only the upper bound is checked; a negative index still throws from get.
        if (index < mBleDevices.size()) {
            return mBleDevices.get(index);
        }

        return null;
    }

    /**
     * Get a device in the list with his MAC address
     * @param mac   MAC address of the device to find
     * @return      BluetoothDevice if it is found, else null
     */
    public BluetoothDevice getDeviceByAddress(String mac) {
        for (BluetoothDevice bluetoothDevice : mBleDevices) {
            // Comparison is case-sensitive; a MAC with different letter case is not found.
            if (bluetoothDevice.getAddress().equals(mac)) {
                return bluetoothDevice;
            }
        }

        return null;
    }

    /**
     * Clear all devices of the list
     */
    public void clearDevices() {
        mBleDevices.clear();
    }
}

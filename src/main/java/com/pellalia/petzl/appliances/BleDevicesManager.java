package com.pellalia.petzl.appliances;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

/**
 * Singleton who manage the list of discovered BLE devices.
 *
 */

public class BleDevicesManager {

    /**
     * Sentinel returned by addDevice when the device is already listed; a valid index is never
     * negative.
     */
    public static final int EXISTING_DEVICE_INDEX = -1;

    private static final String TAG = "BleDevicesManager";

    private ArrayList<BluetoothDevice> mBleDevices;

    /**
     * Singleton which minimize the code and optimize thread security
     *
     */
    private static class InstanceHolder {
        private static final BleDevicesManager instance = new BleDevicesManager();
    }

    /**
     * Constructor
     */
    private BleDevicesManager(){
        mBleDevices = new ArrayList<>();
    }

    /**
     * Get the unique instance of Singleton
     * @return the unique instance of Singleton
     */
    public static BleDevicesManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Add a new BLE device to the list
     * @param bleDevice         device to add
     * @return                  the index of the new device in the list.
     *                          [EXISTING_DEVICE_INDEX] if the device is already in the list
     */
    public int addDevice(BluetoothDevice bleDevice) {
        // BluetoothDevice equality is by address, so a device seen twice in a scan is kept once.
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
        // Returns the live list, not a copy; changes made by callers affect the singleton.
        return mBleDevices;
    }

    /**
     * Get a device of the list with his index
     * @param index the index of the device in the list
     * @return      the device with this index
     */
    public BluetoothDevice getDevice(int index) {
        // Only the upper bound is checked; a negative index still throws from get.
        if(mBleDevices.size() <= index) {
            return null;
        }

        return mBleDevices.get(index);
    }

    /**
     * Get a device in the list with his MAC address
     * @param mac   MAC address of the device to find
     * @return      BluetoothDevice if it is found, else null
     */
    public BluetoothDevice getDeviceByAddress(String mac) {
        for (BluetoothDevice bluetoothDevice : mBleDevices) {
            // Comparison is case-sensitive, so the MAC must use the same letter case as
            // getAddress().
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

/*
 * Queue of BLE write tasks: begin starts sending, queue adds, acknowledge passes device responses,
 * clear empties.
 */
package com.quadera.ble.queue;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public interface IQueue
{
	void begin();
	void clear();
	void queue( Task task );
    void acknowledge(UUID serviceUUID, BluetoothGattCharacteristic characteristic, byte[] responsePacket);
}

package com.quadera.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.pellalia.petzl.services.BluetoothLeService;

import java.util.UUID;

/**
 * The GATT callback of one connection. It keeps the BluetoothGatt it is called with, turns the
 * GATT events into IBluetoothGattCallback calls, and writes one packet at a time for a listener
 * that hears when the write is done. The listener is the BluetoothLeService, whose GATT helpers
 * find the characteristics and enable the notifications.
 */
public class BLECallback extends BluetoothGattCallback {

    /**
     * Connection events, in the order a connection goes through them.
     */
    public interface IBluetoothGattCallback {
        void onDeviceConnected();

        void onDeviceDisconnected();

        void onServicesReady();

        void onDescriptorWrite();

        void onConnectionError(int errorCode);

        void onReceivedNotification(UUID serviceUuid, BluetoothGattCharacteristic characteristic, byte[] value);
    }

    /**
     * Told when the write it started is done.
     */
    public interface IListeningQueue {
        void onDeliveryDone(boolean success);
    }

    private final IBluetoothGattCallback mListener;
    private volatile BluetoothGatt mGatt;
    /**
     * Only one write is in flight: the next one starts from onDeliveryDone of the last.
     */
    private volatile IListeningQueue mPendingDelivery;

    /**
     * The context is not kept.
     */
    public BLECallback(Context context, IBluetoothGattCallback listener) {
        mListener = listener;
    }

    /**
     * Starts a write with a response.
     *
     * @return 0 (GATT_SUCCESS) when the write started, GATT_FAILURE otherwise
     */
    public int asyncSend(UUID service, UUID characteristic, byte[] value, IListeningQueue listener) {
        return write(service, characteristic, value, listener, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    /**
     * Starts a write of the given type (BluetoothGattCharacteristic.WRITE_TYPE_*).
     *
     * @return true when the write started
     */
    public boolean asyncSend(UUID service, UUID characteristic, byte[] value, IListeningQueue listener, int writeType) {
        return write(service, characteristic, value, listener, writeType);
    }

    private boolean write(UUID service, UUID characteristic, byte[] value, IListeningQueue listener, int writeType) {
        // The listener must be a BluetoothLeService; any other kind throws ClassCastException
        // here.
        BluetoothGattCharacteristic target = ((BluetoothLeService) mListener).getCharacteristic(service, characteristic);
        // mGatt stays null until the first connection callback.
        if (mGatt == null || target == null) {
            return false;
        }
        target.setValue(value);
        target.setWriteType(writeType);
        // Set before the write starts, because onCharacteristicWrite can arrive on another thread
        // as soon as the write is sent.
        mPendingDelivery = listener;
        if (!mGatt.writeCharacteristic(target)) {
            // A write that did not start never calls back, so its listener is dropped and the
            // caller gets false or GATT_FAILURE.
            mPendingDelivery = null;
            return false;
        }
        return true;
    }

    /**
     * Enables the characteristic's notifications and writes its client configuration descriptor;
     * onDescriptorWrite follows.
     */
    public boolean enableNotifications(UUID service, UUID characteristic) {
        // The UUIDs are passed to the service as strings.
        return ((BluetoothLeService) mListener).setCharacteristicNotification(service.toString(), characteristic.toString(), true);
    }

    /**
     * Asks for a disconnection, which comes back through onConnectionStateChange.
     */
    public void close() {
        if (mGatt != null) {
            // Only disconnect is called; mGatt stays set.
            mGatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Kept so that write and close use the gatt of this connection.
        mGatt = gatt;
        // newState is still handled after an error, so a failure that ends in STATE_DISCONNECTED
        // gives both onConnectionError and onDeviceDisconnected.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mListener.onConnectionError(status);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mListener.onDeviceConnected();
            // onServicesReady follows from onServicesDiscovered only when discovery succeeds.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mListener.onDeviceDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mGatt = gatt;
        // A failed discovery reports nothing to the listener.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mListener.onServicesReady();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Cleared before the call: the listener may start the next write at once.
        IListeningQueue delivery = mPendingDelivery;
        mPendingDelivery = null;
        if (delivery != null) {
            delivery.onDeliveryDone(status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The status is ignored: a failed descriptor write is reported like a successful one.
        mListener.onDescriptorWrite();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is read from the characteristic at the moment the callback runs.
        mListener.onReceivedNotification(characteristic.getService().getUuid(), characteristic, characteristic.getValue());
    }
}

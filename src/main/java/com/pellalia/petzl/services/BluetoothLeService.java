package com.pellalia.petzl.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.quadera.ble.BLECallback;
import com.quadera.ble.queue.OnCommunicationListener;
import com.quadera.ble.queue.PacketQueue;
import com.quadera.ble.queue.Task;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.GattAttributes;
import com.pellalia.petzl.tools.BleUtils;
import com.pellalia.petzl.tools.LogUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that owns a single GATT connection and its packet queue. BLECallback events drive
 * the setup sequence: services ready, connection parameters written, notifications enabled one by
 * one, then the key exchange.
 */
public class BluetoothLeService extends Service implements BLECallback.IBluetoothGattCallback {

    /* Constants */

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    // Connection status
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Each value is written as the low byte of a two-byte little-endian field in
     * setConnectionInterval, so it must stay below 256.
     */
    private static final int CONN_INTERVAL = 6;
    private static final int SUPERVISION_TIMEOUT = 10;

    public final static String ACTION_GATT_CONNECTED = "com.pellalia.petzl.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.pellalia.petzl.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.pellalia.petzl.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_CHARACTERISTIC_DISCOVERED = "com.pellalia.petzl.ble.ACTION_GATT_CHARACTERISTIC_DISCOVERED";
    public final static String ACTION_DATA_READ = "com.pellalia.petzl.ble.ACTION_DATA_READ";
    public final static String ACTION_DATA_WRITE = "com.pellalia.petzl.ble.ACTION_DATA_WRITE";
    public final static String ACTION_DATA_NOTIFY = "com.pellalia.petzl.ble.ACTION_DATA_NOTIFY";
    public final static String EXTRA_DATA = "com.pellalia.petzl.ble.EXTRA_DATA";
    public final static String EXTRA_UUID = "com.pellalia.petzl.ble.EXTRA_UUID";
    public final static String EXTRA_STATUS = "com.pellalia.petzl.ble.EXTRA_STATUS";

    public static final String DEVICE_AUTH_NEEDED = "com.pellalia.petzl.ble.intent.DEVICE_AUTH_NEEDED";
    public static final String DEVICE_AUTH_COMPLETE = "com.pellalia.petzl.ble.intent.DEVICE_AUTH_COMPLETE";
    public static final String ACTION_DEVICE_READY = "com.pellalia.petzl.ble.ACTION_DEVICE_READY";

    /* Attributes */

    // Queue
    private PacketQueue mPacketQueue;
    // BLE
    private BluetoothManager mBluetoothMngr;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BLECallback mBLECallback;
    // Binder
    private final IBinder mBinder = new LocalBinder();
    // Connection
    private String mBluetoothDeviceAddress;
    private boolean mServicesDiscovered = false;
    private int mConnectionStep = 0;
    private int mConnectionState = STATE_DISCONNECTED;

    /* Constructors */

    @Override
    public void onDeviceConnected() {
        setStatus(STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnected() {
        // Reset so the next connection runs the parameter setup again in onServicesReady.
        mServicesDiscovered = false;
        setStatus(STATE_DISCONNECTED);
        // Pending tasks are dropped and the queue is ended so nothing is written to a link that is
        // closing.
        mPacketQueue.clear();
        mPacketQueue.end();
        broadcastUpdate(ACTION_GATT_DISCONNECTED, mConnectionState, false);
        if (mBluetoothGatt != null) {
            Log.e(TAG, "-------");
            Log.e(TAG, "CLOSED");
            Log.e(TAG, "-------");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        // Everything is dropped so the next connectGatt goes through initialize() and fetches a
        // fresh manager and adapter.
        mBluetoothGatt = null;
        mBluetoothMngr = null;
        mBluetoothAdapter = null;
    }

    @Override
    public void onServicesReady() {
        Log.i(TAG, "Services discovered");
        // The services callback can arrive more than once per connection. Only the first one
        // starts the setup.
        if (!mServicesDiscovered) {
            mServicesDiscovered = true;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A short pause before the first write, made on a separate thread so the
                        // callback thread is never blocked.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                    try {
                        // mBluetoothGatt may already be null if a disconnect raced this thread.
                        // Any failure here is swallowed, and then the notification chain never
                        // starts.
                        findServiceForConnectionParams(mBluetoothGatt.getServices());
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            })).start();
        }
    }

    @Override
    public void onDescriptorWrite() {
        Log.d(TAG, "onDescriptorWrite " + mConnectionStep);
        // One step per completed write, in a fixed order: security, then light, then battery
        // notifications, then the key. The step is reset to 0 when the parameter write completes.
        // Case 3 does not advance, so any later descriptor write sends the key again.
        switch (mConnectionStep) {
            case 0:
                Log.d(TAG, "enableNotifications SECURITY");
                mBLECallback.enableNotifications(UUID.fromString(GattAttributes.UUID_SECURITY_SERVICE), UUID.fromString(GattAttributes.UUID_SECURITY_READ_CHARACTERISTIC));
                mConnectionStep++;
                break;
            case 1:
                Log.d(TAG, "enableNotifications LIGHT");
                mBLECallback.enableNotifications(UUID.fromString(GattAttributes.UUID_LIGHT_SERVICE), UUID.fromString(GattAttributes.UUID_LIGHT_READ_CHARACTERISTIC));
                mConnectionStep++;
                break;
            case 2:
                Log.d(TAG, "enableNotifications BATTERY");
                mBLECallback.enableNotifications(UUID.fromString(GattAttributes.UUID_BATTERY_SERVICE), UUID.fromString(GattAttributes.UUID_BATTERY_READ_CHARACTERISTIC));
                mConnectionStep++;
                break;
            case 3:
                sendSecurityKey();
                break;
        }
    }

    @Override
    public void onConnectionError(int errorCode) {
        Log.e(TAG, "connection.error " + errorCode);
        disconnectGatt();
    }

    @Override
    public void onReceivedNotification(UUID serviceUuid, BluetoothGattCharacteristic characteristic, byte[] value) {
        mPacketQueue.acknowledge(serviceUuid, characteristic, value);
    }

    /* Accessors */

    private void sendSecurityKey() {
        // The key goes to the same service and characteristic as the connection parameters. A
        // single-byte reply decides the outcome: 0xA5 asks for authentication, and 0xAA means the
        // device is already bonded and ready. Any other reply is ignored.
        Task security = Task.create(BleUtils.hexStringToByteArray("5065747a6c5f33383932305f"), new OnCommunicationListener() {
            @Override public void onPacketDelivered(byte[] packet) {
                // Do nothing
            }
            @Override public void onResponseReceived(UUID command, byte[] packet, byte[] data) {
                if (Arrays.equals(data, new byte[] { (byte) 0xA5 })) {
                    Log.e(TAG, "First bond");
                    Intent intent = new Intent(DEVICE_AUTH_NEEDED);
                    sendBroadcast(intent);
                } else if (Arrays.equals(data, new byte[] { (byte) 0xAA })) {
                    // Receivers get READY before CONNECTED.
                    broadcastUpdate(ACTION_DEVICE_READY, STATE_CONNECTED, false);
                    broadcastUpdate(ACTION_GATT_CONNECTED, STATE_CONNECTED, true);
                    Log.e(TAG, "Already bond");
                    Intent intent = new Intent(DEVICE_AUTH_COMPLETE);
                    sendBroadcast(intent);
                }
            }
            @Override public void onPacketDeliveringFail(byte[] packet) {
                // Do nothing
            }
        }, UUID.fromString(GattAttributes.UUID_SECURITY_SERVICE), UUID.fromString(GattAttributes.UUID_SECURITY_WRITE_CHARACTERISTIC));
        // The queue is cleared first, so the key is the only pending task.
        mPacketQueue.clear();
        mPacketQueue.queueFirst(security);
    }

    public BLECallback getBLECallback() {
        return mBLECallback;
    }

    public int getStatus() {
        return mConnectionState;
    }

    private void setStatus(int status) {
        mConnectionState = status;
        switch (mConnectionState) {
            case STATE_DISCONNECTED:
                Log.i(TAG, "STATE_DISCONNECTED");
                break;
            case STATE_CONNECTED:
                Log.i(TAG, "STATE_CONNECTED");
                break;
            case STATE_CONNECTING:
                Log.i(TAG, "STATE_CONNECTING");
                break;
        }
    }

    private void findServiceForConnectionParams(List<BluetoothGattService> gattServices) {
        BluetoothGattService myGattService = filterServices(gattServices, GattAttributes.UUID_SECURITY_SERVICE);

        if (myGattService != null) {
            setConnectionInterval(myGattService);
        }
    }

    private void setConnectionInterval(BluetoothGattService service) {
        if (service != null) {
            Log.i(TAG, "set CONNECTION_INTERVAL");
            BluetoothGattCharacteristic paramChar = service
                    .getCharacteristic(UUID.fromString(GattAttributes.UUID_SECURITY_WRITE_CHARACTERISTIC));
            if (paramChar != null) {
                // Layout: interval, interval, then a zero two-byte field, then the supervision
                // timeout, all little-endian.
                byte[] value = { CONN_INTERVAL, 0, CONN_INTERVAL, 0, 0, 0, SUPERVISION_TIMEOUT, 0 };
                // The completion handler starts the notification chain whether or not the write
                // succeeded.
                boolean changeInter = mBLECallback.asyncSend(service.getUuid(), UUID.fromString(GattAttributes.UUID_SECURITY_WRITE_CHARACTERISTIC), value, new BLECallback.IListeningQueue() {
                    @Override
                    public void onDeliveryDone(boolean success) {
                        mConnectionStep = 0;
                        Log.d(TAG, "onDeliveryDone > onDescriptorWrite");
                        onDescriptorWrite();
                    }
                }, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                Log.d(TAG, "setConnectionInterval. Change connection interval result: " + changeInter);
            } else {
                Log.e(TAG, "setConnectionInterval. Connection characteristic is null!");
            }
        } else {
            Log.e(TAG, "setConnectionInterval. Gatt service is null!");
        }
    }

    /**
     * Compares the UUID.toString() form, which is lowercase, so the constants passed in must be
     * lowercase. Returns the first match, or null when nothing matches.
     */
    private BluetoothGattService filterServices(List<BluetoothGattService> servList, String serviceUuid) {
        for (BluetoothGattService service : servList) {
            if (service.getUuid().toString().equals(serviceUuid)) {
                return service;
            }
        }
        return null;
    }

    /* Overrides */

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        closeGatt();
        return super.onUnbind(intent);
    }

    /* Broadcast update */

    private void broadcastUpdate(final String action, int status, boolean cache) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);

    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, int status, boolean cache) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_STATUS, status);
        sendBroadcast(intent);
    }

    /* Methods */

    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothMngr == null) {
            mBluetoothMngr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothMngr == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothMngr.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connectGatt is successful. The connection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public boolean connectGatt(final String address) {
        // The result is ignored here. The adapter null check below covers a failed initialize.
        initialize();

        if (mBluetoothAdapter == null || address == null) {
            LogUtils.logWarning(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtils.logWarning(TAG, "Device not found. Unable to connectGatt.");
            return false;
        }

        setStatus(STATE_CONNECTING);
        mBLECallback = new BLECallback(getApplicationContext(), this);
        // autoConnect is false, so this is a direct connect attempt rather than a background wait.
        mBluetoothGatt = device.connectGatt(this, false, mBLECallback);
        // A new queue is made for each connection. The queue methods throw NullPointerException
        // until connectGatt has run once.
        mPacketQueue = new PacketQueue(this);
        // Needs a live TabHostActivity instance.
        TabHostActivity.getInstance().setConnecting(true);
        return true;
    }

    /**
     * Disconnects an existing connection or cancels a pending connection. The disconnection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public void disconnectGatt() {
        // Only asks BLECallback to close. Throws NullPointerException if connectGatt has never
        // run.
        mBLECallback.close();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are release properly.
     */
    public void closeGatt() {
        // Does not clear the queue or reset the state. onDeviceDisconnected does that.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no connection.
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param serv_uuid The strUUID of the service.
     * @param char_uuid The strUUID of the characteristic to read from.
     */
    public boolean readCharacteristic(String serv_uuid, String char_uuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristicFromString(serv_uuid, char_uuid);

        if (characteristic != null) {
            return mBluetoothGatt.readCharacteristic(characteristic);
        }
        return false;
    }

    /**
     * Write a byte array to a given {@code BluetoothGattCharacteristic}. The write result is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param serv_uuid The strUUID of the service.
     * @param char_uuid The strUUID of the characteristic to read from.
     * @param val       The array of byte to write to the initialized characteristic
     */
    public boolean writeCharacteristic(String serv_uuid, String char_uuid, String val) {
        BluetoothGattCharacteristic characteristic = getCharacteristicFromString(serv_uuid, char_uuid);
        // Check characteristic
        if (characteristic == null) return false;
        // Set value
        characteristic.setValue(BleUtils.hexStringToByteArray(val));
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        LogUtils.logDebug(TAG, "Write Status: " + status);
        // A failed write is retried once after 150 ms. The second result is returned whatever it
        // is.
        if (!status) {
            try {
                // If the characteristic fails to be written, the write action is attempt a second time.
                Thread.sleep(150);
                status = mBluetoothGatt.writeCharacteristic(characteristic);
                LogUtils.logDebug(TAG, "Write Status: " + status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;

    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param serv_uuid The String UUID of the characteristic to act on.
     * @param char_uuid The String UUID of the characteristic to act on.
     * @param enable    If true, enable notification. False otherwise.
     * @return {@code true} if the descriptor has successfully been written.
     */
    public boolean setCharacteristicNotification(String serv_uuid, String char_uuid, boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristicFromString(serv_uuid, char_uuid);

        if (characteristic == null) {
            return false;
        }

        // Notifications are enabled locally first, then the client configuration descriptor is
        // written so the device starts sending them.
        if (mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattAttributes.UUID_CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                return false;
            }
            if (descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                if (mBluetoothGatt != null) {
                    return mBluetoothGatt.writeDescriptor(descriptor);
                } else return true;
            }
        }

        return false;
    }

    public BluetoothGattCharacteristic getCharacteristicFromString(String serv_uuid, String char_uuid) {
        return getCharacteristic(UUID.fromString(serv_uuid), UUID.fromString(char_uuid));
    }

    /**
     * Get a given {@code BluetoothGattCharacteristic} object.
     *
     * @param serv_uuid The {@code UUID} of the service.
     * @param char_uuid The {@code UUID} of the characteristic to get
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID serv_uuid, UUID char_uuid) {
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(serv_uuid);
            if (service == null) {
                return null;
            }
            return service.getCharacteristic(char_uuid);
        }
        return null;
    }

    /**
     * Appended at the back of the queue. enqueuePriorityOperation puts its task ahead of
     * everything pending.
     */
    public void enqueueOperation(String serv_uuid, String char_uuid, String hexValue, OnCommunicationListener listener) {
        Task task = Task.create(BleUtils.hexStringToByteArray(hexValue), listener, UUID.fromString(serv_uuid), UUID.fromString(char_uuid));
        Log.i(TAG, "packet.queue.add " + task.uuid().toString() + " -> " + Arrays.toString(task.packet()));
        mPacketQueue.queue(task);
    }

    public void enqueuePriorityOperation(String serv_uuid, String char_uuid, String hexValue, OnCommunicationListener listener) {
        Task task = Task.create(BleUtils.hexStringToByteArray(hexValue), listener, UUID.fromString(serv_uuid), UUID.fromString(char_uuid));
        Log.i(TAG, "packet.queue[FIRST].add " + task.uuid().toString() + " -> " + Arrays.toString(task.packet()));
        mPacketQueue.queueFirst(task);
    }

    public void enqueuePriorityGroup(Task... tasks) {
        mPacketQueue.queueFirstGroup(tasks);
    }

    public void clearQueue() {
        mPacketQueue.clear();
    }

    /**
     * Refreshes device's internal cached Service list.
     * This mechanism allows to unbind/rebind a BLE device after a firmware update, for example, without having to remove it first in
     * the Phone > Settings > Bluetooth > Paired devices > Remove paired device > Pair again
     */
    public boolean refreshDeviceCache() {
        // Runs only on API levels 20 to 23, strictly above KITKAT and below N. Every other level
        // returns false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                BluetoothGatt gatt = mBluetoothGatt;
                if (gatt != null) {
                    // refresh is not public API, so it is looked up by reflection. Any failure is
                    // logged and gives false.
                    Method refresh = gatt.getClass().getMethod("refresh");
                    if (refresh != null) {
                        return ((Boolean) refresh.invoke(gatt)).booleanValue();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "An exception occured while refreshing device");
                e.printStackTrace();
            }
            return false;
        } else {
            return false;
        }
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    /* Inner classes */

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

}

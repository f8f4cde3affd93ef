/*
 * Finds a bonded lamp over Bluetooth LE, connects to it through a bound BluetoothLeService and
 * tracks the connection for the screens built on this base. onCreate binds the service. When the
 * binding arrives, onServiceConnected either connects a device queued in mustCoDevice or starts a
 * scan. Each scan result is filtered by its advertised bytes and by the set of bonded addresses,
 * and connect then doConnect wrap the chosen device in a LampVirtualDevice, register its GATT
 * receiver and observe it. The device reports back through update: on loss of the link it releases
 * the device and may rescan, and on connection it stops scanning. Connection state lives in static
 * fields shared by every LampActivity instance.
 */
package com.pellalia.petzl.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.analytics.Tracker;
import com.quadera.ble.BLEManager;
import com.pellalia.dbmodule.DBFragmentActivity;
import com.pellalia.dbmodule.DBInfo;
import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.AnalyticsApplication;
import com.pellalia.petzl.appliances.BleDevicesManager;
import com.pellalia.petzl.appliances.BleDevicesNotBoundedManager;
import com.pellalia.petzl.appliances.BleResponseData;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.SoftwareInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.tikkaR.TikkaRVirtualDevice;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.database.InfoDataBase;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.objects.BleConnectionManager;
import com.pellalia.petzl.services.BluetoothLeService;
import com.pellalia.petzl.tools.BleUtils;
import com.pellalia.petzl.tools.LightUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract base for lamp screens. It implements Observer so the current LampVirtualDevice can push
 * BleResponseData into update. The static fields hold one connection for all LampActivity screens,
 * so a new screen sees the lamp an earlier one connected.
 */
@TargetApi(21)
public abstract class LampActivity extends DBFragmentActivity implements Observer {
    /**
     * Set from CONNECTION_STATE responses in update and cleared when connect drops the current
     * lamp on purpose; static, so every subclass instance reads the same value.
     */
    public static boolean isConnected;
    /**
     * Outer-instance reference used where an inner block needs the activity itself, as in
     * showProgressDialog.
     */
    final LampActivity lampActivity = LampActivity.this;
    @SuppressLint("StaticFieldLeak")
    protected static LampVirtualDevice mVirtualDevice;
    @SuppressLint("StaticFieldLeak")
    protected static LampVirtualDevice mOldVirtualDevice;
    protected static Intent gattServiceIntent;
    protected static boolean isConnecting;
    /**
     * While true, onServiceBinded stops scanning instead of starting, scan results from a single
     * bonded lamp are ignored, and the next loss of connection does not restart scanning. update
     * clears it after that one use or after a connection succeeds.
     */
    protected static boolean mBlockNextAutoTriggerOnScan;
    /**
     * Starts true and is cleared once a security-key response or an auth broadcast arrives.
     */
    public static boolean isBeforeBonded = true;
    public static boolean android4DecoBonding = false;
    /**
     * Device requested by connect before the service was bound; onServiceConnected connects it and
     * then clears the field.
     */
    protected BluetoothDevice mustCoDevice;
    /**
     * Fid parsed from each accepted scan record, keyed by device; doConnect reads it to pick the
     * virtual device class.
     */
    protected HashMap<BluetoothDevice, String> fids = new HashMap<>();
    protected Tracker mTracker;
    private static final String TAG = "LampActivity";
    private static final String START_NAME_PETZL_DEVICE = "9602";
    private static final String PETZL_BLUETOOTH_ID = "";
    /**
     * Milliseconds a scan runs before the task posted in startScan stops it; handleScanResult also
     * derives its lamp-count delay from it.
     */
    private final int mScanInterval = 4000;
    /**
     * Listeners handed each new virtual device in doConnect and given connection-state changes in
     * update; addOnVirtualDeviceCreate keeps the entries unique.
     */
    private final ArrayList<OnVirtualDeviceCreate> mOnVirtualDeviceCreate = new ArrayList<>();
    /**
     * When set, onServiceBinded delays its scan by 4000 ms, and the next doConnect call aborts
     * after resetting the connection flags and clearing this field.
     */
    protected boolean isDisconnectingReactik;
    private long startTimeForWaiting = 0;
    private ProgressDialog mProgressDialog;
    private BluetoothLeService mBLEService;
    /**
     * Records whether broadcastReceiver is registered; doConnect registers a receiver only when
     * this is false or the receiver is null.
     */
    private boolean isRegistered;
    private boolean abortConnection = false;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Stops startScan from launching a second scan and lets stopScan return early when no scan is
     * running.
     */
    private boolean mScanRunning = false;
    private BluetoothLeScanner scanner;
    /**
     * At field initialisation handler is still null, so getHandler starts a background
     * HandlerThread; resetService later replaces it with a main-thread Handler.
     */
    private Handler handler = getHandler();
    private ScanCallback scanCallback;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Bonded lamps seen in the current scan, keyed by device name. stopScan clears it, and
     * isDifferentLamps and the delayed check in handleScanResult read it.
     */
    private HashMap<String, BluetoothDevice> devices = new HashMap<>();
    /**
     * Addresses already handled in the current scan, so each device is processed once per scan;
     * stopScan clears the list.
     */
    private ArrayList<String> mDeviceAddresses = new ArrayList<>();
    /**
     * Bonded addresses from BleUtils.getBondedAdressPetzl, refreshed on each startScan; its size
     * selects the auto-connect path in handleScanResult.
     */
    private Set<String> mPetzlAdressAlreadyBonded;

    /**
     * Toggles the adapter only when the requested state differs from the current one and returns
     * the adapter's enable or disable result; otherwise returns true. Both calls are asynchronous,
     * so true means the request was accepted, not that the state has changed.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = ba.isEnabled();
        if (enable && !isEnabled) return ba.enable();
        if (!enable && isEnabled) return ba.disable();
        return true;
    }

    /**
     * Requests the adapter off, then requests it on again from a Timer thread 200 ms later.
     */
    public static void switchOffOnBle() {
        setBluetooth(false);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                setBluetooth(true);
            }
        }, 200);
    }

    /**
     * Does nothing when no view has focus, because hiding the keyboard needs the focused view's
     * window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void setIsConnected(boolean isConnected) {
        LampActivity.isConnected = isConnected;
    }

    /**
     * Static, so the block applies to whichever LampActivity handles the next scan or disconnect.
     */
    public static void setBlockNextAutoTriggerOnScan(boolean mBlockNextAutoTriggerOnScan) {
        LampActivity.mBlockNextAutoTriggerOnScan = mBlockNextAutoTriggerOnScan;
    }

    /**
     * Callback for the older adapter scan that startScan uses at API 21 and below; it passes the
     * raw record straight to handleScanResult.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, scanRecord);
        }
    };
    /**
     * Binding callback for BluetoothLeService. When the service connects, a queued device takes
     * priority over starting a scan.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BluetoothLeService.LocalBinder to reach the service object
            // directly.
            mBLEService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBLEService.initialize()) {
                Log.e(TAG, "couldn't initialize ble service");
            } else if (mustCoDevice != null) {
                doConnect(mustCoDevice);
                mustCoDevice = null;
            } else {
                onServiceBinded();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("onServiceDisconnected", "onServiceDisconnected");
            // Detaches the service from the current device. A null mBLEService then makes
            // startScan, stopScan and connect take their no-service paths.
            if (mVirtualDevice != null)
                mVirtualDevice.setBleService(null);
            mBLEService = null;
        }
    };

    /**
     * With isDisconnectingReactik set, scanning waits 4000 ms and then runs only outside
     * ChooseLampActivity and ProfilActivity; otherwise it runs at once. In both cases a set
     * mBlockNextAutoTriggerOnScan turns the call into stopScan.
     */
    protected void onServiceBinded() {
        if (isDisconnectingReactik) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(LampActivity.this instanceof ChooseLampActivity) && !(LampActivity.this instanceof ProfilActivity)) {

                        scan(!mBlockNextAutoTriggerOnScan);
                    }
                }
            }, 4000);
        } else {
            scan(!mBlockNextAutoTriggerOnScan);
        }
    }

    /**
     * Creates a Handler on a new HandlerThread when none exists. Once resetService assigns a
     * main-looper Handler, tasks posted here run on the UI thread instead.
     */
    public Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    /**
     * Rebuilds the link to the service. It unbinds (ignoring failure if not bound), recreates the
     * scan callback, re-registers the current device's GATT receiver and observer, optionally
     * scans, then binds again. The scan runs before the rebind, so it uses whatever mBLEService is
     * set at that moment.
     */
    public void resetService(boolean scan) {
        Log.d("resetService", "resetService called");
        try {
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initCallBack();
        if (mVirtualDevice != null) {
            broadcastReceiver = mVirtualDevice.getGattUpdateReceiver();
            registerReceiver(broadcastReceiver, LampVirtualDevice.makeGattUpdateIntentFilter());
            isRegistered = true;
            mVirtualDevice.addObserver(this);
        }

        if (BleUtils.isBleAvailable(this) && scan)
            scan(!mBlockNextAutoTriggerOnScan);

        // From here on getHandler returns this main-thread Handler, so the scan-stop and
        // lamp-count tasks run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.gattServiceIntent = new Intent(this, BluetoothLeService.class);
        try {
            bindService(this.gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when exactly two lamps were collected. Because devices is keyed by name,
     * the two names already differ, but the case-insensitive comparison still returns false for
     * names that differ only in case; for example, entries "A" and "a" give false.
     */
    public boolean isDifferentLamps() {
        if (devices.size() != 2) return false;
        ArrayList<BluetoothDevice> foundDevices = new ArrayList<>(devices.values());
        BluetoothDevice device1 = foundDevices.get(0);
        BluetoothDevice device2 = foundDevices.get(1);
        return ((device1 != null || device2 != null) && (device1 == null || device2 == null || !device1.getName().equalsIgnoreCase(device2.getName())));
    }

    /**
     * A listener already in the list is ignored, so it is handed each new device only once.
     */
    public void addOnVirtualDeviceCreate(OnVirtualDeviceCreate onVirtualDeviceCreate) {

        if (!mOnVirtualDeviceCreate.contains(onVirtualDeviceCreate))
            mOnVirtualDeviceCreate.add(onVirtualDeviceCreate);
    }

    public void removeOnVirtualDeviceCreate(OnVirtualDeviceCreate onVirtualDeviceCreate) {
        mOnVirtualDeviceCreate.remove(onVirtualDeviceCreate);
    }

    public void setOnSeveralBondedLampDetected(OnSeveralBondedLampDetected onSeveralBondedLampDetected) {
        this.mOnSeveralBondedLampDetected = onSeveralBondedLampDetected;
    }

    public LampVirtualDevice getVirtualDevice() {
        return mVirtualDevice;
    }

    /**
     * Notified when the delayed check in handleScanResult finds two bonded lamps with different
     * names, on whichever thread handler runs.
     */
    private OnSeveralBondedLampDetected mOnSeveralBondedLampDetected;

    /**
     * Handles one advertisement per address per scan. If the service is already connected or
     * connecting, the scan stops. Otherwise the record must be long enough and carry the
     * START_NAME_PETZL_DEVICE prefix, and the device must have a name, before its fid is stored
     * and the bonded set decides what happens next.
     */
    private void handleScanResult(final BluetoothDevice device, byte[] scanRecord) {

        if (mDeviceAddresses.contains(device.getAddress()))
            return;

        Log.i(TAG, "device_found: " + device.getAddress() + ":" + device.getName());
        mDeviceAddresses.add(device.getAddress());

        // Service status 2: connected, 1: connecting
        if (mBLEService.getStatus() == BluetoothLeService.STATE_CONNECTED || mBLEService.getStatus() == BluetoothLeService.STATE_CONNECTING) {
            if (isConnected) {
                Log.v(TAG, "ALREADY_CONNECTED");
            } else {
                Log.v(TAG, "ALREADY_CONNECTING");
            }
            // stopScan also clears devices and mDeviceAddresses, so the next scan handles every
            // device afresh.
            stopScan();
            return;
        }
        final String name = device.getName();
        String scanRecordHex = BleUtils.byteArrayToString(scanRecord);
        // substring(54, 62) needs at least 62 characters, so shorter records are dropped before
        // slicing.
        if (scanRecordHex.length() < 62) {
            Log.v(TAG, "Invalid scan record size");
            return;
        }
        // Hex chars 54..62 of the scan record: device id prefix, then the byte-swapped fid
        final String startName = scanRecordHex.substring(54, 62);
        final String deviceIdPrefix = startName.substring(0, 4);
        // The last two character pairs are swapped. For startName "abcdefgh", the prefix is "abcd"
        // and the fid is "ghef".
        final String fid = startName.substring(6, 8) + startName.substring(4, 6);

        if (name != null && deviceIdPrefix.equals(START_NAME_PETZL_DEVICE)) {
            Log.i(TAG, "Found Petzl device " + device.getAddress() + ":" + device.getName());
            this.fids.put(device, fid);
            // With exactly one bonded lamp, the device is connected at once, unless it is not that
            // bonded lamp or auto-connect is blocked.
            if (mPetzlAdressAlreadyBonded.size() == 1) {
                if (!mPetzlAdressAlreadyBonded.contains(device.getAddress()) || mBlockNextAutoTriggerOnScan) {
                    Log.w(TAG, "Not bonded device");
                    return;
                }
                Log.v(TAG, "auto_connect");
                stopScan();
                connect(device);
            } else if (mPetzlAdressAlreadyBonded.size() > 1) {
                Log.v(TAG, "several_petzl");
                if (!mPetzlAdressAlreadyBonded.contains(device.getAddress())) {
                    Log.w(TAG, "Not bonded device");
                    return;
                }
                // A name already collected is skipped, so each name schedules only one delayed
                // check.
                if (devices == null || devices.containsKey(device.getName())) {
                    Log.w(TAG, "No devices or device not known");
                    return;
                }
                devices.put(device.getName(), device);
                int time;

                // The delay is 4000 ms below Lollipop and 2000 ms from Lollipop on, measured from
                // this result rather than from the start of the scan.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    time = mScanInterval;
                } else {
                    time = mScanInterval / 2;
                }

                // If only one lamp has arrived when the check runs, it is connected unless
                // abortConnection or the block is set. Otherwise the listener is told when
                // isDifferentLamps holds. A check that runs after stopScan sees an empty map, so
                // isDifferentLamps is false and nothing happens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (devices.size() == 1) {
                            if (!abortConnection && !mBlockNextAutoTriggerOnScan) {
                                Log.v(TAG, "auto_connect");
                                stopScan();
                                connect(device);
                            }
                        } else {
                            if (isDifferentLamps() && mOnSeveralBondedLampDetected != null)
                                mOnSeveralBondedLampDetected.severalBondedLampDetected();
                        }
                    }
                }, time);
            } else {
                Log.w(TAG, "mPetzlAdressAlreadyBonded.size: " + mPetzlAdressAlreadyBonded.size());
            }
        }
    }

    public LampVirtualDevice getOldVirtualDevice() {
        return mOldVirtualDevice;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Builds a fresh ScanCallback only above Lollipop, matching the version tests in startScan and
     * stopScan; lower versions use leScanCallback. stopScan nulls this callback, so it has to be
     * rebuilt before the next modern scan.
     */
    private void initCallBack() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // An absent scan record is passed on as an empty array rather than null.
                    byte[] scanRecordByte = new byte[0];
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord != null)
                        scanRecordByte = scanRecord.getBytes();
                    handleScanResult(result.getDevice(), scanRecordByte);
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCallBack();
        if (gattServiceIntent == null) {
            gattServiceIntent = new Intent(this, BluetoothLeService.class);
        }
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mBluetoothAdapter = BleUtils.getBluetoothAdapter(getBaseContext());
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initCallBack();

        if (mVirtualDevice != null) {
            if (broadcastReceiver == null && !isRegistered)
                broadcastReceiver = mVirtualDevice.getGattUpdateReceiver();
            registerReceiver(broadcastReceiver, LampVirtualDevice.makeGattUpdateIntentFilter());
            isRegistered = true;
            mVirtualDevice.addObserver(this);
        }
        IntentFilter intents = new IntentFilter();
        intents.addAction(BluetoothLeService.DEVICE_AUTH_NEEDED);
        intents.addAction(BluetoothLeService.DEVICE_AUTH_COMPLETE);
        registerReceiver(mBondReceiver, intents);
        mBondReceiverRegistered = true;
    }

    /**
     * Walks the view tree recursively and gives every view except an EditText a touch listener
     * that hides the keyboard. Returning false lets the touch go on to the view's own handling.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(LampActivity.this);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Lets onPause unregister mBondReceiver only after onResume has registered it.
     */
    private boolean mBondReceiverRegistered = false;
    /**
     * Either auth broadcast from BluetoothLeService shows that bonding has begun, so
     * isBeforeBonded is cleared.
     */
    private BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case BluetoothLeService.DEVICE_AUTH_COMPLETE:
                case BluetoothLeService.DEVICE_AUTH_NEEDED:
                    isBeforeBonded = false;
                    break;
            }
        }
    };

    /**
     * Undoes onResume before the activity leaves the foreground: it unregisters both receivers,
     * detaches this observer from the device and stops any running scan. Failures while
     * unregistering are caught so the rest of the teardown still runs.
     */
    @Override
    protected void onPause() {
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
                isRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mBondReceiverRegistered) {
            try {
                unregisterReceiver(mBondReceiver);
            } catch (Exception e) {
                // receiver may already be unregistered
            }
            mBondReceiverRegistered = false;
        }
        if (mVirtualDevice != null) {
            try {
                if (broadcastReceiver == null && isRegistered) {
                    broadcastReceiver = mVirtualDevice.getGattUpdateReceiver();
                    unregisterReceiver(broadcastReceiver);
                    isRegistered = false;
                }
                mVirtualDevice.deleteObserver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopScan();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        broadcastReceiver = null;
        if (handler.getLooper() != Looper.getMainLooper()) handler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    protected DBInfo getDBInfo() {
        return InfoDataBase.getInstance();
    }

    /**
     * With disconnectCurrent true, the current lamp is disconnected and auto-connect on the next scan is blocked.
     * The new address is connected 1000 ms later, which leaves time for the disconnect. The device
     * is looked up among bonded devices first, then among non-bonded ones.
     */
    public final void connect(String adresseMac, boolean disconnectCurrent) {
        // mVirtualDevice is cleared before the delayed connect, so doConnect builds a fresh
        // wrapper for the new address.
        if (disconnectCurrent) {
            mBlockNextAutoTriggerOnScan = true;
            mVirtualDevice.disconnect();
            isConnected = false;
            mVirtualDevice = null;

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    BluetoothDevice device = BleDevicesManager.getInstance().getDeviceByAddress(adresseMac);
                    if (device == null) {
                        device = BleDevicesNotBoundedManager.getInstance().getDeviceByAddress(adresseMac);
                    }
                    connect(device);
                }
            }, 1000);
        } else if (!TabHostActivity.getInstance().isConnecting() && !isConnected()) {
            BluetoothDevice device = BleDevicesManager.getInstance().getDeviceByAddress(adresseMac);
            if (device == null) {
                device = BleDevicesNotBoundedManager.getInstance().getDeviceByAddress(adresseMac);
            }
            connect(device);
        }
    }

    /**
     * Queues the device in mustCoDevice while the service is unbound and connects at once
     * otherwise; a second call before binding replaces the queued device.
     */
    private void connect(BluetoothDevice bluetoothDevice) {
        if (mBLEService == null) {
            Log.w(TAG, "mustCoDevice ?");
            mustCoDevice = bluetoothDevice;
        } else {
            Log.w(TAG, "doConnect");
            doConnect(bluetoothDevice);
        }
    }

    /**
     * Builds a virtual device for the lamp and starts connecting. A pending isDisconnectingReactik
     * consumes this call and only resets the flags. TabHostActivity's connecting flag works as a
     * lock: nothing happens while it is set, it is set here, and update, stopScan or the
     * already-connected branch release it.
     */
    private void doConnect(BluetoothDevice bluetoothDevice) {
        if (isDisconnectingReactik) {
            Log.w(TAG, "isDisconnectingReactik");
            isDisconnectingReactik = false;
            mBlockNextAutoTriggerOnScan = false;
            isConnecting = false;
            isConnected = false;
            BleConnectionManager.getInstance().setIsScanning(false);
            return;
        }

        TabHostActivity tabHostActivity = TabHostActivity.getInstance();
        if (tabHostActivity == null || tabHostActivity.isConnecting()) {
        } else {
            Log.d(TAG, "OK, not yet connecting");
            isConnecting = false;
            tabHostActivity.setConnecting(true);
            // status stays -1 when no service is bound, so the already-connected branch is
            // skipped.
            int status = -1;
            BluetoothLeService service = getBLEService();
            if (service != null) status = service.getStatus();

            if (status == BluetoothLeService.STATE_CONNECTED) {
                Log.d(TAG, "already connected");
                TabHostActivity.getInstance().setConnecting(false);
                stopScan();
                // Replays the current isConnected as a connection-state event, so update takes its
                // connected path for the existing link.
                update(null, new BleResponseData(BleResponseData.CONNECTION_STATE, isConnected));
                return;
            }

            mOldVirtualDevice = null;
            // The class follows SoftwareInfo.isNao applied to the fid recorded while scanning:
            // true gives NaoPlusVirtualDevice, anything else TikkaRVirtualDevice.
            if (!SoftwareInfo.isNao(fids.get(bluetoothDevice))) {
                mVirtualDevice = new TikkaRVirtualDevice(LampActivity.this, bluetoothDevice);
                Log.d(TAG, "REACTIK+ device");
            } else {
                mVirtualDevice = new NaoPlusVirtualDevice(LampActivity.this, bluetoothDevice);
                Log.d(TAG, "NAO+ device");
            }

            if (bluetoothDevice != null) {
                mVirtualDevice.setmLampNameWithoutSendSync(bluetoothDevice.getName());
            }

            mVirtualDevice.setBleService(mBLEService);
            Log.d(TAG, "BLEService setted");
            Log.d(TAG, "isregistered: " + isRegistered);
            // Registration is skipped when a receiver is already recorded as registered.
            if (broadcastReceiver == null || !isRegistered) {
                try {
                    Log.d(TAG, "broadcastreceiver registered");
                    broadcastReceiver = mVirtualDevice.getGattUpdateReceiver();
                    registerReceiver(broadcastReceiver, LampVirtualDevice.makeGattUpdateIntentFilter());
                    isRegistered = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mVirtualDevice.addObserver(this);

            // Each listener gets the new device as an extra Observable to subscribe to.
            if (!mOnVirtualDeviceCreate.isEmpty()) {
                for (OnVirtualDeviceCreate onVirtualDeviceCreate : mOnVirtualDeviceCreate) {
                    onVirtualDeviceCreate.setOtherObserver(mVirtualDevice);
                }
            }

            showProgressDialog();

            mVirtualDevice.connect();

            // The UI-thread task blocks auto-connect from later scans while this attempt runs, and
            // the timer checks 20000 ms later whether the dialog is still up.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBlockNextAutoTriggerOnScan = true;
                    }
                });
                // Give up connecting if the progress dialog is still shown after 20 seconds
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopProgressDialog();
                                }
                            });
                            Log.i(TAG, "Force stop connecting");
                            // If the lamp is still not connected, the service is re-initialised
                            // and its device cache refreshed. When mOldVirtualDevice exists with
                            // android4DecoBonding false, AppairageProblemeActivity opens with the
                            // product name and the error flag.
                            if (!isConnected()) {
                                mBLEService.initialize();
                                mBLEService.refreshDeviceCache();
                                initCallBack();

                                if (mOldVirtualDevice != null && !mOldVirtualDevice.android4DecoBonding) {
                                    Intent intent = new Intent(getBaseContext(), AppairageProblemeActivity.class);
                                    LampVirtualDevice virtualDevice = getOldVirtualDevice();
                                    intent.putExtra(AppairageProblemeActivity.INTENT_PRODUCT_NAME, virtualDevice == null ? "" : virtualDevice.getProductName());
                                    intent.putExtra(AppairageProblemeActivity.INTENT_ERREUR, true);
                                    startActivity(intent);
                                    mOldVirtualDevice.android4DecoBonding = false;
                                }
                            }
                        }
                    }
                }, 20000);
            }
        }
    }

    /**
     * The argument becomes mBlockNextAutoTriggerOnScan, so passing true stops update from
     * rescanning after this disconnect. The device is told to disconnect only while isConnected is
     * set.
     */
    public final void disconnect(boolean disconnectDeviceNotBondedAndConnect) {
        mBlockNextAutoTriggerOnScan = disconnectDeviceNotBondedAndConnect;
        if (isConnected && mVirtualDevice != null)
            mVirtualDevice.disconnect();
    }

    /**
     * This activity uses no database results, so the three result callbacks stay empty.
     */
    @Override
    public <T extends Model> void useDatas(int id, ArrayList<T> datas) {

    }

    @Override
    public <T extends Model> void useData(int id, T data) {

    }

    @Override
    public void useCursor(int id, Cursor cursor) {

    }

    /**
     * Handles BleResponseData from the virtual device or from doConnect. For CONNECTION_STATE it
     * stores the flag and forwards it to listeners that are Observers, then branches on the
     * service's own status rather than the flag. Anything but STATE_CONNECTED releases the device
     * and either rescans or uses up the block; STATE_CONNECTED marks the lamp connected and ends
     * the connecting state.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!(data instanceof BleResponseData))
            return;

        BleResponseData bleResponseData = (BleResponseData) data;
        switch (bleResponseData.getType()) {
            case BleResponseData.CONNECTION_STATE:
                isConnected = ((boolean) bleResponseData.getData());
                for (OnVirtualDeviceCreate onVirtualDeviceCreate : mOnVirtualDeviceCreate) {
                    if (onVirtualDeviceCreate instanceof Observer) {
                        ((Observer) onVirtualDeviceCreate).update(null, new BleResponseData(BleResponseData.CONNECTION_STATE, isConnected));
                    }
                }
                if (mBLEService.getStatus() != BluetoothLeService.STATE_CONNECTED) {
                    LightUtils.setIsConnected(false, mVirtualDevice);

                    try {
                        if (mVirtualDevice != null) {
                            if (broadcastReceiver == null) {
                                broadcastReceiver = mVirtualDevice.getGattUpdateReceiver();
                            }
                        }
                        unregisterReceiver(broadcastReceiver);
                        broadcastReceiver = null;
                        isRegistered = false;
                    } catch (Exception ignored) {
                    }
                    if (mVirtualDevice != null) {
                        // Removing the name lets the same lamp be collected again in a later scan,
                        // and the released device stays in mOldVirtualDevice for the timeout in
                        // doConnect.
                        devices.remove(mVirtualDevice.getDevice().getName());
                        mVirtualDevice.deleteObservers();
                        mOldVirtualDevice = mVirtualDevice;
                        mVirtualDevice = null;
                    }

                    // A block set by a deliberate disconnect suppresses one rescan and is then
                    // cleared.
                    if (!mBlockNextAutoTriggerOnScan) {
                        initCallBack();
                        startScan();
                    } else {
                        mBlockNextAutoTriggerOnScan = false;
                    }
                    if (mProgressDialog != null)
                        mProgressDialog.dismiss();
                    mProgressDialog = null;

                } else {
                    // Only this LightUtils call is posted to the UI thread; the flags below are
                    // set on the calling thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LightUtils.setIsConnected(true, mVirtualDevice);
                        }
                    });
                    isConnecting = false;
                    TabHostActivity.getInstance().setConnecting(false);
                    mBlockNextAutoTriggerOnScan = false;
                    stopScan();
                    // From ChooseLampActivity, or when TabHostActivity's current item is 4, a
                    // successful connection closes the dialog and opens MainActivity.
                    if (this instanceof ChooseLampActivity || TabHostActivity.getInstance().getCurrentItem() == 4) {
                        stopProgressDialog();
                        startActivity(new Intent(this, MainActivity.class));
                    }
                }
                break;

            case BleResponseData.PROFIL:
                VirtualProfil virtualProfil = (VirtualProfil) bleResponseData.getData();

                // The profile read from the lamp is checked against the saved profiles by
                // Profil.isAnExistingProfil.
                Profil.isAnExistingProfil(this, virtualProfil, mVirtualDevice);
                break;

            case BleResponseData.SECURITY_KEY_RESPONSE_FIRST_BONDING:
            case BleResponseData.SECURITY_KEY_RESPONSE_ALREADY_BONDING:
                // Either security-key answer means bonding went ahead, so isBeforeBonded is
                // cleared and the dialog closes.
                isBeforeBonded = false;
                stopProgressDialog();
                break;
        }
    }

    /**
     * Scans only with a bound service, Bluetooth enabled and no scan already running. The bonded
     * address set is refreshed each time, and an empty set or a link already connected or
     * connecting ends the attempt. Above Lollipop it uses BluetoothLeScanner in low-latency mode
     * with no filters; otherwise it uses the older adapter scan.
     */
    public void startScan() {

        if (mBLEService == null) {
            Log.w(TAG, "Service is not bonded");
            return;
        }

        if (!BLEManager.isEnabled(this)) {
            Log.e(TAG, "BLE disabled");
            stopProgressDialog();
            return;
        }

        if (mScanRunning) {
            Log.d(TAG, "scan.running");
            return;
        }

        mPetzlAdressAlreadyBonded = BleUtils.getBondedAdressPetzl(mBluetoothAdapter);

        if (mPetzlAdressAlreadyBonded.isEmpty()) {
            Log.i(TAG, "No bonded device, stop research");
            stopScan();
            stopProgressDialogOnUi();
            return;
        } else if (mBLEService != null && (mBLEService.getStatus() == BluetoothLeService.STATE_CONNECTED || mBLEService.getStatus() == BluetoothLeService.STATE_CONNECTING)) {
            Log.i(TAG, "Already connected or connecting, stop research");
            stopScan();
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanCallback == null) {
                initCallBack();
            }
            Log.i(TAG, "scan.start.lollipop+");
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(null, scanSettings, scanCallback);
            mScanRunning = true;
        } else {
            Log.i(TAG, "scan.start.retro");
            // startLeScan reports whether the scan started, so mScanRunning stays false if it
            // fails.
            mScanRunning = mBluetoothAdapter.startLeScan(leScanCallback);
        }

        // Stop the scan after the scan interval
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
                // While a connection is pending the dialog is left open; it closes only when the
                // scan ended without a link.
                if (mBLEService != null && (mBLEService.getStatus() == BluetoothLeService.STATE_CONNECTED || mBLEService.getStatus() == BluetoothLeService.STATE_CONNECTING)) {
                    Log.v(TAG, "won't stop dialog: service: " + mBLEService + ", status: " + mBLEService.getStatus());
                    return;
                }
                stopProgressDialog();
            }
        }, mScanInterval);
        // stopScan clears this scanning flag again.
        BleConnectionManager.getInstance().setIsScanning(true);
    }

    /**
     * Callers pass !mBlockNextAutoTriggerOnScan, so a set block stops scanning instead of starting
     * it.
     */
    private void scan(boolean isScan) {
        if (isScan) {
            startScan();
        } else {
            stopScan();
        }
    }

    /**
     * Does nothing without a service or a running scan. Otherwise it clears the per-scan maps,
     * stops whichever scan API startScan used, and releases the connecting state in
     * BleConnectionManager, isConnecting and TabHostActivity. The callback is dropped after
     * stopping, so initCallBack must run before the next modern scan.
     */
    public void stopScan() {

        if (mBLEService == null) {
            Log.w(TAG, "NO_SERVICE");
            return;
        }

        if (!mScanRunning) return;

        devices.clear();
        mDeviceAddresses.clear();

        if (!BLEManager.isEnabled(this)) {
            Log.e(TAG, "BLE disabled");
            stopProgressDialog();
            return;
        }

        if (mBluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (scanner != null && scanCallback != null) {
                    Log.i(TAG, "scan.stop.lollipop+");
                    scanner.stopScan(scanCallback);
                    mScanRunning = false;
                    scanCallback = null;
                } else {
                    Log.e(TAG, "No scanner/calback: " + scanner + ", & callback: " + scanCallback);
                }
            } else {
                Log.i(TAG, "scan.stop.retro");
                mBluetoothAdapter.stopLeScan(leScanCallback);
                mScanRunning = false;
                scanCallback = null;
            }
            BleConnectionManager.getInstance().setIsScanning(false);
            isConnecting = false;
            if (TabHostActivity.getInstance() != null) {
                TabHostActivity.getInstance().setConnecting(false);
            }
        } else {
            Log.e(TAG, "No adapter");
        }
    }

    private void showProgressDialogOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        });
    }

    /**
     * Shows at most one dialog at a time, and off the main thread it reposts itself to the UI
     * thread. Exceptions from showing on a window that can't host a dialog are swallowed.
     */
    public void showProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            showProgressDialogOnUi();
            return;
        }
        try {
            mProgressDialog = BleUtils.createProgressDialog(lampActivity);
            mProgressDialog.show();
        } catch (WindowManager.BadTokenException | IllegalStateException ignored) {
        }
    }

    /**
     * Moves to the UI thread when needed, then keeps the dialog open while the service reports
     * STATE_CONNECTING. Otherwise it cancels and dismisses the dialog and clears the field, so the
     * next showProgressDialog creates a new one.
     */
    public void stopProgressDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            stopProgressDialogOnUi();
            return;
        }

        if (mBLEService != null && mBLEService.getStatus() == BluetoothLeService.STATE_CONNECTING) {
            return;
        }
        if (mProgressDialog != null) {
            try {
                mProgressDialog.cancel();
                mProgressDialog.dismiss();
            } catch (Exception ignored) {
            }
            mProgressDialog = null;
        }
    }

    public void stopProgressDialogOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopProgressDialog();
            }
        });
    }

    public BluetoothLeService getBLEService() {
        return mBLEService;
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Arms the isDisconnectingReactik path: the next service binding delays its scan, and the next
     * doConnect only resets state.
     */
    public void setDisconnectingReactik(boolean disconnectingReactik) {
        isDisconnectingReactik = disconnectingReactik;
    }

    /**
     * Implemented by listeners that also want to observe each new virtual device; those that also
     * implement Observer receive connection-state updates from update.
     */
    public interface OnVirtualDeviceCreate {
        void setOtherObserver(Observable observable);
    }

    /**
     * Called from the delayed check in handleScanResult, on a background HandlerThread until
     * resetService switches handler to the main looper.
     */
    public interface OnSeveralBondedLampDetected {
        void severalBondedLampDetected();
    }
}

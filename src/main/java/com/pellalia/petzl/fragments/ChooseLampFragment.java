/*
 * Scans for Bluetooth LE lamps for a fixed period and lists them for the user to pick one.
 * onCreateView builds the list over mDevices, then scans at once or first asks for Bluetooth and
 * scans if the answer is yes. Each scan result goes through onDeviceFound, which filters lamps,
 * remembers each one's fid by address and appends it to mDevices, the list the adapter shows. A
 * main-thread timer ends the scan. stopScan cancels both the timer and the scan, so a tap or the
 * view going away ends it early.
 */
package com.pellalia.petzl.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.ChooseLampActivity;
import com.pellalia.petzl.activities.LampActivity;
import com.pellalia.petzl.activities.NoLampDetectedActivity;
import com.pellalia.petzl.adapters.BleDevicesListAdapter;
import com.pellalia.petzl.appliances.BleDevicesManager;
import com.pellalia.petzl.appliances.BleDevicesNotBoundedManager;
import com.pellalia.petzl.tools.BleUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The list of the lamps a Bluetooth LE scan finds, in ChooseLampActivity. The lamps found go to
 * BleDevicesManager (bonded) or BleDevicesNotBoundedManager (not bonded); the one the user taps
 * is returned as the activity's result ("mac", "fid", "pos"). When Bluetooth is off the user is
 * asked to turn it on; a scan that finds no lamp opens NoLampDetectedActivity.
 */
public class ChooseLampFragment extends Fragment implements BleDevicesListAdapter.OnRecyclerItemClicked {

    public static final String TAG = ChooseLampFragment.class.getName();

    /**
     * Ties the answer to the Bluetooth enable request to onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * As long as the scan of LampActivity.
     */
    private static final long SCAN_PERIOD = 4000;
    /**
     * Hex chars 54..58 of a lamp's scan record, as LampActivity.handleScanResult checks them.
     */
    private static final String LAMP_ADVERT_ID = "9602";

    /**
     * Implemented by the host activity.
     */
    public interface OnBleDevicesScanFragmentListener {
        void onBleRequestEnableCanceled();
    }

    /**
     * The adapter shows this very list, so a device appended here appears once notifyItemInserted
     * is called. onItemClicked finds the tapped device by the same position.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    /**
     * Fid of each lamp found, keyed by its address, read back when the lamp is tapped.
     */
    private final HashMap<String, String> mFids = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BleDevicesListAdapter mAdapter;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // Results without a scan record cannot be checked and are dropped.
            if (record != null) {
                onDeviceFound(result.getDevice(), record.getBytes());
            }
        }
    };

    private final Runnable mEndOfScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // If nothing was found by the end of the period, the no-lamp screen replaces the host
            // activity.
            if (mDevices.isEmpty()) {
                startActivity(new Intent(getActivity(), NoLampDetectedActivity.class));
                getActivity().finish();
            }
        }
    };

    public static ChooseLampFragment newInstance() {
        return new ChooseLampFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choose_lamp, container, false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.choose_lamp_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new BleDevicesListAdapter(mDevices, this);
        list.setAdapter(mAdapter);

        // The adapter already exists here, which onDeviceFound needs as soon as results arrive.
        if (BleUtils.isBLEEnabled(getActivity())) {
            startScan();
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else {
                ((OnBleDevicesScanFragmentListener) getActivity()).onBleRequestEnableCanceled();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Also cancels the pending end of scan, so it cannot open the no-lamp screen after the
        // view is gone.
        stopScan();
        super.onDestroyView();
    }

    private void startScan() {
        // Lamps from an earlier scan are dropped, so positions in BleDevicesNotBoundedManager
        // match this scan's finds.
        BleDevicesManager.getInstance().clearDevices();
        BleDevicesNotBoundedManager.getInstance().clearDevices();
        // The host must be a LampActivity.
        mScanner = ((LampActivity) getActivity()).getmBluetoothAdapter().getBluetoothLeScanner();
        mHandler.postDelayed(mEndOfScan, SCAN_PERIOD);
        // With no filters, every advertisement reaches the callback, and onDeviceFound does the
        // filtering.
        mScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
    }

    private void stopScan() {
        mHandler.removeCallbacks(mEndOfScan);
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            // Cleared so that a second call, as from onItemClicked then onDestroyView, does not
            // stop the scan twice.
            mScanner = null;
        }
    }

    /**
     * A lamp has a name and, in its scan record, the id 96 02 at bytes 27-28 followed by its fid,
     * low byte first.
     */
    private void onDeviceFound(BluetoothDevice device, byte[] scanRecord) {
        String record = BleUtils.byteArrayToString(scanRecord);
        // There are two hex chars per byte, so the id at bytes 27-28 is chars 54..57 and the fid
        // needs chars up to 61. A shorter record, a nameless device or one already listed is
        // skipped.
        if (device.getName() == null || record.length() < 62 || !record.substring(54, 58).equals(LAMP_ADVERT_ID)
                || mAdapter.hasDevice(device)) {
            return;
        }
        // The two fid bytes are swapped back to high byte first: chars "3412" at 58..61 give the
        // fid "1234".
        mFids.put(device.getAddress(), record.substring(60, 62) + record.substring(58, 60));
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            BleDevicesManager.getInstance().addDevice(device);
        } else {
            BleDevicesNotBoundedManager.getInstance().addDevice(device);
        }
        mDevices.add(device);
        mAdapter.notifyItemInserted(mDevices.size() - 1);
    }

    /**
     * TabHostActivity finds a bonded lamp by its address and the others by their position in
     * BleDevicesNotBoundedManager.
     */
    @Override
    public void onItemClicked(View v, int position) {
        BluetoothDevice device = mDevices.get(position);
        stopScan();
        Intent data = new Intent();
        data.putExtra(ChooseLampActivity.INTENT_OUT_MAC_ADDRESS, device.getAddress());
        data.putExtra(ChooseLampActivity.INTENT_OUT_FID, mFids.get(device.getAddress()));
        // A device not in that list gives -1, from List.indexOf.
        data.putExtra(ChooseLampActivity.INTENT_OUT_POS, BleDevicesNotBoundedManager.getInstance().getDevices().indexOf(device));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}

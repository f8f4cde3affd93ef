/*
 * Drives one lamp model over Bluetooth Low Energy by turning each request into a write queued on
 * the inherited mBleService. Every request method does nothing while mBleService is null. Each
 * passes this object as the OnCommunicationListener for the reply. Besides battery and
 * software-info reads and the security key write, the methods cover boot-byte, reset, query,
 * unlock, erase, start, program, verify and end commands, all on the battery service's write
 * characteristic.
 */
package com.pellalia.petzl.appliances.tikkaR;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.quadera.ble.queue.OnCommunicationListener;
import com.pellalia.petzl.appliances.GattAttributes;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.RequestCodeDictionnary;

import java.util.Timer;
import java.util.TimerTask;

public class TikkaRVirtualDevice extends LampVirtualDevice implements OnCommunicationListener {

    /**
     * Hex string written as-is to the security characteristic by writeSecurityKey.
     */
    private static final String SECURITY_CHARACTERISTIC_KEY_VALUE = "5065747a6c5f33383932305f";

    public TikkaRVirtualDevice(Context context, BluetoothDevice bluetoothDevice) {
        super(context, bluetoothDevice);
    }

    @Override
    public void requestBatteryInfo() {
        // The battery-info code is requested with flag true and this model's battery type, whereas
        // the programming commands below pass false.
        if (mBleService != null)
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeBatteryInfo(true, RequestCodeDictionnary.TypeBatterie.BatterieTikkaR), this);
    }

    @Override
    public void writeSecurityKey() {
        // mKeySent stays clear while mBleService is null, so the key is sent on a later call.
        if (mKeySent == false && mBleService != null) {
            // The write runs 100 ms later on a new Timer thread. mKeySent is set right away, so
            // calls made before the timer fires do not queue the key a second time.
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mBleService.enqueueOperation(GattAttributes.UUID_SECURITY_SERVICE, GattAttributes.UUID_SECURITY_WRITE_CHARACTERISTIC, SECURITY_CHARACTERISTIC_KEY_VALUE, TikkaRVirtualDevice.this);
                }
            };
            timer.schedule(timerTask, 100);
            mKeySent = true;
        }
    }

    @Override
    public void requestBatterieSoftwareInfo() {
        if (mBleService != null)
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeSoftBatteryInfo(true,RequestCodeDictionnary.TypeBatterie.BatterieTikkaR), this);
    }

    @Override
    public String getProductName() {
        return "REACTIK+";
    }


    @Override
    public void requestSetBootByteLoader(){
        // The boot-byte, reset, unlock, erase, start and end commands each send only their request
        // code, with no payload.
        if (mBleService != null){
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getSetBootloaderByte(false), this);
        }
    }

    @Override
    public void requestResetAccuDevice() {
        if (mBleService != null)
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeResetBatteryDevice(false), this);
    }

    @Override
    public void requestQueryDevice() {
        // The query command is its code followed by a single zero byte, "00".
        if (mBleService != null)
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeQueryDevice(false) + "00", this);
    }

    @Override
    public void requestUnlockDevice() {
        if (mBleService != null){
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, RequestCodeDictionnary.getCodeUnlockDevice(false), this);
        }
    }

    @Override
    public void requestEraseDevice(){
        if (mBleService != null){
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,RequestCodeDictionnary.getCodeEraseDevice(false), this);
        }
    }

    @Override
    public void requestStartProgram(){
        if (mBleService != null){
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,RequestCodeDictionnary.getCodeStartProgram(false), this);
        }
    }

    @Override
    public void requestProgram(String chunk){
        if (mBleService != null){
            // chunk is appended unchanged after the program code and sent in the same write.
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,RequestCodeDictionnary.getCodeProgram(false)+chunk, this);
        }
    }

    @Override
    public void requestVerify(String hash){
        if (mBleService != null){
            // hash is appended unchanged after the verify code and sent in the same write.
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,RequestCodeDictionnary.getCodeVerify(false)+hash, this);
        }
    }

    @Override
    public void requestEndProgram(){
        if (mBleService != null){
            mBleService.enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC,RequestCodeDictionnary.getCodeEndProgram(false), this);
        }
    }
}

/*
 * Handles the reply to an unlock request by setting the device's programming state to unlocked,
 * whatever the frame holds, then logging a debug line.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class UnlockDeviceBLEDataParser extends BleDataParser {

    private static final String TAG = "UnlockDeviceBLEDataParser";

    @Override
    public void parseData(String requestCode, LampVirtualDevice lampVirtualDevice, String trame) {
        lampVirtualDevice.setProgramState(LampVirtualDevice.AccuProgramState.ProgramStateUnlocked);
        LogUtils.logDebug(TAG,"");
    }
}

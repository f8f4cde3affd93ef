/*
 * Handles the reply to a start-program request by setting the device's programming state to
 * started, whatever the frame holds, then logging a debug line.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class StartProgramBLEDataParser extends BleDataParser{

    private static final  String TAG = "StartProgramBLEDataParser";

    @Override
    public void parseData(String key, LampVirtualDevice lampVirtualDevice, String value) {
        lampVirtualDevice.setProgramState(LampVirtualDevice.AccuProgramState.ProgramStateProgramStarted);
        LogUtils.logDebug(TAG, "received ProgramStateProgram trame");
    }
}

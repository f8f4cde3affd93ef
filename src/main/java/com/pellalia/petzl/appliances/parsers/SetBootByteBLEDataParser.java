/*
 * Handles the reply to a boot-byte request by moving the programming state to the first reset. The
 * frame content is not read.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class SetBootByteBLEDataParser extends BleDataParser {

    private static final String TAG = "SetBootByteBLEDataParser";


    @Override
    public void parseData(String key, LampVirtualDevice device, String value) {
        // While a program is started, the reply leaves the state unchanged. Every other state
        // moves to the first-reset state.
        if(device.getProgramState() != LampVirtualDevice.AccuProgramState.ProgramStateProgramStarted ){
            device.setProgramState( LampVirtualDevice.AccuProgramState.ProgramStateFirstReset);
        }
        LogUtils.logDebug(TAG,"");
    }
}

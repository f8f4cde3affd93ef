/*
 * Handles the reply to a reset request by moving the lamp's programming state machine on. The
 * frame content is ignored, and the next state depends only on whether programming has already
 * ended.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class ResetAccuDeviceBLEDataParser extends BleDataParser{

    private static final String TAG = AccuNameBLEDataParser.class.getSimpleName();

    @Override
    public void parseData(String requestCode, LampVirtualDevice lampVirtualDevice, String trame) {
        // Before programming has ended, the reply leads to the naming step. After it has ended,
        // the device is marked as reset.
        if(lampVirtualDevice.getProgramState() != LampVirtualDevice.AccuProgramState.ProgramStateProgramEnded ){
            lampVirtualDevice.setProgramState( LampVirtualDevice.AccuProgramState.ProgramStateNameAQ);
        }else{
            lampVirtualDevice.setProgramState(LampVirtualDevice.AccuProgramState.ProgramStateResetDevice);
        }

        LogUtils.logDebug(TAG,"");
    }
}

/*
 * Passes the reply to a verify request, unchanged, to the shared DfuAccuManager instance for
 * checkVerifyAnswer. The device and key arguments are not used.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.dfu_accu.DfuAccuManager;
import com.pellalia.petzl.tools.LogUtils;

public class VerifyProgramBLEDataParser extends BleDataParser{
    
    private static final String TAG = "VerifyProgramBLEDataParser";
    
    
    @Override
    public void parseData(String key, LampVirtualDevice lampVirtualDevice, String value) {
        DfuAccuManager.getInstance().checkVerifyAnswer(value);
        LogUtils.logDebug(TAG,"");
    }
}

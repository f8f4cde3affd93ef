/*
 * Marks the device as erased on any reply it handles. The payload is not read, the previous state
 * is overwritten unconditionally, and an empty debug line is logged.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateErasedDevice;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class EraseDeviceBLEDataParser extends BleDataParser {

	private static final String TAG = EraseDeviceBLEDataParser.class.getSimpleName();

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {
		
		device.setProgramState(ProgramStateErasedDevice);
		LogUtils.logDebug(TAG, "");
		
	}

}

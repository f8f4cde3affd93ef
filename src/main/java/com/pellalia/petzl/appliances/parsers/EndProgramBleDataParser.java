/*
 * Marks the program as ended on the device as soon as this reply arrives, whatever its payload or
 * the previous state, then writes an empty debug log line.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateProgramEnded;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class EndProgramBleDataParser extends BleDataParser {

	private static final String TAG = EndProgramBleDataParser.class.getSimpleName();

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {
		
		device.setProgramState(ProgramStateProgramEnded);
		LogUtils.logDebug(TAG, "");
		
	}

}

/*
 * Moves the device to the program-started state on any reply it handles, ignoring the payload and
 * the previous state, and writes an empty debug log line.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateProgramStarted;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class ProgramStateBLEPDataParser  extends BleDataParser {

	private static final String TAG = ProgramStateBLEPDataParser.class.getSimpleName();

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {
		
		device.setProgramState(ProgramStateProgramStarted);
		LogUtils.logDebug(TAG, "");
		
	}

}

/*
 * Moves the device to the CodeLampe program state on any reply, whatever the payload or the state
 * it was in, and writes an empty debug log line.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateCodeLampe;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class CodeDeviceBLEDataParser extends BleDataParser {

	private static final String TAG = CodeDeviceBLEDataParser.class.getSimpleName();

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {
		device.setProgramState(ProgramStateCodeLampe);
		LogUtils.logDebug(TAG, "");
		
	}

}

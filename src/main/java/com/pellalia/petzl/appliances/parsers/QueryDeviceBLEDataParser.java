/*
 * Moves the device to the query-device program state on any reply, ignoring the payload and the
 * state it was in, then writes an empty debug log line.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateQueryDevice;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class QueryDeviceBLEDataParser extends BleDataParser {

	private static final String TAG = QueryDeviceBLEDataParser.class.getSimpleName();

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {
		device.setProgramState(ProgramStateQueryDevice);
		LogUtils.logDebug(TAG, "");
		
	}

}

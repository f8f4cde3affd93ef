/*
 * Advances the battery programming sequence when a name reply arrives; the payload is not read.
 */
package com.pellalia.petzl.appliances.parsers;

import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateBootByte;
import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateCodeDevice;
import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateCodeLampe;
import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateNameAQ;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.tools.LogUtils;

public class AccuNameBLEDataParser extends BleDataParser {

	private static final String TAG = AccuNameBLEDataParser.class.getSimpleName();

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {
		// The step taken depends on the current state: NameAQ moves to CodeDevice and CodeLampe
		// moves to BootByte. Any other state is left unchanged, and only the log line is written.
		if(device.getProgramState() == ProgramStateNameAQ){
			device.setProgramState(ProgramStateCodeDevice);
		} else if(device.getProgramState() == ProgramStateCodeLampe){
			device.setProgramState(ProgramStateBootByte);
		}
		LogUtils.logDebug(TAG, "");
		
	}

}

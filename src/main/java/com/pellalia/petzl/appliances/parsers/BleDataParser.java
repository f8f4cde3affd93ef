/*
 * Common contract: each parser takes a command id, the target device and the hex payload.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;

public abstract class BleDataParser {
	
	public static final int CMD_ID_BYTES_NUMBER = 2;
	
	public abstract void parseData(String cmdId, LampVirtualDevice device, String data);

}

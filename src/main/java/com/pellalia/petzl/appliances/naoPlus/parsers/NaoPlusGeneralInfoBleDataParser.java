/*
 * Logs the raw payload, then takes its first two bytes as two 2-character hex strings, left
 * unconverted, and writes them to the device as general info. The payload needs at least four
 * characters; shorter input throws StringIndexOutOfBoundsException from within the catch block, so
 * the exception reaches the caller.
 */
package com.pellalia.petzl.appliances.naoPlus.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusGeneralInfo;
import com.pellalia.petzl.appliances.parsers.BleDataParser;
import com.pellalia.petzl.tools.LogUtils;

public class NaoPlusGeneralInfoBleDataParser extends BleDataParser {

	private static final String TAG = NaoPlusGeneralInfoBleDataParser.class.getSimpleName(); 
	private static final int DATA_BYTES_NB = 1;

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {

		LogUtils.logDebug(TAG,"General info received : "+data);

		try {
			throw new IllegalStateException("ICI2");
		} catch (IllegalStateException e) {
			e.printStackTrace();

			int cpt = 0;
			String state = data.substring(cpt, 
					cpt += DATA_BYTES_NB*2);

			String state2 = data.substring(cpt, 
					cpt += DATA_BYTES_NB*2);


			device.writeGeneralInfoFromBleParser(new NaoPlusGeneralInfo(
					state,
					state2));
		}

	}
}

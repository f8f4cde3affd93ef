package com.pellalia.petzl.appliances.naoPlus.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusInfoBattery;
import com.pellalia.petzl.appliances.parsers.BleDataParser;
import com.pellalia.petzl.tools.BleUtils;

/**
 * Reads a fixed battery info frame of 14 bytes as 28 hex characters: three 4-byte little-endian
 * counters, one charge state byte kept as raw hex, then one ageing byte. A shorter string throws
 * StringIndexOutOfBoundsException before anything is written to the device.
 */
public class NaoPlusBatteryInfoBleDataParser extends BleDataParser {
	
	private static final int LAST_CPT_FUEL_BYTES_NB = 4;
	private static final int MAX_CPT_FUEL_BYTES_NB = 4;
	private static final int TOTAL_CHARGE_BYTES_NB = 4;
	private static final int CHARGE_STATE_BYTES_NB = 1;
	private static final int AGEING_BYTES_NB = 1;

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {

		// cpt is a hex character offset, so each field advances it by bytes times 2.
		int cpt = 0;
		
		long lastCptFuel = BleUtils.hexToIntegerLittleEndian(data.substring(cpt, 
				cpt += LAST_CPT_FUEL_BYTES_NB*2));

		long maxCptFuel = BleUtils.hexToIntegerLittleEndian(data.substring(cpt, 
				cpt += MAX_CPT_FUEL_BYTES_NB*2));
		
		int totalCharge = (int) BleUtils.hexToIntegerLittleEndian(data.substring(cpt, 
				cpt += TOTAL_CHARGE_BYTES_NB*2));
		
		// Charge state is not converted to a number; its two hex characters are passed on as
		// they arrive.
		String chargeState = data.substring(cpt, 
				cpt += CHARGE_STATE_BYTES_NB*2);
		
		int ageing = (int) BleUtils.hexToIntegerLittleEndian(data.substring(cpt, 
				cpt += AGEING_BYTES_NB*2));
		
		device.writeBatteryInfoFromBleParser(new NaoPlusInfoBattery(
				lastCptFuel,
				maxCptFuel,
				totalCharge,
				ageing,
				chargeState));
	}
	
	

}

/*
 * Decodes a battery software info frame of six bytes, given as 12 hex characters, and stores the
 * result on the device. The firmware identifier is kept as hex text, and the four version numbers
 * are turned into decimal strings. For a NaoPlus device whose identifier is one of four listed
 * values, the program state may first be switched to the first-reset state. Input shorter than 12
 * characters throws StringIndexOutOfBoundsException before the device is touched.
 */
package com.pellalia.petzl.appliances.naoPlus.parsers;

import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateCheckVersion;
import static com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState.ProgramStateFirstReset;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.BatterySoftwareInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.parsers.BleDataParser;
import com.pellalia.petzl.tools.BleUtils;
import com.pellalia.petzl.tools.LogUtils;

/**
 * On traite la reponse à l'info batterie software info
 */
public class NaoPlusBatterySoftwareInfosBleDataParser extends BleDataParser {
	private static final String TAG = NaoPlusBatterySoftwareInfosBleDataParser.class.getSimpleName();

	private static final int FID_BYTES_NB = 2;
	private static final int BOOTLOADER_VERSION_BYTES_NB = 1;
	private static final int BOOTLOADER_REVISION_BYTES_NB = 1;
	private static final int FIRMWARE_VERSION_BYTES_NB = 1;
	private static final int FIRMWARE_REVISION_BYTES_NB = 1;

	@Override
	public void parseData(String commandId, LampVirtualDevice device, String data) {

		// Java evaluates the left operand first, so the first substring is characters 2 to 4, with
		// cpt then 4, and the second is characters 0 to 2. A payload beginning 3015 gives the
		// identifier 1530.
		int cpt = 0;
		//Inversion des bytes du FID
		String FID = data.substring(cpt+2, 
				cpt += FID_BYTES_NB*2) +
				data.substring(cpt-4, 
				cpt-2);

		// Each of the four following fields is one byte read from two hex characters at cpt, which
		// advances by two each time.
		String bootloaderVersion = String.valueOf(BleUtils.hexToIntegerBigEndian(data.substring(cpt, 
				cpt += BOOTLOADER_VERSION_BYTES_NB*2)));

		String bootloaderRevision = String.valueOf(BleUtils.hexToIntegerBigEndian(data.substring(cpt, 
				cpt += BOOTLOADER_REVISION_BYTES_NB*2)));
		String firmwareVersion = String.valueOf(BleUtils.hexToIntegerBigEndian(data.substring(cpt, 
				cpt += FIRMWARE_VERSION_BYTES_NB*2)));
		String firmwareRevision = String.valueOf(BleUtils.hexToIntegerBigEndian(data.substring(cpt, 
				cpt += FIRMWARE_REVISION_BYTES_NB*2)));

		// Certains FID déclenchent un premier reset hors vérification de version
		if(device instanceof NaoPlusVirtualDevice 
				&& (FID.equals("1530")
						|| FID.equals("1540")
						|| FID.equals("3015")
						|| FID.equals("4015")) && device.getProgramState() != ProgramStateCheckVersion){
			device.setProgramState(ProgramStateFirstReset);
		}

		BatterySoftwareInfo batterySoftwareInfo = new BatterySoftwareInfo(
				FID,
				bootloaderVersion,
				bootloaderRevision,
				firmwareVersion,
				firmwareRevision);
		LogUtils.logDebug(TAG,  batterySoftwareInfo.toString());
		device.setmBatterySofwareInfo(batterySoftwareInfo);
	}
}

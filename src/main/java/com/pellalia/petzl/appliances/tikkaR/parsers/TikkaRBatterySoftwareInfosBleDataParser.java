/*
 * Decodes a battery software-information payload (a hex string, two characters per byte) into a
 * BatterySoftwareInfo and also advances the device's AccuProgramState. The program state is first
 * stepped for every device. Then NaoPlus devices are handed to
 * NaoPlusBatterySoftwareInfosBleDataParser, while other devices are parsed here. After parsing,
 * the FID decides whether the state is put to ProgramStateFirstReset or moved on from
 * ProgramStateCheckVersion. The decoded info is stored on the device last.
 */
package com.pellalia.petzl.appliances.tikkaR.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.BatterySoftwareInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.parsers.NaoPlusBatterySoftwareInfosBleDataParser;
import com.pellalia.petzl.appliances.parsers.BleDataParser;
import com.pellalia.petzl.tools.BleUtils;

public class TikkaRBatterySoftwareInfosBleDataParser extends BleDataParser {

    private static final String TAG = "TikkaRBatterySoftwareInfosBleDataParser";

    private static final int FID_BYTES_NB = 2;
    private static final int BOOTLOADER_VERSION_BYTES_NB = 1;
    private static final int BOOTLOADER_REVISION_BYTES_NB = 1;
    private static final int FIRMWARE_VERSION_BYTES_NB = 1;
    private static final int FIRMWARE_REVISION_BYTES_NB = 1;

    @Override
    public void parseData(String commandId, LampVirtualDevice lampDevice, String data) {

        // Command 20FF is matched case-insensitively and ignored outright, before any state change
        // or parsing.
        if (commandId.equalsIgnoreCase("20FF")) {
            return;
        } else if(lampDevice.getProgramState() ==  LampVirtualDevice.AccuProgramState.ProgramStateFirstReset) {
            lampDevice.setProgramState(LampVirtualDevice.AccuProgramState.ProgramStateNameAQ);
        } else if (lampDevice.getProgramState() ==  LampVirtualDevice.AccuProgramState.ProgramStateNotBegun) {
            lampDevice.setProgramState( LampVirtualDevice.AccuProgramState.ProgramStateSoftInfo);
        }

        if(lampDevice instanceof NaoPlusVirtualDevice) {
            new NaoPlusBatterySoftwareInfosBleDataParser().parseData(commandId, lampDevice, data);
        } else {
            // The layout is a 2-byte FID followed by four 1-byte fields, 12 hex characters in all.
            // Each field is turned into a decimal string with String.valueOf.
            String key = data.substring(0, FID_BYTES_NB * 2);
            String fid = String.valueOf(BleUtils.hexToIntegerBigEndian(key));
            data = data.substring(key.length());

            key = data.substring(0, BOOTLOADER_VERSION_BYTES_NB * 2);
            String bootloaderVersion = String.valueOf(BleUtils.hexToIntegerBigEndian(key));
            data = data.substring(key.length());

            key = data.substring(0, BOOTLOADER_REVISION_BYTES_NB * 2);
            String bootloaderRevision = String.valueOf(BleUtils.hexToIntegerBigEndian(key));
            data = data.substring(key.length());

            key = data.substring(0, FIRMWARE_VERSION_BYTES_NB * 2);
            String firmwareVersion = String.valueOf(BleUtils.hexToIntegerBigEndian(key));
            data = data.substring(key.length());

            key = data.substring(0, FIRMWARE_REVISION_BYTES_NB * 2);
            String firmwareRevision = String.valueOf(BleUtils.hexToIntegerBigEndian(key));

            // The FID is compared as decimal text, not hex. Trace: a device in
            // ProgramStateFirstReset with FID 5424 is set to ProgramStateNameAQ above. Since that
            // is not ProgramStateProgramStarted, it goes back to ProgramStateFirstReset here.
            if((fid.equals("5424") || fid.equals("5440") || fid.equals("12309") || fid.equals("16405"))
                    && !(lampDevice.getProgramState() == LampVirtualDevice.AccuProgramState.ProgramStateCheckVersion)) {
                if(!(lampDevice.getProgramState() ==  LampVirtualDevice.AccuProgramState.ProgramStateProgramStarted))
                {
                    lampDevice.setProgramState(LampVirtualDevice.AccuProgramState.ProgramStateFirstReset);
                }
            }
            else{
                // Reached when the FID is not one of the four listed or the state is
                // ProgramStateCheckVersion. Only the latter moves the state, to
                // ProgramStateNameAQ.
                if(lampDevice.getProgramState() == LampVirtualDevice.AccuProgramState.ProgramStateCheckVersion)
                    lampDevice.setProgramState( LampVirtualDevice.AccuProgramState.ProgramStateNameAQ);
            }

            lampDevice.setmBatterySofwareInfo(new BatterySoftwareInfo(fid, bootloaderVersion, bootloaderRevision,
                    firmwareVersion, firmwareRevision));
        }

    }
}

/*
 * Decodes a software-information reply into a SoftwareInfo and hands it to the device. The frame
 * is a hex string of at least 14 characters (seven bytes). It holds a two-byte identifier, then
 * one byte each for firmware version, firmware revision, bootloader version, bootloader revision
 * and battery version. Each one-byte field is read as an integer and kept as its decimal string.
 */
package com.pellalia.petzl.appliances.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.info.SoftwareInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.tools.BleUtils;

public class SoftwareInfoBleDataParser extends BleDataParser {

    private static final String TAG = "SoftwareInfoBleDataParser";
    private static final int FID_BYTES_NB =2;
    private static final int FIRMWARE_VERSION_BYTES_NB = 1;
    private static final int FIRMWARE_REVISION_BYTES_NB = 1;
    private static final int BOOTLOADER_VERSION_BYTES_NB = 1;
    private static final int BOOTLOADER_REVISION_BYTES_NB = 1;
    private static final int BATTERY_VERSION_BYTES_NB = 1;
    @Override
    public void parseData(String key, LampVirtualDevice lampVirtualDevice, String trame) {
       String fid ="";
        // For most devices the two identifier bytes are swapped: a frame starting "3412" gives
        // "1234". A NaoPlusVirtualDevice keeps the first four characters in the order they were
        // sent.
        String fidWithReversedHex = trame.substring(2,4)+ trame.substring(0,2);
        if(lampVirtualDevice instanceof NaoPlusVirtualDevice){
            fid = trame.substring(0,4);
        }else{
            fid = fidWithReversedHex;
        }

        // Each field is exactly two hex characters, so the little-endian reading has only one byte
        // to order.
        String firmwareVersion = String.valueOf(BleUtils.hexToIntegerLittleEndian(trame.substring(4, 6)));
        String firmwareRevision = String.valueOf(BleUtils.hexToIntegerLittleEndian(trame.substring(6, 8)));
        String bootloaderVersion = String.valueOf(BleUtils.hexToIntegerLittleEndian(trame.substring(8,10)));
        String bootloaderRevision = String.valueOf(BleUtils.hexToIntegerLittleEndian(trame.substring(10,12)));
        String version_battery = String.valueOf(BleUtils.hexToIntegerLittleEndian(trame.substring(12,14)));

        SoftwareInfo softwareInfo = new SoftwareInfo(fid,firmwareVersion,firmwareRevision
        ,bootloaderVersion,bootloaderRevision,version_battery);

        lampVirtualDevice.writeSoftwareInfoFromBleParser(softwareInfo);


    }
}

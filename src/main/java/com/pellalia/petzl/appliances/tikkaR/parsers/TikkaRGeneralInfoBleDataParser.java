/*
 * Decodes a general-information payload, a hex string with two characters per byte, and writes it
 * to the device. NaoPlus devices get a NaoPlusGeneralInfo built from the first two bytes. Other
 * devices get a TikkaRGeneralInfo built from the first byte alone.
 */
package com.pellalia.petzl.appliances.tikkaR.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusGeneralInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.parsers.BleDataParser;
import com.pellalia.petzl.appliances.tikkaR.TikkaRGeneralInfo;

public class TikkaRGeneralInfoBleDataParser extends BleDataParser {

    private static final String TAG = "TikkaRGeneralInfoBleDataParser";

    private static final int DATA_BYTES_NB = 1;

    @Override
    public void parseData(String commandId, LampVirtualDevice device, String data) {

        if(device instanceof NaoPlusVirtualDevice) {
            // Both branches need at least two hex characters, or substring throws
            // StringIndexOutOfBoundsException.
            String key = data.substring(0, DATA_BYTES_NB * 2);
            data = data.substring(key.length());
            String data1 = key;

            // An empty remainder is kept as "", so a one-byte payload gives data2 "00"; a lone hex
            // character left over would throw instead.
            key = data.isEmpty() ? data : data.substring(0, DATA_BYTES_NB * 2);
            String data2 = key;

            device.writeGeneralInfoFromBleParser(new NaoPlusGeneralInfo(data1,(data2.equals("") ? "00" : data2)));
        } else {
            // Any bytes after the first are ignored for these devices.
            String key = data.substring(0, DATA_BYTES_NB * 2);
            String data1 = key;

            device.writeGeneralInfoFromBleParser(new TikkaRGeneralInfo(data1));
        }
    }
}

/*
 * Decodes a battery-status payload, given as a hex string with two characters per byte, into a
 * TikkaRInfoBattery and hands it to the device through writeBatteryInfoFromBleParser. NaoPlus
 * devices are passed whole to NaoPlusBatteryInfoBleDataParser instead. The payload is read front
 * to back as five fixed-width fields. Each field is sliced off the front of the string before the
 * next one is read.
 */
package com.pellalia.petzl.appliances.tikkaR.parsers;

import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusInfoBattery;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.parsers.NaoPlusBatteryInfoBleDataParser;
import com.pellalia.petzl.appliances.parsers.BleDataParser;
import com.pellalia.petzl.appliances.tikkaR.TikkaRInfoBattery;
import com.pellalia.petzl.tools.BleUtils;

import java.util.Timer;

public class TikkaRBatteryInfoBleDataParser extends BleDataParser {

    private static final int TOTAL_CHARGE_BYTES_NB = 4;
    private static final int LAST_CPT_FUEL_BYTES_NB = 4;
    private static final int MAX_CPT_FUEL_BYTES_NB = 4;
    private static final int AGEING_BYTES_NB = 1;
    private static final int CHARGE_STATE_BYTES_NB = 1;

    /**
     * Static, so one timer is shared by every instance of this parser and every device. Each
     * non-NaoPlus parse cancels it and creates a new one.
     */
    private static Timer timer;
    private static int timeout = 2200;

    @Override
    public void parseData(String commandId, LampVirtualDevice device, String data) {

        if (device instanceof NaoPlusVirtualDevice) {
            new NaoPlusBatteryInfoBleDataParser().parseData(commandId, device, data);
        } else {
            // Replace any previous timer with a fresh one
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();

            // Fields are 4, 4, 4, 1 and 1 bytes, so the payload needs at least 28 hex characters.
            // A shorter string makes substring throw StringIndexOutOfBoundsException.
            String key = data.substring(0, TOTAL_CHARGE_BYTES_NB * 2);
            long totalCharge = BleUtils.hexToIntegerBigEndian(key);
            data = data.substring(key.length());

            key = data.substring(0, LAST_CPT_FUEL_BYTES_NB * 2);
            long lastCptFuel = BleUtils.hexToIntegerBigEndian(key);
            data = data.substring(key.length());

            key = data.substring(0, MAX_CPT_FUEL_BYTES_NB * 2);
            // The cast to int keeps only the low 32 bits of the decoded long, so a value above
            // Integer.MAX_VALUE turns negative.
            int maxCptFuel = (int) BleUtils.hexToIntegerBigEndian(key);
            data = data.substring(key.length());

            key = data.substring(0, AGEING_BYTES_NB * 2);
            int ageing = (int) BleUtils.hexToIntegerBigEndian(key);
            data = data.substring(key.length());

            key = data.substring(0, CHARGE_STATE_BYTES_NB * 2);
            // The charge state stays as its two raw hex characters and is not converted to a
            // number.
            String chargeState = key;

            // NaoPlus devices were handled above, so here the ternary always builds a
            // TikkaRInfoBattery. totalCharge is narrowed to int for both constructors.
            device.writeBatteryInfoFromBleParser(device instanceof NaoPlusVirtualDevice
                    ? new NaoPlusInfoBattery(lastCptFuel, maxCptFuel, (int) totalCharge, ageing, chargeState)
                    : new TikkaRInfoBattery(lastCptFuel, maxCptFuel, (int) totalCharge, ageing, chargeState));
        }
    }
}

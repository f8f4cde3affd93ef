/*
 * Pins the hex conversions of BleUtils: encoded strings as two lowercase digits per byte padded to
 * a byte count, UTF-16 hex read four digits at a time, and ints spread over bytes.
 */
package com.pellalia.petzl.tools;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BleUtilsTest {

    @Test
    public void stringToHexGivesEveryByteThenPadsToTheCount() {
        assertEquals("4c616d700000", BleUtils.stringToHex("Lamp", "utf-8", 6));
        // In big-endian UTF-16 each of these letters is a zero byte then its code, so "La" fills
        // four of the six bytes and no byte-order mark is expected.
        assertEquals("004c00610000", BleUtils.stringToHex("La", "UTF-16", 6));
        assertEquals("0c014c00", BleUtils.stringToHex("\u010cL", "UTF-16LE", 4));
    }

    @Test
    public void utf16HexGivesOneByteOrCharacterPerFourDigits() {
        assertArrayEquals(new byte[]{0x4C, 0x61}, BleUtils.hexStringUTF16ToByteArray("4C006100"));
        assertEquals("La", BleUtils.hexToStringUTF16("4C006100"));
    }

    @Test
    public void intToHex2GivesTwoDigitsPerByte() {
        assertEquals("00000001", BleUtils.intToHex2(1, 4));
    }
}

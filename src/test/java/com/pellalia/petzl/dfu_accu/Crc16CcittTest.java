/*
 * Checks Crc16Ccitt against the standard CRC-16/CCITT check input: the ASCII digits one to nine,
 * copied into a long array, must give 0x29B1.
 */
package com.pellalia.petzl.dfu_accu;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Crc16CcittTest {

    @Test
    public void checkValueOf123456789() {
        byte[] text = "123456789".getBytes();
        long[] data = new long[text.length];
        for (int i = 0; i < text.length; i++) {
            data[i] = text[i];
        }
        assertEquals(0x29B1, new Crc16Ccitt(-1).computeChecksumBytes(data));
    }
}

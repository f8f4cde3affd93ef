package com.pellalia.petzl.dfu_accu;

/**
 * CRC-16/CCITT (polynomial 0x1021, most significant bit first, no final xor) over byte values,
 * starting from the low 16 bits of the seed. With seed -1 the check value of "123456789" is
 * 0x29B1.
 */
public class Crc16Ccitt {

    private final int seed;

    public Crc16Ccitt(int seed) {
        // Only 16 bits are kept; for example, a seed of -1 becomes 0xFFFF.
        this.seed = seed & 0xFFFF;
    }

    /**
     * Each entry is taken as one byte (its low 8 bits).
     */
    public long computeChecksumBytes(long[] data) {
        int crc = seed;
        for (long value : data) {
            // The cast and mask keep the low 8 bits only; for example, 0x1FF is taken as 0xFF.
            crc ^= ((int) value & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Each shift can push a bit past bit 15, so the value is cut back to 16 bits after
            // each byte.
            crc &= 0xFFFF;
        }
        return crc;
    }
}

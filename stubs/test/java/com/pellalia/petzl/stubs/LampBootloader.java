package com.pellalia.petzl.stubs;

import com.pellalia.petzl.dfu.DfuService;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the stand-in lamp's update side (device firmware, not rebuilt here): its two flash
 * memories and the programs that write them.
 *
 * The bootloader behind the battery service programs {@link #flash}. The boot byte then a reset
 * enter it; then unlock, erase (to 0xFF on the first model, 0x00 on the second, the blank value
 * of the app's image buffers), start program (the write address goes to the model's start,
 * 0x8C00 or 0x9800), program (18-byte chunks, stored one after the other; the last one's bytes
 * past the flash end are dropped), verify (first model: a 16-byte block read back from the flash;
 * second model: the CRC-16/CCITT the app sent, low byte first, compared with the flash's from
 * 0x9800 to 0x17FFF), end, and a reset that runs the new
 * image. Each answer is a 20-byte frame: the command's code, then a status byte (00 done, 01
 * refused) or, for a block read, the block's address, length and bytes. The codes are the
 * model's own (first model 23 0B 02 03 05 06 07 0A 08, second 70 61 52 53 55 56 57 5B 58); other
 * requests (the name and code reads) are acknowledged. The app XORs its packets with an all-zero
 * key, so they arrive in clear.
 *
 * As {@link DfuService#sink} (the last lamp made) it receives a main image into
 * {@link #dfuFlash}, over the library's own connection.
 *
 * An image carries its version and revision in its first two bytes (a convention of these
 * stand-ins). Once it runs, the lamp reports them for the part the app updates that way: the
 * bootloader's image is the battery firmware on the first model and the lamp's bootloader on the
 * second; a main image is the lamp's bootloader when sent as one, else the lamp firmware on the
 * first model and the battery firmware on the second.
 */
public class LampBootloader implements DfuService.Sink {

    private static final int[][] CODES = {
            {0x23, 0x0B, 0x02, 0x03, 0x05, 0x06, 0x07, 0x0A, 0x08},
            {0x70, 0x61, 0x52, 0x53, 0x55, 0x56, 0x57, 0x5B, 0x58}};
    private static final int BOOT_BYTE = 0;
    private static final int RESET = 1;
    private static final int UNLOCK = 3;
    private static final int ERASE = 4;
    private static final int START = 5;
    private static final int PROGRAM = 6;
    private static final int VERIFY = 7;
    private static final int END = 8;
    private static final int CHUNK = 18;

    public final byte[] flash;
    public final byte[] dfuFlash = new byte[0x40000];

    private final StandInLamp lamp;
    private final int model;
    private final int start;
    private boolean bootByte;
    private boolean running;
    private boolean unlocked;
    private boolean verified;
    private boolean ended;
    private int writeAddress;
    private long dfuStart = -1;

    LampBootloader(StandInLamp lamp) {
        this.lamp = lamp;
        model = lamp.secondModel ? 1 : 0;
        start = lamp.secondModel ? 0x9800 : 0x8C00;
        flash = new byte[lamp.secondModel ? 0x18000 : 0x10000];
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(dfuFlash, (byte) 0xFF);
        DfuService.sink = this;
    }

    /**
     * One battery-service request (not the battery info reads), answered.
     */
    synchronized byte[] answer(byte[] request) {
        byte[] reply = new byte[20];
        reply[0] = request[0];
        int command = -1;
        for (int i = 0; i < CODES[model].length; i++) {
            if (CODES[model][i] == (request[0] & 0xFF)) {
                command = i;
            }
        }
        if (command == -1) {
            reply[1] = request[1];
            return reply;
        }
        boolean done = running || command == BOOT_BYTE || command == RESET;
        switch (command) {
            case BOOT_BYTE:
                bootByte = true;
                break;
            case RESET:
                if (running && ended) {
                    startImage();
                }
                running = bootByte || running && !ended;
                bootByte = false;
                ended = false;
                unlocked = false;
                verified = false;
                break;
            case UNLOCK:
                unlocked = running;
                break;
            case ERASE:
                done = unlocked;
                if (done) {
                    Arrays.fill(flash, start, flash.length, (byte) (model == 0 ? 0xFF : 0x00));
                }
                break;
            case START:
                writeAddress = start;
                break;
            case PROGRAM:
                done = unlocked && writeAddress < flash.length && request.length == 2 + CHUNK;
                if (done) {
                    System.arraycopy(request, 2, flash, writeAddress, Math.min(CHUNK, flash.length - writeAddress));
                    writeAddress += CHUNK;
                }
                break;
            case VERIFY:
                if (model == 0) {
                    int address = (request[1] & 0xFF) << 8 | request[2] & 0xFF;
                    int length = request[3];
                    System.arraycopy(request, 1, reply, 1, 3);
                    System.arraycopy(flash, address, reply, 4, length);
                    return reply;
                }
                done = running && ((request[2] & 0xFF) << 8 | request[1] & 0xFF) == crc();
                verified = done;
                break;
            case END:
                // The second model runs an image only once its CRC matched.
                done = running && (model == 0 || verified);
                ended = done;
                break;
            default:
                // Query: the bootloader is there.
        }
        reply[1] = (byte) (done ? 0 : 1);
        return reply;
    }

    @Override
    public synchronized void write(String deviceAddress, boolean bootloader, long address, byte[] data) throws IOException {
        if (!deviceAddress.equals(lamp.device.getAddress())) {
            throw new IOException("no lamp at " + deviceAddress);
        }
        if (address + data.length > dfuFlash.length) {
            throw new IOException("image beyond the lamp's memory");
        }
        if (dfuStart < 0) {
            dfuStart = address;
        }
        System.arraycopy(data, 0, dfuFlash, (int) address, data.length);
    }

    @Override
    public synchronized void end(String deviceAddress, boolean bootloader) throws IOException {
        if (!deviceAddress.equals(lamp.device.getAddress())) {
            throw new IOException("no lamp at " + deviceAddress);
        }
        int version = dfuFlash[(int) dfuStart];
        int revision = dfuFlash[(int) dfuStart + 1];
        dfuStart = -1;
        if (bootloader) {
            lamp.bootloaderVersion = version;
            lamp.bootloaderRevision = revision;
        } else if (model == 0) {
            lamp.firmwareVersion = version;
            lamp.firmwareRevision = revision;
        } else {
            lamp.batteryFirmwareVersion = version;
            lamp.batteryFirmwareRevision = revision;
        }
    }

    private void startImage() {
        if (model == 0) {
            lamp.batteryFirmwareVersion = flash[start];
            lamp.batteryFirmwareRevision = flash[start + 1];
        } else {
            lamp.bootloaderVersion = flash[start];
            lamp.bootloaderRevision = flash[start + 1];
        }
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of the flash from the start.
     */
    private int crc() {
        int crc = 0xFFFF;
        for (int i = start; i < flash.length; i++) {
            crc ^= (flash[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}

package com.pellalia.petzl.dfu;

import com.pellalia.petzl.dfu.exception.HexFileValidationException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the service of the BLE DFU library whose exceptions and ManifestFile the dfu
 * package kept (no registry serves that library). It reads the Intel HEX file, hands each data
 * record to the lamp through {@link #sink} (the lamp's receiving side, which a stand-in lamp
 * sets) and reports progress and the end to a listener, from its own thread.
 */
public class DfuService {

    /**
     * The lamp's receiving side of a transfer.
     */
    public interface Sink {
        /**
         * Stores one record's bytes at their address in the lamp's memory.
         */
        void write(String deviceAddress, boolean bootloader, long address, byte[] data) throws IOException;

        /**
         * The whole image was written.
         */
        void end(String deviceAddress, boolean bootloader) throws IOException;
    }

    /**
     * Told on the service's thread.
     */
    public interface Listener {
        void onProgress(int percent);

        void onCompleted();

        /**
         * A HexFileValidationException for a bad file, another IOException when the lamp fails.
         */
        void onError(IOException e);
    }

    public static Sink sink;

    /**
     * Sends the image of the Intel HEX file at filePath to the lamp with that Bluetooth address;
     * bootloader tells whether it is a bootloader image.
     */
    public static void start(final String filePath, final String deviceAddress, final boolean bootloader, final Listener listener) {
        // Calls the listener from a plain thread; the library's service is an IntentService whose
        // progress reaches listeners through local broadcasts on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Long> addresses = new ArrayList<>();
                    List<byte[]> records = new ArrayList<>();
                    int total = readHex(filePath, addresses, records);
                    if (sink == null) {
                        throw new IOException("no lamp to deliver the image to");
                    }
                    int sent = 0;
                    int percent = 0;
                    for (int i = 0; i < records.size(); i++) {
                        sink.write(deviceAddress, bootloader, addresses.get(i), records.get(i));
                        sent += records.get(i).length;
                        if (100 * sent / total != percent) {
                            percent = 100 * sent / total;
                            listener.onProgress(percent);
                        }
                    }
                    sink.end(deviceAddress, bootloader);
                    listener.onCompleted();
                } catch (IOException e) {
                    listener.onError(e);
                }
            }
        }, "DfuService").start();
    }

    /**
     * Fills addresses and records with the data records (types 02 and 04 set the upper address
     * bits) up to the end-of-file record, and returns the number of data bytes. A line that is not
     * a valid record (colon, hex pairs, length, checksum, type), a missing end record or a file
     * without data throws HexFileValidationException.
     */
    static int readHex(String filePath, List<Long> addresses, List<byte[]> records) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        try {
            long base = 0;
            int total = 0;
            int lineNumber = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                byte[] record = parseRecord(line);
                if (record == null || (record[3] == 2 || record[3] == 4) && record[0] != 2) {
                    throw new HexFileValidationException("invalid intel hex file, line " + lineNumber);
                }
                int count = record[0] & 0xFF;
                switch (record[3]) {
                    case 0:
                        addresses.add(base + (((record[1] & 0xFF) << 8) | (record[2] & 0xFF)));
                        records.add(Arrays.copyOfRange(record, 4, 4 + count));
                        total += count;
                        break;
                    case 1:
                        if (total == 0) {
                            throw new HexFileValidationException("invalid intel hex file, no data");
                        }
                        return total;
                    case 2:
                        base = (long) (((record[4] & 0xFF) << 8) | (record[5] & 0xFF)) << 4;
                        break;
                    case 4:
                        base = (long) (((record[4] & 0xFF) << 8) | (record[5] & 0xFF)) << 16;
                        break;
                    case 3:
                    case 5:
                        break;
                    default:
                        throw new HexFileValidationException("invalid intel hex file, line " + lineNumber);
                }
            }
            throw new HexFileValidationException("invalid intel hex file, no end record");
        } finally {
            reader.close();
        }
    }

    /**
     * The bytes of a record line (":" then hex pairs: count, address, type, data, checksum) whose
     * length matches its count and whose bytes sum to 0 modulo 256, or null.
     */
    private static byte[] parseRecord(String line) {
        if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
            return null;
        }
        byte[] bytes = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(line.charAt(1 + 2 * i), 16);
            int low = Character.digit(line.charAt(2 + 2 * i), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) (high * 16 + low);
            sum += bytes[i];
        }
        return (sum & 0xFF) == 0 && bytes.length == (bytes[0] & 0xFF) + 5 ? bytes : null;
    }
}

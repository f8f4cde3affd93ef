package com.pellalia.petzl.tools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utils for ble
 */
public class BleUtils {

    /**
     * Upper-case digit table used only by bytesToHex; byteArrayToString goes through
     * Integer.toHexString and so produces lower-case digits.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The returned adapter can be null on a device without Bluetooth; getBondedAdressPetzl and
     * isBLEEnabled check for that.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * Check if BLE is available on device
     *
     * @param context
     * @return
     */
    public static boolean isBleAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Transform hexString to byte array (0xAABBCCDD to byte[]{0xAA, 0xBB, 0xCC, 0xDD})
     *
     * @param requestHexString : String to transform to byte[]
     * @return byte[] array AA BB CC DD
     */
    public static byte[] hexStringToByteArray(String requestHexString) {
        int iNbRequestHexLength = requestHexString.length();
        byte[] bytes = new byte[iNbRequestHexLength / 2];
        // Two characters per byte: "0A1F" gives {0x0A, 0x1F}. The length - 1 bound drops an odd
        // trailing character, so "ABC" gives {0xAB}.
        for (int i = 0; i < iNbRequestHexLength - 1; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(requestHexString.charAt(i), 16) << 4)
                    + Character.digit(requestHexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Copies the hex string in chunks of 4 characters and decodes it with hexToString
     *
     * @param text hex string to decode
     * @return decoded string
     */
    public static String convertToEncoding(String text) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // The text length must be a multiple of 4, or the last substring call throws
        // StringIndexOutOfBoundsException. The substring starts at the old i and ends at the new
        // one.
        for (int i = 0; i < text.length(); ) {
            sb.append(text.substring(i, i += 4));
        }
        return hexToString(sb.toString());
    }

    /**
     * @param byteArray to convert
     * @return Hex representation of byte array
     */
    public static String byteArrayToString(byte[] byteArray) {
        int tailleTableau = byteArray.length;
        String hexResult = new String();
        for (int i = 0; i < tailleTableau; i++) {
            // Each byte becomes exactly two lower-case digits, high nibble first. The 0xF mask
            // removes sign extension, so (byte) 0xA5 gives "a5".
            hexResult += (Integer.toHexString(0xF & (byteArray[i] >> 4)));
            hexResult += (Integer.toHexString(0xF & byteArray[i]));
        }
        return hexResult;
    }

    /**
     * Transform hexString UTF-16 to byte array, one byte per 4 hex characters
     *
     * @param requestHexString : String to transform to byte[]
     * @return byte[] array
     */
    public static byte[] hexStringUTF16ToByteArray(String requestHexString) {
        int iNbRequestHexLength = requestHexString.length();
        // Only the first two digits of every four are read, so "41004200" gives {0x41, 0x42}. The
        // length must be a multiple of 4, or the loop indexes past the array or the string.
        byte[] bytes = new byte[iNbRequestHexLength / 4];
        for (int i = 0; i < iNbRequestHexLength; i += 4) {
            bytes[i / 4] = (byte) ((Character.digit(requestHexString.charAt(i), 16) << 4)
                    + Character.digit(requestHexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * @param hex Hex on coding UTF-16 or UTF-8
     * @return String corresponding to hex
     */
    public static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        char[] pHexStringCharArray = hex.toCharArray();
        // 0x3040 to 0x30FF, the Hiragana and Katakana blocks; the test below excludes both bounds.
        int kanaStart = 12352;
        int kanaEnd = 12543;

        for (int i = 0; i < pHexStringCharArray.length - 1; i = i + 2) {
            int c = Character.digit(pHexStringCharArray[i], 16) * 0x10 +
                    Character.digit(pHexStringCharArray[i + 1], 16);

            if (pHexStringCharArray.length - 1 >= i + 3) {
                // Two digit pairs read as one little-endian code unit: "4230" gives 0x3042.
                int b = Character.digit(pHexStringCharArray[i], 16) * 0x10 +
                        Character.digit(pHexStringCharArray[i + 1], 16) + Character.digit(pHexStringCharArray[i + 2], 16) * 0x1000 +
                        Character.digit(pHexStringCharArray[i + 3], 16) * 0x100;

                if (kanaStart < b && b < kanaEnd) {
                    int a = Character.digit(pHexStringCharArray[i + 2], 16) * 0x1000 +
                            Character.digit(pHexStringCharArray[i + 3], 16) * 0x100 +
                            Character.digit(pHexStringCharArray[i], 16) * 0x10 +
                            Character.digit(pHexStringCharArray[i + 1], 16);
                    sb.append((char) a);
                    // Together with the loop's own += 2, the next read starts four digits further
                    // on.
                    i += 2;
                } else {
                    // Any other pair becomes one char with that code, so "41" gives 'A'.
                    sb.append((char) c);
                }
            } else {
                sb.append((char) c);
            }
        }
        String finalString;
        try {
            // Strips NUL characters, such as the zero padding stringToHex adds. If an exception is
            // caught, the text is returned with the NULs still in it.
            finalString = sb.toString().replaceAll(CHAR_0, "");
            return new String(finalString.getBytes(), "UTF-8");
        } catch (Exception e) {
            return sb.toString();
        }
    }


    /**
     * @param hex Hex on coding UTF-16 or UTF-8
     * @return String corresponding to hex
     */
    public static String hexToStringUTF16(String hex) {
        StringBuilder sb = new StringBuilder();
        char[] pHexStringCharArray = hex.toCharArray();
        // One char per four digits, from the first two only: "41004200" gives "AB".
        for (int i = 0; i < pHexStringCharArray.length - 1; i += 4) {
            sb.append((char) (Character.digit(pHexStringCharArray[i], 16) * 0x10 + Character.digit(pHexStringCharArray[i + 1], 16)));
        }
        try {
            String finalString = sb.toString().replaceAll(CHAR_0, "");
            return new String(finalString.getBytes(), "UTF-8");
        } catch (Exception e) {
            return sb.toString();
        }
    }

    /**
     * @param hex
     * @return long value
     */
    public static long hexToIntegerBigEndian(String hex) {
        // Long.parseLong throws NumberFormatException on empty or non-hex input, and on 16 digits
        // with the top bit set.
        return Long.parseLong(hex, 16);
    }

    /**
     * @param hex
     * @return long value (little endian)
     */
    public static long hexToIntegerLittleEndian(String hex) {
        // The bytes are reversed first, so "3412" parses as 0x1234 = 4660.
        return Long.parseLong(intervertirByte(hex), 16);
    }

    /**
     * Convert String value to UTF hexadecimal
     *
     * @param value            value to convert
     * @param charsetName      Param (UTF-16, US-ASCII...)
     * @param characterNumbers : number characters of String
     * @return String hexadecimal, right padded with zeros
     */
    public static String stringToHex(final String value, final String charsetName, final int characterNumbers) {
        String result = null;
        try {
            result = byteArrayToString(value.getBytes(charsetName));
            // Java's "UTF-16" encoder writes a FE FF byte order mark before the characters, and it
            // is dropped here.
            if (charsetName.toLowerCase().equals("utf-16")) {
                if (result.substring(0, 4).toLowerCase().equals("feff")) {
                    result = result.replaceFirst("feff", "");
                }
            }
            // characterNumbers counts bytes: "AB" in US-ASCII with 4 gives "41420000". Longer
            // results are not cut.
            result = String.format("%-" + characterNumbers * 2 + "s", result).replace(' ', '0');
        } catch (final UnsupportedEncodingException e) {
            // With an unknown charset name the method returns null.
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Converting int value to string on X bytes
     *
     * @param value            to translate to hexadecimal
     * @param characterNumbers number of buffer length convert to hexadecimal
     * @return string hexadecimal
     */
    public static String intToHex(final int value, final int characterNumbers) {
        // Zero-padded big-endian digits, then reversed by byte: intToHex(0x1234, 2) gives "3412".
        return intervertirByte(String.format("%0" + characterNumbers * 2 + "x", value));
    }

    /**
     * Converting int value to string on X bytes
     *
     * @param value            to translate to hexadecimal
     * @param characterNumbers number of buffer length convert to hexadecimal
     * @return string hexadecimal
     */
    public static String intToHex2(final int value, final int characterNumbers) {
        // Big-endian and lower-case with no reversal: intToHex2(0x1234, 3) gives "001234". A
        // negative value gives eight digits.
        StringBuilder hex = new StringBuilder(Integer.toHexString(value));
        // Integer.toHexString(0) is "0", so this makes it a full byte, "00".
        if (value == 0) {
            hex.insert(0, '0');
        }
        for (int i = 0; i < characterNumbers * 2; i++) {
            if (!(hex.length() >= characterNumbers * 2)) {
                hex.insert(0, '0');       // 0 pad the left side
            }
        }

        return hex.toString();
    }


    /**
     * Reverses the order of the two-digit pairs: "A1B2C3" gives "C3B2A1". An odd trailing
     * character is dropped.
     */
    public static String intervertirByte(String hex) {
        // Revert byte one by one of String pass in param
        int length = hex.length() / 2;
        StringBuilder builder = new StringBuilder(hex.length());
        for (int i = length; i > 0; i--) {
            builder.append(hex.substring(i * 2 - 2, i * 2));
        }
        return builder.toString();
    }

    /**
     * @param context
     * @return MAC addresses of all bonded devices that have a name
     */
    public static Set<String> getBondedAdressPetzl(Context context) {
        return getBondedAdressPetzl(getBluetoothAdapter(context));
    }

    public static Set<String> getBondedAdressPetzl(BluetoothAdapter bluetoothAdapter) {
        // A TreeSet keeps the addresses sorted and without duplicates. A null adapter yields an
        // empty set.
        Set<String> pairedDevicesAdress = new TreeSet<>();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice pairedDevice : pairedDevices) {
                if (pairedDevice.getName() != null) {
                    pairedDevicesAdress.add(pairedDevice.getAddress());
                }
            }
        }
        return pairedDevicesAdress;
    }

    /**
     * create a progress dialog
     *
     * @param context is the context of the current activity : (.class)xxxActivity.this
     * @return a progressDialog to show / dismiss when needed
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progress = new ProgressDialog(context);
        try {
            // Shown before setContentView because ProgressDialog installs its own layout when it
            // is first created. A BadTokenException is swallowed and the dialog is still returned.
            progress.show();
        } catch (WindowManager.BadTokenException e) {
        }

        progress.setCancelable(false);
        try {
            // Transparent window background so that only the custom layout is visible.
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }

        progress.setContentView(R.layout.progressdialog);
        return progress;
    }

    /**
     * Allow the application to forget a BT paired device
     *
     * @param device the device to unpair
     */
    public static void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is not public BluetoothDevice API, so it is reached by reflection. Any
            // failure is only logged.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("UNPAIR", "removeBond failed", e);
        }
    }

    /*
     * check if BLE is supported by the phone
     * @param context
     * @return true if BLE is supported
     */
    public static boolean isBLESupported(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * check if BLE is enabled on the phone(using the BLE adapter)
     *
     * @param context
     * @return true if BLE is enabled
     */
    public static boolean isBLEEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Allow the app pairing with a device
     *
     * @param device the device to pair with
     */
    public static void pairDevice(BluetoothDevice device) {
        try {
            Log.e("BleUtils", "createBond");
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @param activity
     * @description reset the app
     */
    public static void resetApp(Context context, Activity activity) {
        // Schedules MainActivity to start at once through AlarmManager, then ends the process. The
        // pending alarm outlives the process, so the app starts afresh.
        Intent mStartActivity = new Intent(context, MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
        System.exit(0);
    }

    /**
     * Big-endian: 0x0102 gives {0, 0, 0, 0, 0, 0, 1, 2}.
     */
    public static byte[] longToBytes(long l) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) (l & 0xFF);
            l >>= 8;
        }
        return result;
    }

    /**
     * Little-endian, the reverse order of longToBytes: {0x02, 0x01} gives 0x0102 = 258.
     */
    public static long byteArrayToLong(byte[] b) {
        long l = 0;
        for (int i = 0; i < b.length; i++) {
            l += ((long) b[i] & 0xffL) << (8 * i);
        }
        return l;
    }

    /**
     * Convert a byte array to a hex string.
     *
     * @param bytes the array to convert.
     * @return the string representation.
     */
    public static String bytesToHex(long[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Only the low 8 bits of each element are used: {0x1FF} gives "FF".
            int v = (int) (bytes[j] & 0xFF);
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * @param bytes
     * @return integer read from the big endian byte array
     */
    public static int byteArrayToBeInt(byte[] bytes) {
        ByteBuffer wrapped = ByteBuffer.wrap(bytes); // big-endian by default

        wrapped.order(ByteOrder.BIG_ENDIAN);
        // Reads the first four bytes: {0, 0, 1, 0} gives 256. Fewer than four bytes throws
        // BufferUnderflowException, and extra bytes are ignored.
        return wrapped.getInt();
    }

    /**
     * The NUL character, stripped by hexToString and hexToStringUTF16.
     */
    private static final String CHAR_0 = String.valueOf((char) 0);

    /**
     * converts a sparse array to a list
     *
     * @param sparseArray the map to convert
     * @param <C>         Type of the object to be returned
     * @return list values of the objects in the sparse array
     */
    public static <C> List<C> asList(SparseArray<C> sparseArray) {
        // A null input gives a null result. Values come in ascending key order.
        if (sparseArray == null) {
            return null;
        }
        List<C> arrayList = new ArrayList<>(sparseArray.size());

        for (int i = 0; i < sparseArray.size(); i++) {
            arrayList.add(sparseArray.valueAt(i));
        }
        return arrayList;
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened. A read error is rethrown
     * as RuntimeException.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("BleUtils", "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e("BleUtils", "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so the result
            // is padded back to 32 digits.
            BigInteger bigInt = new BigInteger(1, md5sum);
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("BleUtils", "Exception on closing MD5 input stream", e);
            }
        }
    }
}

/*
 * Drives a step-by-step firmware update through the virtual device. initFile loads an Intel hex
 * image into an array the size of flash. After that, each nextStep call takes the state just
 * reached, restarts a watchdog and sends the matching device request. Programming sends the image
 * in encrypted 18-byte packets from firmStartAddr. Verification either re-reads 16-byte blocks,
 * which checkVerifyAnswer compares, or for NaoPlus devices sends one CRC. The cursors firmAddr and
 * firmByteSended are shared by these methods, and initFile must run before programming because it
 * sets the range and the memory.
 */
package com.pellalia.petzl.dfu_accu;

import android.app.Dialog;
import android.os.Build;
import android.os.Handler;

import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.dfu.DfuActivity;
import com.pellalia.petzl.tools.BleUtils;
import com.pellalia.petzl.tools.LightUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class DfuAccuManager {

    public static final String TAG = "DfuAccuManager";
    /**
     * Evaluated when the class is initialised, so TabHostActivity.getInstance() must already
     * return an activity before DfuAccuManager is first used.
     */
    public static final String FILEACCUPATH = TabHostActivity.getInstance().getFilesDir() + "/tmpAQMaj.hex";
    public static final int VERIFY_SIZE = 16;
    public long firmStartAddr = 0;
    /**
     * A cap on bytes sent or verified per pass, not an address: for the default device 0x8c00 +
     * 0x7400 = 0x10000, one past flashMemoryEnd.
     */
    public long firmEndAddr = 0;
    public long firmByteSended;
    /**
     * Next flash address to send or verify; it moves by 18 while programming and by VERIFY_SIZE
     * while verifying.
     */
    public long firmAddr;
    /**
     * Highest data address seen; initFile then rounds it up to the next 128-byte boundary and it
     * serves as the send limit.
     */
    public long firmLastAddr;
    /**
     * Indexed directly by flash address; each entry holds one byte value from 0 to 255.
     */
    public long[] ProgMemory;
    /**
     * Milliseconds counted by the watchdog task; deleteTimer sets it back to 0.
     */
    long elapsed;
    private Timer timer;
    private TimerTask countDownTimer;
    private Handler handler;
    private LampVirtualDevice mVirtualDevice;
    private long addressHigh = 0;
    private long address = 0;
    private long flashMemoryEnd = 0;
    private long progressMax = 0;
    private CryptManager mCryptManager;
    private DfuActivity delegate;
    /**
     * The last four hex digits of the image checksum with their two bytes swapped, sent as the
     * NaoPlus verify request.
     */
    private String crc;

    public DfuAccuManager() {
        // Created on the calling thread, so packets posted in nextStep run on that thread's
        // looper.
        handler = new Handler();
        mCryptManager = new CryptManager();
    }

    /**
     * Built lazily through InstanceHolder; class initialisation creates the single instance on the
     * first call.
     */
    public static DfuAccuManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Loads the Intel hex file into ProgMemory and fixes the address range to send. An I/O failure
     * is reported to the delegate and drops the device, so that nextStep sends nothing.
     */
    public void initFile() {
        try {
            firmLastAddr = 0;
            if (!(getmVirtualDevice() instanceof NaoPlusVirtualDevice)) {
                firmStartAddr = 0x8c00;//TODO : lire startaddr
                flashMemoryEnd = 0xffff; //TODO : lire endaddr ou en déduire un selon la classe du lampdevice
                firmEndAddr = 0x7400;
                // 0x10000 entries, so every address up to flashMemoryEnd fits.
                ProgMemory = new long[(int) flashMemoryEnd + 1];
                // Gaps in the hex file are sent as 0xFF; NaoPlus fills with 0x00 below.
                for (int i = 0; i < ProgMemory.length; i++) {
                    ProgMemory[i] = 0xFF;
                }
            } else {
                firmStartAddr = 0x9800;//TODO : lire startaddr
                flashMemoryEnd = 0x17fff; //TODO : lire endaddr ou en déduire un selon la classe du lampdevice
                firmEndAddr = 0xe7ff;
                // 98304 = 0x18000 entries, one per address up to flashMemoryEnd 0x17fff.
                ProgMemory = new long[98304];
                for (int i = 0; i < ProgMemory.length; i++) {
                    ProgMemory[i] = 0x00;
                }
            }

            FileInputStream fs = new FileInputStream(FILEACCUPATH);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs));
            String line = null;
            int statusOrder = 0;
            StringBuilder total = new StringBuilder();

            while (true) {
                line = reader.readLine();
                if (line == null)
                    break;

                // Shorter lines are skipped. A record is ':' followed by the byte count (chars
                // 1-2), the address (3-6), the type (7-8) and the data from char 9.
                if (line.length() >= 12) {
                    total.append(line);
                    int byteCount = (int) Long.parseLong(line.substring(1, 3), 16);
                    // A zero-count record, such as the end-of-file record, stops any further
                    // storing.
                    if (byteCount == 0) statusOrder = 1;
                    int addressLow = (int) Long.parseLong(line.substring(3, 7), 16);
                    int recordType = (int) Long.parseLong(line.substring(7, 9), 16);
                    // Type 4 sets the upper 16 address bits; for example, high 0x0001 with low
                    // 0x2000 gives 0x12000.
                    if (4 == recordType) {
                        addressHigh = (int) Long.parseLong(line.substring(9, 13), 16);
                    }
                    address = (addressHigh * 65536) + addressLow;
                    if (statusOrder == 0) {
                        // Only data records at or above the firmware start are kept; lower addresses
                        // are dropped.
                        if ((recordType == 0) && (address >= firmStartAddr) && (address <= flashMemoryEnd)) {
                            for (int i = 0; i < byteCount; i++) {
                                ProgMemory[(int) address + i] = (int) Long.parseLong(line.substring(9 + (i * 2), 9 + (i * 2) + 2), 16);

                                if (address + i > firmLastAddr) { //TODO : A parser seulement si la ligne suivante est dans la bonne plage (ou si première passe en locate)
                                    firmLastAddr = address + i;
                                }
                            }
                        }
                        // Once a record reaches the memory end, later records are ignored.
                        if (address >= (flashMemoryEnd)) {
                            statusOrder = 1;
                        }
                    }
                }
            }


            // Rounds up to a 128-byte boundary and always adds a block: 59391 gives 59392, and an
            // exact 59264 also gives 59392.
            firmLastAddr = ((firmLastAddr / 128) + 1) * 128;            //taille du paquet
            firmAddr = firmStartAddr;
            firmByteSended = 0;

            // The NaoPlus checksum covers 59392 entries from 38912 (0x9800), that is, up to the
            // end of ProgMemory at 98304.
            if (mVirtualDevice instanceof NaoPlusVirtualDevice) {
                long[] image = new long[59392];
                for (int i = 0; i < image.length; i++) {
                    image[i] = ProgMemory[38912 + i];
                }
                String hex = BleUtils.byteArrayToString(BleUtils.longToBytes(new Crc16Ccitt(-1).computeChecksumBytes(image)));
                // Keeps the last four hex digits and swaps the byte pairs, so ...ABCD becomes
                // CDAB.
                crc = hex.substring(hex.length() - 4);
                crc = crc.substring(2, 4) + crc.substring(0, 2);
            }

            fs.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mVirtualDevice = null;
            delegate.onError(e);
        } catch (IOException e) {
            e.printStackTrace();
            mVirtualDevice = null;
            delegate.onError(e);
        }
    }

    /**
     * Enchanement nextStep du statut précédent
     *
     * @param lampProgramState Le statut auquel on est arrivé
     * @return pourcentage de progression
     */
    public int nextStep(final AccuProgramState lampProgramState) {


        // Each call replaces the previous watchdog, so a step that is answered in time never
        // reaches the error state.
        deleteTimer();
        if (mVirtualDevice == null) {
            return 0;
        }
        countDownTimer = new TimerTask() {
            @Override
            public void run() {

                // On API 21 and up the task ticks every second and errors after 10 ticks (10 s).
                // Below that it ticks every 2 s but adds only 1000 each time, so it errors after
                // 20 ticks, 40 s.
                elapsed += INTERVAL;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (elapsed >= TIMEOUT * 2) {
                        mVirtualDevice.setProgramState(AccuProgramState.ProgramStateError);
                        cancel();
                    }
                } else {
                    if (elapsed >= TIMEOUT) {
                        mVirtualDevice.setProgramState(AccuProgramState.ProgramStateError);
                        cancel();
                    }
                }
            }
        };


        timer = new Timer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            timer.scheduleAtFixedRate(countDownTimer, INTERVAL * 2, INTERVAL * 2);
        } else {
            timer.scheduleAtFixedRate(countDownTimer, INTERVAL, INTERVAL);
        }

        StringBuilder sb = new StringBuilder();
        long[] vector = new long[20];
        long[] encryptedVector = new long[20];
        long[] bytes = null;
        // A null state restarts the sequence at ProgramStateNotBegun without sending a request.
        if (lampProgramState == null) {
            mVirtualDevice.setProgramState(AccuProgramState.ProgramStateNotBegun);
            return 0;
        }
        // Each case sends the request that follows the state just reached; only the programming
        // and verify cases return progress.
        switch (lampProgramState) {
            case ProgramStateNotBegun:

                mVirtualDevice.requestBatterieSoftwareInfo();


                break;
            case ProgramStateSoftInfo:

                mVirtualDevice.requestSetBootByteLoader();

                break;
            case ProgramStateFirstReset:
                mVirtualDevice.requestResetAccuDevice();

                break;
            case ProgramStateCheckVersion:

                mVirtualDevice.requestBatterieSoftwareInfo();

                break;
            case ProgramStateNameAQ:

                mVirtualDevice.requestAccuName();

                break;
            case ProgramStateCodeDevice:

                mVirtualDevice.requestCodeDevice();

                break;
            case ProgramStateCodeLampe:

                mVirtualDevice.requestAccuName();

                break;
            case ProgramStateBootByte:

                mVirtualDevice.requestQueryDevice();

                break;
            case ProgramStateQueryDevice:
                mVirtualDevice.requestUnlockDevice();

                break;
            case ProgramStateUnlocked:
                mVirtualDevice.requestEraseDevice();


                break;
            case ProgramStateErasedDevice:

                mVirtualDevice.requestStartProgram();
                // Programming and verifying each count for half: with start 0x8c00 (35840) and
                // last address 36992, progressMax is 2304.
                progressMax = 2 * (firmLastAddr - firmStartAddr);

                break;
            case ProgramStateProgramStarted:

                // The loop runs while under the byte cap and not past the rounded end; the else
                // branch resets both cursors for the verify pass.
                if ((firmByteSended <= firmEndAddr) && (firmAddr <= firmLastAddr)) { //Important : check que les bytes envoyés ne dépassent pas la fin du firmware

                    // The last packet may run past the memory end; its bytes there stay 0.
                    for (int i = 0; i < 18 && firmAddr + i < ProgMemory.length; i++) {
                        vector[i] = ProgMemory[(int) (firmAddr + i)];
                    }

                    // The key index is not reset here, so it carries on across packets from where
                    // the previous packet stopped.
                    mCryptManager.Crypt(vector, encryptedVector, 18);

                    bytes = new long[18];

                    for (int i = 0; i < 18; i++) {
                        bytes[i] = encryptedVector[i];
                    }

                    // sb is new on each call, so hexString holds only this packet.
                    final StringBuilder hexString = sb.append(BleUtils.bytesToHex(bytes));
                    Runnable runnable = new Runnable() {
                        public void run() {
                            mVirtualDevice.requestProgram(hexString.toString());
                        }
                    };
                    // Posted through the handler so that requestProgram runs on the handler's
                    // looper thread.
                    handler.postDelayed(runnable, 0);

                    firmByteSended += 18;
                    firmAddr += 18;
                } else {

                    firmByteSended = 0;
                    firmAddr = firmStartAddr;
                    mVirtualDevice.setProgramState(AccuProgramState.ProgramStateProgram);
                }
                // Covers 0 to 50: with progressMax 2304, 576 bytes sent gives 25.
                return (int) (((100 * firmByteSended) / progressMax));

            case ProgramStateProgram:
                if (!(getmVirtualDevice() instanceof NaoPlusVirtualDevice)) {
                    if ((firmByteSended <= firmEndAddr) && (firmAddr <= firmLastAddr)) { //Important : check que les bytes envoyés ne dépassent pas la fin du firmware

                        // The verify request is the address high byte, the low byte and the block
                        // size, encrypted from key position 0, with the rest of the 18 bytes left
                        // at 0; for example, 0x8c10 gives 0x8C, 0x10, 16.
                        vector[0] = firmAddr >> 8;
                        vector[1] = firmAddr & 0xff;
                        vector[2] = VERIFY_SIZE;

                        mCryptManager.Reset();
                        mCryptManager.Crypt(vector, encryptedVector, 3);

                        bytes = new long[18];

                        for (int i = 0; i < 18; i++) {
                            bytes[i] = encryptedVector[i];
                        }

                        final StringBuilder hexString = sb.append(BleUtils.bytesToHex(bytes));

                        // The cursors move before the answer arrives, so checkVerifyAnswer steps
                        // back VERIFY_SIZE to find this block.
                        firmByteSended += VERIFY_SIZE;
                        firmAddr += VERIFY_SIZE;
                        mVirtualDevice.requestVerify(hexString.toString());
                    } else {
                        mVirtualDevice.setProgramState(AccuProgramState.ProgramStateVerify);
                    }
                } else {

                    // NaoPlus verification is a single CRC request, and checkVerifyAnswer judges
                    // the reply.
                    mVirtualDevice.requestVerify(crc);
                }

                // Adds 50 for the second half; for NaoPlus the cursors were reset after
                // programming, so this returns 50.
                return (int) (((100 * firmByteSended) / progressMax)) + 50;

            case ProgramStateVerify:

                mVirtualDevice.requestEndProgram();


                break;
            case ProgramStateProgramEnded:
                mVirtualDevice.requestResetAccuDevice();


                break;
            case ProgramStateResetDevice:
                if (mVirtualDevice instanceof NaoPlusVirtualDevice) {

                    // For NaoPlus the finishing step runs after TIMEOUT (10 s): it dismisses the
                    // dialog, unpairs the device, marks it disconnected and reports completion.
                    final Dialog progressDialog = BleUtils.createProgressDialog(delegate);
                    progressDialog.show();
                    Handler finishHandler = new Handler();
                    Runnable finishRunnable = new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            BleUtils.unpairDevice(mVirtualDevice.getDevice());

                            LightUtils.setIsConnected(false, mVirtualDevice);
                            delegate.onTransferCompleted();
                        }
                    };
                    finishHandler.postAtTime(finishRunnable, System.currentTimeMillis() + (TIMEOUT));
                    finishHandler.postDelayed(finishRunnable, (TIMEOUT));
                } else {
                    if (delegate != null) {
                        delegate.onTransferCompleted();
                    }
                }
                // The watchdog stops here because no further step follows.
                deleteTimer();
                return 0;
            case ProgramStateError:
                // A new CryptManager restarts the key index, and initFile reloads the image and
                // resets the cursors, so the retry starts from ProgramStateFirstReset; -1 tells
                // the caller that an error occurred.
                mCryptManager = new CryptManager();
                initFile();
                if (mVirtualDevice != null) {
                    mVirtualDevice.setProgramState(AccuProgramState.ProgramStateFirstReset);
                }


                return -1;
            default:

                mVirtualDevice.reset();

                break;
        }
        return 0;
    }

    public void checkVerifyAnswer(String message) {
        if (getmVirtualDevice() instanceof NaoPlusVirtualDevice) {

            // A NaoPlus reply passes when it starts with 5B.
            if (message.substring(0, 2).equalsIgnoreCase("5B")) {
                mVirtualDevice.setProgramState(AccuProgramState.ProgramStateVerify);
            } else {
                mVirtualDevice.setProgramState(AccuProgramState.ProgramStateError);
            }
            return;
        }
        boolean verifyOk = true;
        long[] decryptedVector = new long[20];
        long[] encryptedVector = new long[20];


        int j = 0;
        // Skips the first byte of the reply and parses each following hex pair into
        // encryptedVector.
        for (int i = 2; i < message.length(); i += 2) {
            String hexByte = message.substring(i, i + 2);
            encryptedVector[j] = BleUtils.hexToIntegerBigEndian(hexByte);
            j++;
        }
        mCryptManager.Reset();
        // Crypt from key position 0 reverses an XOR applied from that same position, giving the
        // plain reply bytes.
        mCryptManager.Crypt(encryptedVector, decryptedVector, 19);

        // nextStep already moved firmAddr past the requested block, so this steps back, for
        // example from 0x8c10 to 0x8c00; addresses below 0x8c00 are raised to it.
        long currentAddr = firmAddr - VERIFY_SIZE;//il faut retourner jutqu'à l'addr précédente
        if (currentAddr < 0x8c00) {
            currentAddr = 0x8c00;
        }

        // Bytes 3 to 18, the VERIFY_SIZE data bytes, are compared against ProgMemory from the
        // block start.
        for (int i = 3; i < VERIFY_SIZE + 3; i++) {
            //Toute la structure de vérification est à revoir
            String prog = BleUtils.bytesToHex(new long[]{ProgMemory[(int) currentAddr + i - 3]});
            String decry = BleUtils.bytesToHex(new long[]{decryptedVector[i]});
            if (!prog.equalsIgnoreCase(decry)) {
                verifyOk = false;
                break;
            }
        }


        // If more blocks remain, the state goes back to ProgramStateProgram for the next verify
        // request; otherwise it finishes with ProgramStateVerify. A mismatch goes to
        // ProgramStateError in either case.
        if ((firmByteSended <= 0x7400) && (firmAddr < firmLastAddr)) {
            if (verifyOk) {
                mVirtualDevice.setProgramState(AccuProgramState.ProgramStateProgram);
            } else {
                mVirtualDevice.setProgramState(AccuProgramState.ProgramStateError);
            }
        } else {
            if (verifyOk) {
                mVirtualDevice.setProgramState(AccuProgramState.ProgramStateVerify);
            } else {
                mVirtualDevice.setProgramState(AccuProgramState.ProgramStateError);
            }
        }
    }

    /**
     * Cancels both the timer and the task and zeroes elapsed, so the next watchdog counts from 0.
     */
    public void deleteTimer() {
        if (timer != null) {
            timer.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        elapsed = 0;
        countDownTimer = null;
        timer = null;
    }

    public LampVirtualDevice getmVirtualDevice() {
        return mVirtualDevice;
    }

    public void setmVirtualDevice(LampVirtualDevice mVirtualDevice) {
        this.mVirtualDevice = mVirtualDevice;
    }

    public void setDelegate(DfuActivity dfuActivity) {
        delegate = dfuActivity;
    }

    private static class InstanceHolder {
        private static final DfuAccuManager instance = new DfuAccuManager();
    }

    /**
     * Watchdog tick in milliseconds; TIMEOUT is both the error threshold and the NaoPlus finishing
     * delay.
     */
    static final long INTERVAL = 1000;
    static final long TIMEOUT = 10000;
}

package com.pellalia.petzl.dfu;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pellalia.petzl.AppDriver;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.MaLampeActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState;
import com.pellalia.petzl.dfu_accu.DfuAccuManager;
import com.pellalia.petzl.stubs.StandInLamp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import static com.pellalia.petzl.AppDriver.idleFor;
import static com.pellalia.petzl.AppDriver.lamp;
import static com.pellalia.petzl.AppDriver.text;
import static com.pellalia.petzl.AppDriver.waitFor;
import static com.pellalia.petzl.AppDriver.waitForState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Firmware update: the offer check after connecting, the download and its MD5, the
 * prompt, then the battery/board image through DfuAccuManager into the stand-in lamp's
 * bootloader and the main image through DfuService.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void firstModelGetsItsBatteryImageThenItsLampImage() throws Exception {
        StandInLamp lamp = lamp(1, "154A", true);
        // The battery image, 1541 version 1.5, is 100 bytes at 0x8C00. The lamp image, 154A
        // version 2.4, is 300 bytes at 0x1000.
        byte[] battery = offer("1541", 1, 5, true, 0x8C00, 100);
        byte[] main = offer("154A", 2, 4, true, 0x1000, 300);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 1");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        // The battery image is written first. A second DfuActivity then carries the lamp image.
        DfuActivity accu = driver.follow(DfuActivity.class);
        waitFor(() -> text(accu, R.id.dfu_status).equals(accu.getString(R.string.dfu_status_completed)));
        DfuActivity second = driver.follow(DfuActivity.class);
        waitFor(() -> text(second, R.id.dfu_status).equals(second.getString(R.string.dfu_status_completed)));

        // The battery image ends up in flash and the lamp image in dfuFlash, each at the address
        // its HEX records give.
        assertArrayEquals(battery, Arrays.copyOfRange(lamp.bootloader.flash, 0x8C00, 0x8C00 + battery.length));
        assertArrayEquals(main, Arrays.copyOfRange(lamp.bootloader.dfuFlash, 0x1000, 0x1000 + main.length));
    }

    @Test
    public void firstModelBatteryImageFillingTheFlashIsWrittenWhole() throws Exception {
        StandInLamp lamp = lamp(6, "154A", true);
        // 0x10000 - 0x8C00 is 0x7400, which is 29696 bytes or 1856 full records. The last byte
        // lands at 0xFFFF, the top of the addresses hexFile writes.
        byte[] battery = offer("1541", 1, 5, true, 0x8C00, 0x10000 - 0x8C00);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 6");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        DfuActivity accu = driver.follow(DfuActivity.class);
        // Progress must reach 25, then 50, then 75. least copies the loop variable, because the
        // lambda needs a value that does not change.
        for (int percent = 25; percent < 100; percent += 25) {
            int least = percent;
            waitFor(() -> ((ProgressBar) accu.findViewById(R.id.dfu_progress)).getProgress() >= least);
        }
        waitFor(() -> text(accu, R.id.dfu_status).equals(accu.getString(R.string.dfu_status_completed)));

        assertArrayEquals(battery, Arrays.copyOfRange(lamp.bootloader.flash, 0x8C00, 0x10000));
    }

    @Test
    public void secondModelGetsItsBoardImageThenItsBatteryImage() throws Exception {
        StandInLamp lamp = lamp(2, "1A2D", true);
        // On this model the board image, 1548 version 1.2, goes to flash at 0x9800. The battery
        // image, 1A2D version 1.5, goes to dfuFlash at 0x2000.
        byte[] board = offer("1548", 1, 2, true, 0x9800, 200);
        byte[] battery = offer("1A2D", 1, 5, true, 0x2000, 100);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 2");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        DfuActivity accu = driver.follow(DfuActivity.class);
        // The app lets the lamp restart for 10 s after its reset.
        waitFor(() -> {
            // Each poll moves the clock on by one second, so the 10 s pause can pass inside the
            // wait.
            idleFor(1000);
            return text(accu, R.id.dfu_status).equals(accu.getString(R.string.dfu_status_completed));
        });
        DfuActivity second = driver.follow(DfuActivity.class);
        waitFor(() -> text(second, R.id.dfu_status).equals(second.getString(R.string.dfu_status_completed)));

        assertArrayEquals(board, Arrays.copyOfRange(lamp.bootloader.flash, 0x9800, 0x9800 + board.length));
        assertArrayEquals(battery, Arrays.copyOfRange(lamp.bootloader.dfuFlash, 0x2000, 0x2000 + battery.length));
    }

    /**
     * On the second model a board bootloader listed before a firmware of the lamp's own id is the
     * update kept.
     */
    @Test
    public void secondModelKeepsBootloaderListedBeforeFirmware() throws Exception {
        lamp(10, "1A0D", true);
        // The board bootloader is offered before the firmware carrying the lamp's own id 1A0D.
        offer("1548", 1, 2, true, 0x9800, 100);
        offer("1A0D", 2, 4, true, 0x1000, 100);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 10");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        assertEquals("1548", tabHost.getUpdt().getFirmID());
        assertTrue(tabHost.isBootUpdt());
    }

    @Test
    public void myLampButtonStartsTheUpdateOfferedLater() throws Exception {
        StandInLamp lamp = lamp(3, "154A", true);
        // Neither image is mandatory here, and only the battery image is newer than what the lamp
        // runs.
        byte[] battery = offer("1541", 1, 5, false, 0x8C00, 100);
        // The lamp runs 2.3 already.
        offer("154A", 2, 3, false, 0x1000, 100);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 3");

        // Declining leaves no update set to start later. The My Lamp screen must offer it instead.
        answer(tabHost, R.string.popup_maj_mandatory_no, R.id.custom_alert_dialog_non);
        assertFalse(tabHost.isUpdtToLaunchAfter());
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(4);
        // Page 4 shows the plus list, and idleFor(0) runs the pending main-looper work before its
        // rows are read.
        idleFor(0);
        ((ListView) tabHost.findViewById(R.id.plus_fragment_liste)).getChildAt(0).performClick();
        MaLampeActivity myLamp = driver.follow(MaLampeActivity.class);
        assertTrue(myLamp.findViewById(R.id.ma_lampe_maj_button).isShown());
        myLamp.findViewById(R.id.ma_lampe_maj_button).performClick();
        DfuActivity dfu = driver.follow(DfuActivity.class);
        waitFor(() -> text(dfu, R.id.dfu_status).equals(dfu.getString(R.string.dfu_status_completed)));

        assertArrayEquals(battery, Arrays.copyOfRange(lamp.bootloader.flash, 0x8C00, 0x8C00 + battery.length));
        // One download in total: the image fetched at the offer check is used again when the
        // button is pressed.
        assertEquals(1, driver.server.getDownloads());
    }

    @Test
    public void checksumMismatchDownloadsAgainThenGivesUp() throws Exception {
        lamp(4, "154A", true);
        offer("154A", 2, 4, true, 0x1000, 100);
        // The served file is overwritten after offer registered it, so every download differs from
        // the MD5 the server gave out.
        Files.write(new File(folder.getRoot(), "154A.hex").toPath(), ":00000001FF\n".getBytes());
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 4");

        waitFor(() -> ShadowLog.getLogsForTag(TabHostActivity.TAG).stream()
                .anyMatch(log -> log.msg.contains("checksum mismatch")));
        // The assertion fixes the first download plus its retries at four in all, with no prompt
        // shown afterwards.
        assertEquals(4, driver.server.getDownloads());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.custom_alert_dialog_message) != null));
    }

    /**
     * A battery image that comes corrupted once is fetched again into the battery image's file,
     * and offered once it checks.
     */
    @Test
    public void batteryImageCorruptedOnceIsDownloadedAgainAndOffered() throws Exception {
        lamp(11, "154A", true);
        // Written with hexFile rather than offer, so that the server can be given the counting
        // File below.
        File image = hexFile("1541", 0x8C00, new byte[100]);
        File corrupted = folder.newFile("corrupted.hex");
        Files.write(corrupted.toPath(), ":00000001FF\n".getBytes());
        // The server reads the image for the catalogue's MD5, then for each download: the first
        // download gets the corrupted file.
        driver.server.addImage("1541", "1.5", true, new File(image.getPath()) {
            private int reads;

            @Override
            public Path toPath() {
                return ++reads == 2 ? corrupted.toPath() : super.toPath();
            }
        });
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 11");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        // The corrupted download and the one that checks make two, and the prompt was answered, so
        // the update was offered.
        assertEquals(2, driver.server.getDownloads());
    }

    @Test
    public void failedDownloadIsRetriedNotTakenFromAnEarlierCopy() throws Exception {
        lamp(7, "154A", true);
        offer("154A", 2, 4, true, 0x1000, 100);
        // An earlier download of the image is still on the phone; the server now fails to send it.
        File image = new File(folder.getRoot(), "154A.hex");
        TabHostActivity tabHost = driver.openTabHost();
        // The copy is placed where the app keeps its downloaded image, and the server's source is
        // then deleted.
        Files.copy(image.toPath(), new File(DfuActivity.FILEPATH).toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(image.delete());
        waitForState(tabHost, "Lamp 7");

        waitFor(() -> ShadowLog.getLogsForTag(TabHostActivity.TAG).stream()
                .anyMatch(log -> log.msg.contains("checksum mismatch")));
        // Only the failed-download log appears: no prompt is shown from the copy left on the
        // phone.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.custom_alert_dialog_message) != null));
    }

    @Test
    public void badHexFileEndsInTheErrorShown() throws Exception {
        lamp(5, "154A", true);
        File bad = folder.newFile("bad.hex");
        // The record's checksum is F2.
        Files.write(bad.toPath(), ":0400000001020304F3\n:00000001FF\n".getBytes());
        driver.server.addImage("154A", "2.4", true, bad);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 5");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        DfuActivity dfu = driver.follow(DfuActivity.class);
        // The bad record surfaces as the file error status, not the general error.
        waitFor(() -> text(dfu, R.id.dfu_status).equals(dfu.getString(R.string.dfu_status_error_file)));
    }

    @Test
    public void missingBatteryImageEndsInTheErrorShown() throws Exception {
        lamp(8, "154A", true);
        offer("1541", 1, 5, true, 0x8C00, 100);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 8");
        // Waits for the prompt, so the battery image has been downloaded before it is deleted.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_dialog_message) != null);
        // The downloaded image is gone by the time the user accepts.
        assertTrue(new File(DfuAccuManager.FILEACCUPATH).delete());

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        DfuActivity accu = driver.follow(DfuActivity.class);
        waitFor(() -> text(accu, R.id.dfu_status).equals(accu.getString(R.string.dfu_status_error)));
    }

    @Test
    public void blockVerifyComparesAllSixteenBytes() {
        lamp(9, "154A", true);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 9");
        DfuAccuManager manager = DfuAccuManager.getInstance();
        manager.setmVirtualDevice(tabHost.getVirtualDevice());
        // An all-zero program memory over the full 16-bit range, with the write state set by hand
        // just past one 16-byte block.
        manager.ProgMemory = new long[0x10000];
        manager.firmAddr = 0x8C10;
        manager.firmByteSended = 16;
        manager.firmLastAddr = 0x8C80;

        // The lamp reads back the block at 0x8C00 (code, address, length, 16 bytes): its last byte differs.
        manager.checkVerifyAnswer("0B8C0010" + "000000000000000000000000000000" + "01");
        assertEquals(AccuProgramState.ProgramStateError, tabHost.getVirtualDevice().getProgramState());
    }

    /**
     * Waits for the prompt with that message and clicks one of its buttons.
     */
    private static void answer(TabHostActivity tabHost, int message, int button) {
        // Matches the prompt by its message text, not just the latest dialog, since other dialogs
        // may be showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.custom_alert_dialog_message)
                .equals(tabHost.getString(message)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
    }

    /**
     * Serves an image of that version for the firmware id, at that address: its version and
     * revision, then length - 2 bytes.
     */
    private byte[] offer(String firmId, int version, int revision, boolean mandatory, int address, int length) throws Exception {
        byte[] data = new byte[length];
        // The first two bytes hold version and revision, so length must be at least 2 or data[1]
        // throws.
        data[0] = (byte) version;
        data[1] = (byte) revision;
        for (int i = 2; i < length; i++) {
            // The rest is a pattern seeded by the id's hash, so images of different ids differ.
            // For example, byte 2 is 74 plus the hash, cut to its low byte.
            data[i] = (byte) (i * 37 + firmId.hashCode());
        }
        // The version string is built as "version.revision", for example "1.5".
        driver.server.addImage(firmId, version + "." + revision, mandatory, hexFile(firmId, address, data));
        return data;
    }

    /**
     * An Intel HEX file of the data at that address (below 0x10000), 16 bytes a record.
     */
    private File hexFile(String name, int address, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // 100 bytes make six 16-byte records and one of 4, followed by the end record.
        for (int i = 0; i < data.length; i += 16) {
            record(hex, address + i, 0, Arrays.copyOfRange(data, i, Math.min(i + 16, data.length)));
        }
        // A type-01 record with no data and address 0 comes out as ":00000001FF".
        record(hex, 0, 1, new byte[0]);
        File file = folder.newFile(name + ".hex");
        Files.write(file.toPath(), hex.toString().getBytes());
        return file;
    }

    private static void record(StringBuilder hex, int address, int type, byte[] data) {
        // Adding the whole address instead of its low byte leaves the low byte of the sum
        // unchanged, and only that byte is used.
        int sum = data.length + (address >> 8) + address + type;
        hex.append(String.format(":%02X%04X%02X", data.length, address, type));
        for (byte b : data) {
            hex.append(String.format("%02X", b));
            // Signed bytes add the same value mod 256 as their unsigned form.
            sum += b;
        }
        // The checksum is the low byte of the negated sum. The end record sums to 1, giving FF.
        hex.append(String.format("%02X\n", -sum & 0xFF));
    }
}

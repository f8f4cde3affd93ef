package com.pellalia.petzl.dfu;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.pellalia.petzl.AppDriver;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.MaLampeActivity;
import com.pellalia.petzl.activities.TabHostActivity;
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
 * Firmware update (J25-J27): the offer check after connecting, the download and its MD5, the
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
        byte[] battery = offer("1541", 1, 5, true, 0x8C00, 100);
        byte[] main = offer("154A", 2, 4, true, 0x1000, 300);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 1");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        DfuActivity accu = driver.follow(DfuActivity.class);
        waitFor(() -> text(accu, R.id.dfu_status).equals(accu.getString(R.string.dfu_status_completed)));
        DfuActivity second = driver.follow(DfuActivity.class);
        waitFor(() -> text(second, R.id.dfu_status).equals(second.getString(R.string.dfu_status_completed)));

        assertArrayEquals(battery, Arrays.copyOfRange(lamp.bootloader.flash, 0x8C00, 0x8C00 + battery.length));
        assertArrayEquals(main, Arrays.copyOfRange(lamp.bootloader.dfuFlash, 0x1000, 0x1000 + main.length));
    }

    @Test
    public void secondModelGetsItsBoardImageThenItsBatteryImage() throws Exception {
        StandInLamp lamp = lamp(2, "1A2D", true);
        byte[] board = offer("1548", 1, 2, true, 0x9800, 200);
        byte[] battery = offer("1A2D", 1, 5, true, 0x2000, 100);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 2");

        answer(tabHost, R.string.popup_maj_mandatory_yes, R.id.custom_alert_dialog_oui);
        DfuActivity accu = driver.follow(DfuActivity.class);
        // The app lets the lamp restart for 10 s after its reset.
        waitFor(() -> {
            idleFor(1000);
            return text(accu, R.id.dfu_status).equals(accu.getString(R.string.dfu_status_completed));
        });
        DfuActivity second = driver.follow(DfuActivity.class);
        waitFor(() -> text(second, R.id.dfu_status).equals(second.getString(R.string.dfu_status_completed)));

        assertArrayEquals(board, Arrays.copyOfRange(lamp.bootloader.flash, 0x9800, 0x9800 + board.length));
        assertArrayEquals(battery, Arrays.copyOfRange(lamp.bootloader.dfuFlash, 0x2000, 0x2000 + battery.length));
    }

    @Test
    public void myLampButtonStartsTheUpdateOfferedLater() throws Exception {
        StandInLamp lamp = lamp(3, "154A", true);
        byte[] battery = offer("1541", 1, 5, false, 0x8C00, 100);
        // The lamp runs 2.3 already.
        offer("154A", 2, 3, false, 0x1000, 100);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 3");

        answer(tabHost, R.string.popup_maj_mandatory_no, R.id.custom_alert_dialog_non);
        assertFalse(tabHost.isUpdtToLaunchAfter());
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(4);
        idleFor(0);
        ((ListView) tabHost.findViewById(R.id.plus_fragment_liste)).getChildAt(0).performClick();
        MaLampeActivity myLamp = driver.follow(MaLampeActivity.class);
        assertTrue(myLamp.findViewById(R.id.ma_lampe_maj_button).isShown());
        myLamp.findViewById(R.id.ma_lampe_maj_button).performClick();
        DfuActivity dfu = driver.follow(DfuActivity.class);
        waitFor(() -> text(dfu, R.id.dfu_status).equals(dfu.getString(R.string.dfu_status_completed)));

        assertArrayEquals(battery, Arrays.copyOfRange(lamp.bootloader.flash, 0x8C00, 0x8C00 + battery.length));
        assertEquals(1, driver.server.getDownloads());
    }

    @Test
    public void checksumMismatchDownloadsAgainThenGivesUp() throws Exception {
        lamp(4, "154A", true);
        offer("154A", 2, 4, true, 0x1000, 100);
        Files.write(new File(folder.getRoot(), "154A.hex").toPath(), ":00000001FF\n".getBytes());
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 4");

        waitFor(() -> ShadowLog.getLogsForTag(TabHostActivity.TAG).stream()
                .anyMatch(log -> log.msg.contains("checksum mismatch")));
        assertEquals(4, driver.server.getDownloads());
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
        waitFor(() -> text(dfu, R.id.dfu_status).equals(dfu.getString(R.string.dfu_status_error_file)));
    }

    /**
     * Waits for the prompt with that message and clicks one of its buttons.
     */
    private static void answer(TabHostActivity tabHost, int message, int button) {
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
        data[0] = (byte) version;
        data[1] = (byte) revision;
        for (int i = 2; i < length; i++) {
            data[i] = (byte) (i * 37 + firmId.hashCode());
        }
        driver.server.addImage(firmId, version + "." + revision, mandatory, hexFile(firmId, address, data));
        return data;
    }

    /**
     * An Intel HEX file of the data at that address (below 0x10000), 16 bytes a record.
     */
    private File hexFile(String name, int address, byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i += 16) {
            record(hex, address + i, 0, Arrays.copyOfRange(data, i, Math.min(i + 16, data.length)));
        }
        record(hex, 0, 1, new byte[0]);
        File file = folder.newFile(name + ".hex");
        Files.write(file.toPath(), hex.toString().getBytes());
        return file;
    }

    private static void record(StringBuilder hex, int address, int type, byte[] data) {
        int sum = data.length + (address >> 8) + address + type;
        hex.append(String.format(":%02X%04X%02X", data.length, address, type));
        for (byte b : data) {
            hex.append(String.format("%02X", b));
            sum += b;
        }
        hex.append(String.format("%02X\n", -sum & 0xFF));
    }
}

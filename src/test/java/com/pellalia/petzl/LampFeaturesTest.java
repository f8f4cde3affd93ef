package com.pellalia.petzl;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pellalia.petzl.activities.MaLampeActivity;
import com.pellalia.petzl.activities.MainActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusGeneralInfo;
import com.pellalia.petzl.stubs.StandInLamp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

import static com.pellalia.petzl.AppDriver.answer;
import static com.pellalia.petzl.AppDriver.idleFor;
import static com.pellalia.petzl.AppDriver.lamp;
import static com.pellalia.petzl.AppDriver.text;
import static com.pellalia.petzl.AppDriver.waitFor;
import static com.pellalia.petzl.AppDriver.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lamp's features from their screens against the stand-in lamp, and the
 * Morse encoding of the emergency message.
 */
@RunWith(AppDriver.Runner.class)
public class LampFeaturesTest {

    /**
     * Model ids given to the lamp; MODEL_2 also yields the serial number checked in
     * supportMailTellsTheLampsDetails.
     */
    private static final String MODEL_1 = "154A";
    private static final String MODEL_2 = "1A2D";

    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * Set by connect; a test that never calls connect must not touch it.
     */
    private StandInLamp lamp;

    /**
     * On the first model: the red page highlights the red level the lamp reports.
     */
    @Test
    public void redPageFollowsTheLampsRedLevel() {
        TabHostActivity tabHost = connect(MODEL_1);
        ViewPager pages = tabHost.findViewById(R.id.segmented_pager);
        lamp.switchTo(0x1B);
        // Also waits for the pager to reach page 2 before the cells are compared.
        waitFor(() -> pages.getCurrentItem() == 2 && redCells(tabHost).equals("[true, false]"));
        lamp.switchTo(0x1C);
        waitFor(() -> redCells(tabHost).equals("[false, true]"));
    }

    /**
     * On the second model: a red button writes the red mode with the current level (battery
     * service), the app reads the general info back and the buttons show the lamp's answer.
     */
    @Test
    public void redButtonsSetTheLampsRedMode() {
        TabHostActivity tabHost = connect(MODEL_2);
        // Requests pile up over the whole test; this index marks the first one the click causes.
        int before = lamp.requests.size();
        tabHost.findViewById(R.id.redmode_button_1).performClick();
        waitFor(() -> redMode(tabHost) == 3 && selected(tabHost, R.id.redmode_button_1));
        // A 20-byte write: the 4 bytes shown, then 16 zero bytes.
        assertEquals("74 03 02 03" + repeat(" 00", 16), hex(lamp.requests.get(before)));
        // The general info is read back right after the write.
        assertEquals("73 03", hex(lamp.requests.get(before + 1)));

        tabHost.findViewById(R.id.redmode_button_3).performClick();
        waitFor(() -> redMode(tabHost) == 0 && selected(tabHost, R.id.redmode_button_3) && !selected(tabHost, R.id.redmode_button_1));
    }

    /**
     * On the first model, reactive level 2: live mode writes dynamic slot 2.
     */
    @Test
    public void liveModeWritesCurrentReactiveSlot() throws InterruptedException {
        liveMode(MODEL_1, 0x02, "74 24", 10, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * On the second model, constant level 3: live mode writes static slot 3.
     */
    @Test
    public void liveModeWritesCurrentConstantSlot() throws InterruptedException {
        liveMode(MODEL_2, 0x13, "74 28", 4, ByteOrder.BIG_ENDIAN);
    }

    /**
     * The typed message goes to the lamp as its Morse frame; stop sends 76 00.
     */
    @Test
    public void emergencyMessageIsBroadcastThenStopped() {
        TabHostActivity tabHost = connect(MODEL_1);
        // Lowercase input gives the same frame as uppercase; 0C is 12 two-bit units.
        assertEquals("75 0C 02 56 03", broadcast(tabHost, "sos"));
        assertEquals(tabHost.getString(R.string.btn_stop_broadcast_msg), text(tabHost, R.id.btn_diffuse_msg));
        int before = lamp.requests.size();
        tabHost.findViewById(R.id.btn_diffuse_msg).performClick();
        waitFor(() -> lamp.requests.size() > before);
        assertEquals("76 00", hex(lamp.requests.get(before)));
        assertEquals(tabHost.getString(R.string.urgence_button), text(tabHost, R.id.btn_diffuse_msg));
    }

    @Test
    public void emergencyMessageWithoutLampShowsDialog() {
        TabHostActivity tabHost = driver.openTabHost();
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(3);
        idleFor(0);
        tabHost.findViewById(R.id.btn_diffuse_msg).performClick();
        answer(R.string.not_connected_for_urgence, true);
        assertEquals(tabHost.getString(R.string.urgence_button), text(tabHost, R.id.btn_diffuse_msg));
    }

    /**
     * The Morse rules: letters, digits and spaces (at most 15), 10 between letters, 11 between
     * words and at the end (when the bits don't fill a byte), the length counting 2-bit units
     * without the padding.
     */
    @Test
    public void emergencyMessageIsEncodedInMorse() {
        TabHostActivity tabHost = connect(MODEL_2);
        assertEquals("75 18 02 56 03 02 56 03", broadcast(tabHost, "SOS SOS"));
        stopBroadcast(tabHost);
        // 30 is 00 11 0000: length 02 counts the letter's unit and the end mark 11, not the
        // padding.
        assertEquals("75 02 30", broadcast(tabHost, "E"));
        stopBroadcast(tabHost);
        assertEquals("75 07 62 1C", broadcast(tabHost, "TEA"));
        stopBroadcast(tabHost);
        // No end mark when the bits fill whole bytes: M (0101), 10, T (01).
        assertEquals("75 04 59", broadcast(tabHost, "MT"));
        stopBroadcast(tabHost);
        assertEquals("75 06 15 70", broadcast(tabHost, "1"));
        stopBroadcast(tabHost);
        EditText field = tabHost.findViewById(R.id.txt_edit_msg_emergency);
        field.setText("A-B");
        // Text with any character besides letters, digits and spaces is refused whole, not
        // stripped.
        assertEquals("", field.getText().toString());
        field.setText("ABCDEFGHIJKLMNOPQ");
        // Longer input is cut to its first 15 characters.
        assertEquals("ABCDEFGHIJKLMNO", field.getText().toString());
        // Lowercase letters whatever the phone's language: in Turkish too, i is I.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("75 08 00 83", broadcast(tabHost, "hi"));
        } finally {
            // Restored in finally: the default locale is JVM-wide and would leak into later tests.
            Locale.setDefault(locale);
        }
    }

    /**
     * My lamp shows the lamp's name, a sound battery and both firmware versions; renaming
     * writes the name and applies it, and the lamp's new name is shown.
     */
    @Test
    public void myLampShowsInfoAndRenamesTheLamp() {
        TabHostActivity tabHost = connect(MODEL_1);
        MaLampeActivity myLamp = openMyLamp(tabHost);
        waitFor(() -> text(myLamp, R.id.ma_lampe_est_a_jour).equals(myLamp.getString(R.string.light_state_software_text, "2.3", "1.4")));
        assertEquals("Lamp 1", text(myLamp, R.id.ma_lampe_nom_lampe));
        assertFalse(myLamp.findViewById(R.id.ma_lampe_layout_avertissement_batterie).isShown());

        EditText name = myLamp.findViewById(R.id.ma_lampe_nom_lampe);
        name.requestFocus();
        name.setText("Headlight");
        // Clicking outside the field ends the edit, which brings up the rename confirmation.
        myLamp.findViewById(R.id.ma_lampe_background).performClick();
        // Taken after typing, so it points at the name write that the confirmation sends.
        int before = lamp.requests.size();
        answer(R.string.change_light_name, true);
        waitFor(() -> "Headlight".equals(lamp.getName()));
        // The name in ASCII, zero-padded: 9 letters and 9 zero bytes, 20 bytes with the header.
        assertEquals("74 00 48 65 61 64 6C 69 67 68 74" + repeat(" 00", 9), hex(lamp.requests.get(before)));
        // Sent after the name, this applies it.
        assertEquals("65 01", hex(lamp.requests.get(before + 1)));
        myLamp.findViewById(R.id.ma_lampe_retour).performClick();
        driver.back();
        waitFor(() -> text(tabHost, R.id.lamp_state_name_lamp).contains("_Headlight"));
    }

    /**
     * With a lamp: the support mail's body tells the model, the serial number and the
     * firmware versions the app read from the lamp.
     */
    @Test
    public void supportMailTellsTheLampsDetails() {
        TabHostActivity tabHost = connect(MODEL_2);
        // The mail's serial number and versions come from the device info, so wait until it is
        // read.
        waitFor(() -> tabHost.getVirtualDevice().getmDeviceInfoBleData() != null);
        // Clears earlier starts so the next started activity is the one the mail item opens.
        shadowOf(tabHost).clearNextStartedActivities();
        tapMoreItem(tabHost, 4);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(tabHost).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Worked: 0x1A2D * 1000 + 1 = 6701001, printed as 00663FC9.
        assertEquals(String.format("Nao+ - App version: 0.402.264, Serial number:%08X, Version FW: 2.3, Version FW accu: 1.4",
                0x1A2D * 1000 + 1), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * 63 00 switches the lamp's Bluetooth off; the link drops, and 8 s later the app scans
     * again and finds the lamp once its Bluetooth is back.
     */
    @Test
    public void switchingOffLampsBluetoothDropsLinkAndAppScansAgain() {
        TabHostActivity tabHost = connect(MODEL_1);
        MaLampeActivity myLamp = openMyLamp(tabHost);
        int before = lamp.requests.size();
        myLamp.findViewById(R.id.ma_lampe_couper_bluetooth_lampe).performClick();
        waitFor(() -> !lamp.isConnected() && !tabHost.isConnected());
        assertEquals("63 00", hex(lamp.requests.get(before)));
        long off = System.currentTimeMillis();
        lamp.switchTo(0x02);
        waitFor(lamp::isConnected);
        // off is read after the drop is seen, so the check allows a second of slack under the 8 s
        // rescan.
        assertTrue(System.currentTimeMillis() - off >= 7000);
    }

    /**
     * 61 55 resets the lamp; the app unpairs it and restarts itself (an alarm for the
     * launcher, then System.exit, which the runner turns into a SecurityException).
     */
    @Test
    public void factoryResetUnpairsLampAndRestartsApp() {
        TabHostActivity tabHost = connect(MODEL_2);
        MaLampeActivity myLamp = openMyLamp(tabHost);
        int before = lamp.requests.size();
        myLamp.findViewById(R.id.ma_lampe_parametre_usine).performClick();
        try {
            answer(R.string.light_state_raz_message_text, true);
            // Reached only if confirming the reset did not call System.exit.
            fail("the app went on after System.exit");
        } catch (SecurityException exit) {
            assertEquals("System.exit(0)", exit.getMessage());
        }
        // The process is gone: only what was under way reaches the lamp (the reset, the link's end).
        while (lamp.isConnected()) {
            // Runs main-looper tasks one at a time, without sleeping, until the lamp sees the link
            // end.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("61 55", hex(lamp.requests.get(before)));
        assertFalse(lamp.isPaired());
        assertEquals(BluetoothDevice.BOND_NONE, lamp.device.getBondState());
        // The restart alarm must launch MainActivity.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) tabHost.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * A paired lamp of that model in range, the app connected to it and showing its state.
     */
    private TabHostActivity connect(String fid) {
        lamp = lamp(1, fid, true);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 1");
        return tabHost;
    }

    private MaLampeActivity openMyLamp(TabHostActivity tabHost) {
        tapMoreItem(tabHost, 0);
        return driver.follow(MaLampeActivity.class);
    }

    private static void tapMoreItem(TabHostActivity tabHost, int item) {
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(4);
        idleFor(0);
        ListView more = tabHost.findViewById(R.id.plus_fragment_liste);
        // Clicks a row view built by the adapter, not one taken from the laid-out list.
        more.getAdapter().getView(item, null, more).performClick();
    }

    /**
     * Enters the live tab with the lamp on that level, drags the slider up and leaves the tab:
     * 71 01, the slot written with a shorter autonomy, 71 00.
     */
    private void liveMode(String fid, int level, String slot, int autonomyAt, ByteOrder order) throws InterruptedException {
        TabHostActivity tabHost = connect(fid);
        lamp.switchTo(level);
        // The high nibble picks the group and the low nibble the 1-based level: 0x13 checks group
        // 1, index 2; 0x02 checks group 0, index 1.
        waitFor(() -> AppDriver.level(tabHost, level >> 4, (level & 0x0F) - 1).isChecked());
        int before = lamp.requests.size();
        ViewPager tabs = tabHost.findViewById(R.id.pager);
        tabs.setCurrentItem(2);
        // Entering the tab sends two frames: 71 01, then the current slot.
        waitFor(() -> lamp.requests.size() >= before + 2);
        assertEquals("71 01", hex(lamp.requests.get(before)));
        byte[] entered = lamp.requests.get(before + 1);
        // substring(0, 5) keeps the first two bytes, the command and the slot.
        assertEquals(slot, hex(entered).substring(0, 5));
        // A drag up goes to the lamp in the same slot, with less autonomy (more light); the value
        // the app may send again first is the one it entered with.
        Thread.sleep(250);
        View slider = tabHost.findViewById(R.id.live_activity_reglette);
        // Down at 80 % of the slider's height, then a move to 40 %: y shrinks, so the finger goes
        // up.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, slider.getHeight() * 0.8f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, slider.getHeight() * 0.4f, 0));
        waitFor(() -> lamp.requests.size() >= before + 3
                && !Arrays.equals(lamp.requests.get(lamp.requests.size() - 1), entered));
        byte[] moved = lamp.requests.get(lamp.requests.size() - 1);
        assertEquals(slot, hex(moved).substring(0, 5));
        assertTrue(autonomy(moved, autonomyAt, order) < autonomy(entered, autonomyAt, order));

        // Leaving the live tab ends live mode with 71 00.
        tabs.setCurrentItem(3);
        waitFor(() -> hex(lamp.requests.get(lamp.requests.size() - 1)).equals("71 00"));
    }

    private static int autonomy(byte[] frame, int at, ByteOrder order) {
        // Two bytes right after the 2-byte header, read unsigned: at = 10 reads frame bytes 12 and
        // 13, and 0E 10 in big-endian order gives 3600.
        return ByteBuffer.wrap(frame, 2 + at, 2).order(order).getShort() & 0xFFFF;
    }

    /**
     * Types the message on the emergency tab and starts broadcasting; returns the frame the lamp
     * got.
     */
    private String broadcast(TabHostActivity tabHost, String message) {
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(3);
        idleFor(0);
        ((EditText) tabHost.findViewById(R.id.txt_edit_msg_emergency)).setText(message);
        int before = lamp.requests.size();
        tabHost.findViewById(R.id.btn_diffuse_msg).performClick();
        waitFor(() -> lamp.requests.size() > before);
        return hex(lamp.requests.get(before));
    }

    private void stopBroadcast(TabHostActivity tabHost) {
        int before = lamp.requests.size();
        // A second click on the same button stops the broadcast; waiting for its frame keeps the
        // next broadcast's index right.
        tabHost.findViewById(R.id.btn_diffuse_msg).performClick();
        waitFor(() -> lamp.requests.size() > before);
    }

    /**
     * Which of the red page's two cells are highlighted.
     */
    private static String redCells(TabHostActivity tabHost) {
        ListView cells = tabHost.findViewById(R.id.fragment_red_list);
        boolean[] lit = new boolean[2];
        for (int i = 0; i < 2; i++) {
            TextView cell = cells.getAdapter().getView(i, null, cells).findViewById(R.id.tv_red_mode);
            // A lit cell has its text in petzl_orange.
            lit[i] = cell.getCurrentTextColor() == tabHost.getResources().getColor(R.color.petzl_orange);
        }
        return Arrays.toString(lit);
    }

    private static boolean selected(TabHostActivity tabHost, int button) {
        TextView label = tabHost.findViewById(button).findViewById(R.id.redmode_description);
        return label.getCurrentTextColor() == tabHost.getResources().getColor(R.color.petzl_orange);
    }

    private static int redMode(TabHostActivity tabHost) {
        return ((NaoPlusGeneralInfo) tabHost.getVirtualDevice().getGeneralInfo()).getRedMode();
    }

    private static String repeat(String s, int n) {
        // n NUL chars, each replaced by s: repeat(" 00", 16) gives 48 characters; n = 0 gives an
        // empty string.
        return new String(new char[n]).replace("\0", s);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // %X prints a negative byte as its unsigned value: (byte) -1 prints FF.
            s.append(String.format(" %02X", b));
        }
        // Drops the leading space; an empty array throws here, since substring(1) of an empty
        // string is out of range.
        return s.substring(1);
    }
}

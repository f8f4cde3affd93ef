package com.pellalia.petzl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellalia.dbmodule.Model;
import com.pellalia.petzl.activities.AppairageActivity;
import com.pellalia.petzl.activities.AppairageOKActivity;
import com.pellalia.petzl.activities.AppairageProblemeActivity;
import com.pellalia.petzl.activities.ChooseLampActivity;
import com.pellalia.petzl.activities.NoLampDetectedActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.activities.TabHostActivityTest;
import com.pellalia.petzl.appliances.GattAttributes;
import com.pellalia.petzl.appliances.LampVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusGeneralInfo;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;
import com.pellalia.petzl.objects.AutonomyExpandableParentRow;
import com.pellalia.petzl.stubs.PhoneBluetooth;
import com.pellalia.petzl.stubs.StandInLamp;
import com.pellalia.petzl.tools.LightUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.pellalia.petzl.AppDriver.idleFor;
import static com.pellalia.petzl.AppDriver.lamp;
import static com.pellalia.petzl.AppDriver.level;
import static com.pellalia.petzl.AppDriver.markedCurrent;
import static com.pellalia.petzl.AppDriver.text;
import static com.pellalia.petzl.AppDriver.waitFor;
import static com.pellalia.petzl.AppDriver.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lamp link: the app's own screens against the stand-in lamp, and the rules they
 * rest on (scan record filter, queue acknowledgement and retry, the key's A5/AA, the byte orders
 * of both models).
 */
@RunWith(RobolectricTestRunner.class)
public class LampLinkTest {

    /**
     * The model identifiers handed to lamp() as the lamp's fid; assertModelRead expects the app to
     * read each one back through its own byte order.
     */
    private static final String MODEL_1 = "154A";
    private static final String MODEL_2 = "1A2D";

    /**
     * Holds the stack of open screens, where push, peek, follow and back work, so each test starts
     * from the app's first screen.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void reconnectsToBondedLampAndShowsItsState() {
        // Index 1 gives the lamp the name "Lamp 1" that waitForState looks for, and the true flag
        // lets the app reconnect without pairing.
        StandInLamp lamp = lamp(1, MODEL_1, true);
        TabHostActivity tabHost = driver.openTabHost();

        waitForState(tabHost, "Lamp 1");
        assertEquals("75 %", text(tabHost, R.id.state_battery_lvl_text));
        assertEquals("Trekking", text(tabHost, R.id.lamp_state_name_profil));
        assertNotNull(((ImageView) tabHost.findViewById(R.id.lamp_state_background_image)).getDrawable());
        // Two level pages of three rows each: six rows, and only page 0 row 1 (level 2 counted
        // from 1) is checked.
        for (int page = 0; page < 2; page++) {
            for (int row = 0; row < 3; row++) {
                AutonomyExpandableParentRow level = level(tabHost, page, row);
                // Autonomy reads as hours and minutes, e.g. "20h00".
                assertTrue(level.getAutonomyValue().matches("\\d+h\\d+"));
                assertTrue(level.getChildren().get(0).getDistance() > 0);
                assertEquals(2, level.getIds().length);
                // General info 02: reactive level 2.
                assertEquals(page == 0 && row == 1, level.isChecked());
            }
        }
        assertModelRead(tabHost.getVirtualDevice(), false);
        assertTrue(lamp.isConnected());
    }

    @Test
    public void secondModelRepliesAreReadInItsByteOrder() {
        lamp(2, MODEL_2, true);
        TabHostActivity tabHost = driver.openTabHost();

        waitForState(tabHost, "Lamp 2");
        assertModelRead(tabHost.getVirtualDevice(), true);
        // On the second model the red mode row shows even though the lamp reports red mode 0.
        assertEquals(0, ((NaoPlusGeneralInfo) tabHost.getVirtualDevice().getGeneralInfo()).getRedMode());
        assertTrue(tabHost.findViewById(R.id.lamp_state_red_mode).isShown());
    }

    @Test
    public void pairsNewLampFromWelcomeScreenAndRenamesIt() {
        // Not bonded, so the app stays on the welcome screen until the lamp is picked in the
        // chooser.
        StandInLamp lamp = lamp(3, MODEL_1, false);
        TabHostActivity tabHost = driver.openTabHost();
        chooseFromWelcomeScreen(tabHost, 1);

        driver.follow(AppairageActivity.class);
        lamp.pairWithPhone();
        // The app sends its key again 10 s after the A5; the paired lamp answers AA.
        idleFor(10000);
        AppairageOKActivity ok = driver.follow(AppairageOKActivity.class);
        EditText field = ok.findViewById(R.id.appairage_name_lampe_edition);
        assertEquals("Lamp 3", field.getText().toString());
        // "Thirteen chars" is 14 characters, and the field keeps "Lamp 3", so the entry is
        // refused; the 7-character "Bivouac" is taken.
        field.setText("Thirteen chars");
        assertEquals("Lamp 3", field.getText().toString());
        field.setText("Bivouac");
        ok.findViewById(R.id.appairage_valider).performClick();
        driver.back();

        // The new name has to reach the lamp itself, not just the screen.
        waitFor(() -> "Bivouac".equals(lamp.getName()));
        waitForState(tabHost, "Bivouac");
    }

    @Test
    public void retryAfterLampLostDuringPairingReconnects() {
        StandInLamp lamp = lamp(4, MODEL_1, false);
        TabHostActivity tabHost = driver.openTabHost();
        // Leaves the lamp unreachable and the problem screen on top.
        AppairageProblemeActivity problem = loseWhilePairing(tabHost, lamp);

        // The lamp must be back in range before "retry" for the reconnection to succeed.
        lamp.comeInRange();
        problem.findViewById(R.id.appairage_probleme_recommencer).performClick();
        driver.back();
        waitForState(tabHost, "Lamp 4");
    }

    @Test
    public void cancelAfterLampLostDuringPairingStaysDisconnected() {
        StandInLamp lamp = lamp(5, MODEL_1, false);
        TabHostActivity tabHost = driver.openTabHost();
        AppairageProblemeActivity problem = loseWhilePairing(tabHost, lamp);

        lamp.comeInRange();
        problem.findViewById(R.id.appairage_probleme_annuler).performClick();
        driver.back();
        // Five seconds with the lamp in range give the app time to reconnect by itself; it must
        // not.
        idleFor(5000);
        assertFalse(lamp.isConnected());
        assertFalse(tabHost.isConnected());
        assertTrue(tabHost.findViewById(R.id.bienvenue_circle_around_image).isShown());
    }

    /**
     * Other devices around: a bonded one whose advert is no lamp's, and a nameless one with a lamp's
     * advert. The app connects to neither, lists neither, and says it found no lamp.
     */
    @Test
    public void noLampInRangeOpensNoLampDetected() {
        // Two 31-byte adverts that differ only in byte 28; the array is reused, so the first
        // device is advertised before the byte is changed.
        byte[] record = new byte[31];
        record[27] = (byte) 0x96;
        record[28] = 0x02;
        PhoneBluetooth.advertise(PhoneBluetooth.device("00:11:22:33:44:AA", null), record);
        record[28] = 0x03;
        BluetoothDevice sensor = PhoneBluetooth.device("00:11:22:33:44:BB", "Sensor");
        PhoneBluetooth.bond(sensor);
        PhoneBluetooth.advertise(sensor, record);
        TabHostActivity tabHost = driver.openTabHost();

        chooseFromWelcomeScreen(tabHost, 0);
        driver.follow(NoLampDetectedActivity.class).findViewById(R.id.no_lamp_detected_retour).performClick();
        // Leaving the no-lamp screen also finishes the chooser below it on the driver's stack.
        assertTrue(driver.screens.peek().get().isFinishing());
        // No GATT connection was even attempted to the bonded sensor.
        assertTrue(shadowOf(sensor).getBluetoothGatts().isEmpty());
    }

    @Test
    public void refusingBluetoothTellsTheChooser() {
        // Binds the app's service, Bluetooth off.
        TabHostActivityTest.tabHost(false, true);
        RecordingChooser chooser = Robolectric.buildActivity(RecordingChooser.class).setup().get();
        // Idling the main looper lets the chooser start Bluetooth's enable request, which the next
        // line reads back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Answering the request with RESULT_CANCELED must reach onBleRequestEnableCanceled.
        shadowOf(chooser).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(chooser.canceled);
    }

    @Test
    public void switchesToAnotherLampFromMoreTab() {
        StandInLamp first = lamp(6, MODEL_1, true);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 6");
        StandInLamp second = lamp(7, MODEL_2, true);

        ViewPager pager = tabHost.findViewById(R.id.pager);
        // Page 4 of the tab pager is the "more" tab; idleFor(0) lets its list be built before an
        // item is read.
        pager.setCurrentItem(4);
        idleFor(0);
        ListView more = tabHost.findViewById(R.id.plus_fragment_liste);
        more.getAdapter().getView(1, null, more).performClick();
        // The chooser must list exactly one row, the second lamp, since the first is already
        // connected.
        pickLamp(driver.follow(ChooseLampActivity.class), 1);
        driver.back();

        // Compares device identity, so a reconnection to the first lamp does not pass.
        waitFor(() -> second.isConnected() && tabHost.isConnected() && tabHost.getVirtualDevice() != null
                && tabHost.getVirtualDevice().getDevice() == second.device);
        assertFalse(first.isConnected());
    }

    @Test
    public void stateTabFollowsTheLampAndRescansWhenItIsSwitchedOff() {
        StandInLamp lamp = lamp(8, MODEL_1, true);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 8");
        ViewPager levels = tabHost.findViewById(R.id.segmented_pager);

        // After this switch the state tab has to move the segmented pager to page 1 with row 2
        // checked and clear the old row.
        lamp.switchTo(0x13);
        waitFor(() -> levels.getCurrentItem() == 1 && level(tabHost, 1, 2).isChecked());
        assertFalse(level(tabHost, 0, 1).isChecked());

        // Switching to 0x00 has to drop the connection on both sides and bring back the welcome
        // screen.
        lamp.switchTo(0x00);
        waitFor(() -> !lamp.isConnected() && !tabHost.isConnected());
        assertTrue(tabHost.findViewById(R.id.bienvenue_circle_around_image).isShown());
        // The welcome screen's own scan ends; the app scans again 8 s after the lamp went off.
        idleFor(4000);
        lamp.switchTo(0x01);
        waitFor(lamp::isConnected);
    }

    @Test
    public void lampProfileKnownToDatabaseIsMarkedCurrent() {
        StandInLamp lamp = new StandInLamp("00:11:22:33:44:09", "Lamp 9", MODEL_1, true);
        ActivityController<TabHostActivity> controller = TabHostActivityTest.tabHost(true, true).setup();
        driver.screens.push(controller);
        TabHostActivity tabHost = controller.get();
        Profil trekking = new Profil();
        trekking.setName("Trekking");
        trekking.setProductModel(LampVirtualDevice.PRODUCT_TYPE_REACTIK);
        trekking.setIsCustom(false);
        trekking.setImageName("trekking");
        // The creation runs on its own thread while waitFor keeps polling on the test thread until
        // that thread has ended and the row exists.
        Thread creation = new Thread(() -> trekking.synchroneCreation(tabHost));
        creation.start();
        waitFor(() -> !creation.isAlive());

        lamp.comeInRange();
        // A pause and resume make the tab host look for the lamp that has just come in range.
        controller.pause().resume();
        waitForState(tabHost, "Lamp 9");
        // The app has to match the lamp's profile to the stored row and not add a new one.
        waitFor(() -> LightUtils.getIdCurrentProfil() == trekking.getId());
        ((ViewPager) tabHost.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> markedCurrent(tabHost.getWindow().getDecorView(), "Trekking"));
    }

    @Test
    public void unknownLampProfileIsAddedAsCustomProfile() {
        StandInLamp lamp = lamp(10, MODEL_1, true);
        // The lamp reports a custom profile name that no database row has.
        lamp.setProfileName("Night hike", true);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 10");

        waitFor(() -> LightUtils.getIdCurrentProfil() != 0);
        // One more second so the profile's levels are written before they are queried.
        idleFor(1000);
        List<Profil> added = new ArrayList<>();
        // The query answers through a callback that can run more than once; replace keeps only the
        // latest answer.
        Profil.getByNameAndCustom(tabHost, "Night hike", true, c -> replace(added, Model.readCursorForList(c, Profil.class)));
        waitFor(() -> !added.isEmpty());
        assertEquals(1, added.size());
        Profil profil = added.get(0);
        assertEquals(LampVirtualDevice.PRODUCT_TYPE_REACTIK, profil.getProductModel());
        assertEquals(profil.getId(), LightUtils.getIdCurrentProfil());
        List<StaticVariant> statics = new ArrayList<>();
        List<DynamicVariant> dynamics = new ArrayList<>();
        StaticVariant.getFromIdProfil(tabHost, profil.getId(), c -> replace(statics, Model.readCursorForList(c, StaticVariant.class)));
        DynamicVariant.getFromIdProfil(tabHost, profil.getId(), c -> replace(dynamics, Model.readCursorForList(c, DynamicVariant.class)));
        waitFor(() -> !statics.isEmpty() && !dynamics.isEmpty());
        // Three levels per page, copied from the lamp's slots.
        assertEquals(3, statics.size());
        assertEquals(3, dynamics.size());
        assertEquals(600, statics.get(1).getAutonomyGuaranteed());
        assertEquals(473, dynamics.get(1).getBeamWideThresholdMax());
    }

    /**
     * One request at a time: the next waits for an answer starting with the same code. An
     * unanswered request is sent again every 150 ms, 5 times, then given up for the next one.
     */
    @Test
    public void queueResendsUnansweredRequestFiveTimesThenStops() throws InterruptedException {
        StandInLamp lamp = lamp(11, MODEL_1, true);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 11");
        // The requests from startup are done before the baseline count is taken.
        idleFor(1000);
        int before = lamp.requests.size();

        // From here the lamp records requests but does not answer them.
        lamp.setAnswering(false);
        tabHost.getVirtualDevice().requestBatteryInfo();
        tabHost.getVirtualDevice().requestGeneralInfo();
        // Each pass waits for one more request, then moves the clock 150 ms to the next resend: 2
        // requests × (1 send + 5 resends) = 12.
        for (int sent = 1; sent <= 12; sent++) {
            final int expected = before + sent;
            waitFor(() -> lamp.requests.size() == expected);
            idleFor(150);
        }
        // Three more seconds of clock, with short real sleeps so other threads can act; no 13th
        // request may arrive.
        for (int i = 0; i < 20; i++) {
            idleFor(150);
            Thread.sleep(5);
        }
        idleFor(0);
        assertEquals(before + 12, lamp.requests.size());
        for (int i = 0; i < 12; i++) {
            byte[] request = lamp.requests.get(before + i);
            // The code is the first two bytes read big-endian, e.g. 20 03 gives 0x2003: six
            // battery requests, then six general-info requests.
            assertEquals(i < 6 ? 0x2003 : 0x7303, ((request[0] & 0xFF) << 8) | (request[1] & 0xFF));
        }
    }

    /**
     * A request queued without a listener is done with its answer all the same: it is not sent
     * again, and the next request follows.
     */
    @Test
    public void queueClearsAnsweredRequestWithoutListener() {
        StandInLamp lamp = lamp(12, MODEL_1, true);
        TabHostActivity tabHost = driver.openTabHost();
        waitForState(tabHost, "Lamp 12");
        idleFor(1000);
        int before = lamp.requests.size();

        // Queued with a null listener as hex "2003"; the lamp still answers it.
        tabHost.getBLEService().enqueueOperation(GattAttributes.UUID_BATTERY_SERVICE, GattAttributes.UUID_BATTERY_WRITE_CHARACTERISTIC, "2003", null);
        tabHost.getVirtualDevice().requestGeneralInfo();
        waitFor(() -> lamp.requests.size() > before);
        // After one resend interval the next request must be general info (0x7303), not a repeat
        // of 2003.
        idleFor(150);
        waitFor(() -> lamp.requests.size() >= before + 2);
        byte[] next = lamp.requests.get(before + 1);
        assertEquals(0x7303, ((next[0] & 0xFF) << 8) | (next[1] & 0xFF));
    }

    /**
     * The chooser with a record of the user's answer to the Bluetooth prompt.
     */
    public static class RecordingChooser extends ChooseLampActivity {
        /**
         * Read by refusingBluetoothTellsTheChooser once the cancel result has been delivered.
         */
        boolean canceled;

        @Override
        public void onBleRequestEnableCanceled() {
            canceled = true;
            super.onBleRequestEnableCanceled();
        }
    }

    /**
     * A query's callback runs again when its table changes: each run gives the whole answer.
     */
    private static <T> void replace(List<T> list, List<T> rows) {
        // Clearing first means a second callback run does not add the rows twice, which the size
        // checks of 1 and 3 rely on.
        list.clear();
        list.addAll(rows);
    }

    /**
     * What the app read of the starting state, in the model's byte orders.
     */
    private static void assertModelRead(LampVirtualDevice device, boolean secondModel) {
        // The same values are expected from both models, so a field read in the wrong byte order
        // fails here.
        VirtualStaticVariant constant1 = device.getProfil().getStaticVariantes().get(1);
        assertEquals(33, constant1.getPointu());
        assertEquals(109, constant1.getLarge());
        assertEquals(1200, constant1.getAutonomieGarantie());
        VirtualDynamicVariant reactive3 = device.getProfil().getDynamicVariantes().get(3);
        assertEquals(283, reactive3.getSeuil_max_pointu());
        assertEquals(946, reactive3.getSeuil_max_large());
        assertEquals(360, reactive3.getAutonomieGarantie());
        assertEquals(75, (int) device.getBatteryInfo().getLevelBase100());
        assertEquals(2, device.getGeneralInfo().getNumeroVariant());
        assertEquals(secondModel ? MODEL_2 : MODEL_1, device.getSoftwareInfo().getFid());
        // Firmware version and revision joined as "2.3".
        assertEquals("2.3", device.getSoftwareInfo().getFirmwareVersion() + "." + device.getSoftwareInfo().getFirmwareRevision());
        // The battery fid is "5441" on the first model and "1A2D" on the second.
        assertEquals(secondModel ? "1A2D" : "5441", device.getmBatterySofwareInfo().getFidBattery());
    }

    /**
     * The welcome screen's "+" (enabled after 3 s) opens the chooser; with a lamp listed, the user
     * picks it and the tab host gets the result.
     */
    private void chooseFromWelcomeScreen(TabHostActivity tabHost, int lamps) {
        idleFor(3000);
        tabHost.findViewById(R.id.bienvenue_circle_around_image).performClick();
        ChooseLampActivity chooser = driver.follow(ChooseLampActivity.class);
        if (lamps > 0) {
            pickLamp(chooser, lamps);
            driver.back();
        } else {
            // With no lamp listed, four seconds let the chooser finish its scan and open the
            // no-lamp screen, which the caller follows.
            idleFor(4000);
        }
    }

    private void pickLamp(ChooseLampActivity chooser, int lamps) {
        RecyclerView list = chooser.findViewById(R.id.choose_lamp_list);
        // Polls every 20 ms until exactly that many rows are listed, then taps the last one.
        waitFor(() -> {
            idleFor(20);
            return list.getChildCount() == lamps;
        });
        list.getChildAt(lamps - 1).performClick();
    }

    /**
     * A5 opens the pairing screen; the user pairs, then the lamp goes out of reach before the app
     * sends its key again.
     */
    private AppairageProblemeActivity loseWhilePairing(TabHostActivity tabHost, StandInLamp lamp) {
        chooseFromWelcomeScreen(tabHost, 1);
        driver.follow(AppairageActivity.class);
        lamp.pairWithPhone();
        // Out of range straight after pairing, before the clock moves, so the key the app sends
        // again 10 s after A5 finds no lamp and the problem screen opens.
        lamp.goOutOfRange();
        return driver.follow(AppairageProblemeActivity.class);
    }
}

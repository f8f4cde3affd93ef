/*
 * Feeds hex reply strings to the battery, battery-software and general-info parsers and reads back
 * what each wrote into a lamp object. One battery parser serves both models, and the device passed
 * in decides how the same fields are read. NaoLamp catches the general info and the update state
 * in its own fields, so the tests can read them without a tab host. The last test sends a profile
 * through Java serialization and reads its name and variants back.
 */
package com.pellalia.petzl.appliances;

import com.pellalia.petzl.activities.MainActivity;
import com.pellalia.petzl.appliances.LampVirtualDevice.AccuProgramState;
import com.pellalia.petzl.appliances.info.BatteryInfo;
import com.pellalia.petzl.appliances.info.GeneralInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusGeneralInfo;
import com.pellalia.petzl.appliances.naoPlus.NaoPlusVirtualDevice;
import com.pellalia.petzl.appliances.naoPlus.parsers.NaoPlusBatterySoftwareInfosBleDataParser;
import com.pellalia.petzl.appliances.tikkaR.TikkaRVirtualDevice;
import com.pellalia.petzl.appliances.tikkaR.parsers.TikkaRBatteryInfoBleDataParser;
import com.pellalia.petzl.appliances.tikkaR.parsers.TikkaRGeneralInfoBleDataParser;
import com.pellalia.petzl.appliances.virtualProfil.VirtualDynamicVariant;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.appliances.virtualProfil.VirtualStaticVariant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the app makes of the lamp's battery, battery software and general info replies (hex
 * payloads after the code), and its profile kept as an object.
 */
@RunWith(RobolectricTestRunner.class)
public class LampRepliesTest {

    /**
     * This single request code is passed with both models' battery replies.
     */
    private static final String BATTERY_INFO = RequestCodeDictionnary.getCodeBatteryInfo(true, RequestCodeDictionnary.TypeBatterie.BatterieTikkaR);

    @Test
    public void batteryInfoGivesLevelCapacityAndReliabilityOfBothModels() {
        // First model, big-endian: 301 charges, remaining 75, full 100, ageing 80, charge state 01.
        LampVirtualDevice first = new TikkaRVirtualDevice(Robolectric.buildActivity(MainActivity.class).get(), null);
        // Read four bytes at a time, then one, then one: 0000012D is 301, 0000004B is 75, 00000064
        // is 100, 50 is 80, and the last byte is 01.
        new TikkaRBatteryInfoBleDataParser().parseData(BATTERY_INFO, first, "0000012D0000004B000000645001");
        // The expected capacity works out to 1800 - 95 - 360 - 100 = 1245.
        assertBattery(first.getBatteryInfo(), 1800 - 95 - 20 * 18 - 100);
        // Second model, little-endian: remaining 75, full 100, 301 charges, charge state 01, ageing 80.
        NaoLamp second = new NaoLamp();
        // The same values with the low byte first: 4B000000 is 75, 64000000 is 100, 2D010000 is
        // 0x12D, which is 301.
        new TikkaRBatteryInfoBleDataParser().parseData(BATTERY_INFO, second, "4B000000640000002D0100000150");
        // The expected capacity works out to 2600 - 104 - 520 - 140 = 1836.
        assertBattery(second.getBatteryInfo(), 2600 - 104 - 20 * 26 - 140);
    }

    @Test
    public void secondModelSoftwareAndGeneralInfo() {
        NaoLamp lamp = new NaoLamp();
        // A battery in its old bootloader: FID 1530 low byte first, bootloader 1.0, firmware 1.4.
        new NaoPlusBatterySoftwareInfosBleDataParser().parseData("", lamp, "301501000104");
        assertEquals("1530", lamp.getmBatterySofwareInfo().getFidBattery());
        assertTrue(lamp.getmBatterySofwareInfo().isInBootloader());
        // The parser reports the bootloader state through setProgramState, which NaoLamp stores
        // instead of passing on.
        assertEquals(AccuProgramState.ProgramStateFirstReset, lamp.state);
        // General info of one byte, reactive level 2: no red mode.
        new TikkaRGeneralInfoBleDataParser().parseData(RequestCodeDictionnary.getCodeGeneralInfo(true), lamp, "02");
        assertEquals(2, lamp.general.getNumeroVariant());
        // The parser builds this model's own general-info type, so the cast holds, and one byte of
        // payload leaves the red mode at 0.
        assertEquals(0, ((NaoPlusGeneralInfo) lamp.general).getRedMode());
    }

    @Test
    public void profileKeepsItsVariantsThroughSerialization() throws Exception {
        VirtualProfil profil = new VirtualProfil();
        profil.setName("Night hike");
        VirtualStaticVariant constant = new VirtualStaticVariant();
        constant.setAutonomieGarantie(600);
        // The second argument is the key the variant is read back by in the copy, 2 here and 1 for
        // the dynamic variant.
        profil.addStaticVariant(constant, 2);
        VirtualDynamicVariant reactive = new VirtualDynamicVariant();
        reactive.setSeuil_max_large(473);
        profil.addDynamicVariant(reactive, 1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Throws NotSerializableException if the profile or anything it holds, such as its
        // variants, is not Serializable.
        new ObjectOutputStream(bytes).writeObject(profil);
        VirtualProfil copy = (VirtualProfil) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Night hike", copy.getName());
        assertEquals(600, copy.getStaticVariantes().get(2).getAutonomieGarantie());
        assertEquals(473, copy.getDynamicVariantes().get(1).getSeuil_max_large());
    }

    /**
     * Both models share these checks: level 75 (remaining 75 of a full 100), the capacity within
     * 0.01, and reliability false.
     */
    private static void assertBattery(BatteryInfo battery, double capacity) {
        assertEquals(75, (int) battery.getLevelBase100());
        assertEquals(capacity, battery.getCapacite(0), 0.01);
        assertFalse(battery.isBatterieFiable());
    }

    /**
     * A second-model lamp that keeps its general info and update state to itself (no tab host).
     */
    private static class NaoLamp extends NaoPlusVirtualDevice {
        AccuProgramState state;
        GeneralInfo general;

        NaoLamp() {
            // Robolectric builds the activity without driving its lifecycle, and the lamp only
            // needs it as a context.
            super(Robolectric.buildActivity(MainActivity.class).get(), null);
        }

        @Override
        public void setProgramState(AccuProgramState programState) {
            state = programState;
        }

        @Override
        public void writeGeneralInfoFromBleParser(GeneralInfo data) {
            general = data;
        }
    }
}

/*
 * Checks, under Robolectric, that a profile and its constant and reactive variants can be written
 * through the app's models and read back, and that DBManager and InfoDataBase handle a failed
 * transaction and an upgrade. setUp resets AppState and builds MainActivity with KEY_INIT_DB_FLAG
 * set to false. The first test starts its writes and queries, then polls AppState.waitFor until
 * ids are set or result lists are filled. The second test works on its own in-memory database.
 */
package com.pellalia.dbmodule;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.activities.MainActivity;
import com.pellalia.petzl.database.InfoDataBase;
import com.pellalia.petzl.database.model.DynamicVariant;
import com.pellalia.petzl.database.model.Profil;
import com.pellalia.petzl.database.model.StaticVariant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Reset before the activity is built, so the activity starts from a fresh app state.
        AppState.reset();
        Intent intent = new Intent().putExtra(MainActivity.KEY_INIT_DB_FLAG, false);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void profileWithVariantsIsWrittenAndReadBack() throws Exception {
        final Profil profil = new Profil();
        profil.setName("Night walk");
        profil.setProductModel("nao");
        profil.setIsCustom(true);
        // synchroneCreation waits for the write on the main thread, as the app calls it from a
        // worker thread.
        Thread creation = new Thread(() -> profil.synchroneCreation(activity));
        creation.start();
        // Polls until the creation thread has ended; only then is the id checked below expected to
        // be set.
        AppState.waitFor(() -> !creation.isAlive());
        assertTrue(profil.getId() > 0);

        StaticVariant constant = new StaticVariant();
        constant.setIdProfil(profil.getId());
        constant.setLevel(1);
        constant.setAutonomyGuaranteed(600);
        constant.setBehavior(2);
        constant.setBeamPowerNarrow(114);
        constant.setBeamPowerWide(142);
        // Both saves are started before a single wait, which ends only once each has an id, so the
        // order in which they finish does not matter.
        constant.saveElement(activity);
        DynamicVariant reactive = new DynamicVariant();
        reactive.setIdProfil(profil.getId());
        reactive.setLevel(1);
        reactive.setAutonomyGuaranteed(450);
        reactive.setBehavior(2);
        reactive.setBeamNarrowThresholdMax(249);
        reactive.saveElement(activity);
        AppState.waitFor(() -> constant.getId() > 0 && reactive.getId() > 0);

        final List<Profil> profiles = new ArrayList<>();
        final List<StaticVariant> statics = new ArrayList<>();
        final List<DynamicVariant> dynamics = new ArrayList<>();
        // Each query passes its cursor to the callback, which reads it into model objects; the
        // lists stay empty until their callback has run, and the wait below polls for that.
        Profil.getByNameAndCustom(activity, "Night walk", true, c -> profiles.addAll(Model.readCursorForList(c, Profil.class)));
        StaticVariant.getFromIdProfil(activity, profil.getId(), c -> statics.addAll(Model.readCursorForList(c, StaticVariant.class)));
        DynamicVariant.getFromIdProfil(activity, profil.getId(), c -> dynamics.addAll(Model.readCursorForList(c, DynamicVariant.class)));
        AppState.waitFor(() -> !profiles.isEmpty() && !statics.isEmpty() && !dynamics.isEmpty());

        // The values set above must come back unchanged: 142 wide beam power and 600 guaranteed
        // autonomy on the constant variant, 249 narrow threshold on the reactive one.
        assertEquals(profil.getId(), profiles.get(0).getId());
        assertEquals("nao", profiles.get(0).getProductModel());
        assertTrue(profiles.get(0).isCustom());
        assertEquals(1, statics.size());
        assertEquals(142, statics.get(0).getBeamPowerWide());
        assertEquals(600, statics.get(0).getAutonomyGuaranteed());
        assertEquals(249, dynamics.get(0).getBeamNarrowThresholdMax());
    }

    /**
     * A transaction whose statement fails keeps none of its writes and tells its caller; the
     * default upgrade drops the old tables and creates the current ones.
     */
    @Test
    public void failedTransactionIsReportedAndUpgradeReplacesTables() {
        // A null path gives an in-memory database, separate from the app's own.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE profil ( _id integer primary key autoincrement, name text )");
        // The second insert reuses primary key 1, so it breaks the key constraint. The count of 0
        // that follows shows that the first insert was undone as well.
        assertThrows(SQLException.class, () -> DBManager.manageTransaction(db, Arrays.asList(
                "INSERT INTO profil (_id, name) VALUES (1, 'Old')", "INSERT INTO profil (_id, name) VALUES (1, 'Twice')")));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "profil"));

        // A row left in the old table makes the empty result after the upgrade show that the table
        // was replaced, not kept.
        db.execSQL("INSERT INTO profil (name) VALUES ('Old')");
        InfoDataBase.getInstance().defaultUpgarde(db);
        Cursor c = db.rawQuery("SELECT * FROM profil", null);
        assertEquals(0, c.getCount());
        // The old table had only _id and name, so this column is present only if the table was
        // created from the current schema.
        assertTrue(c.getColumnIndex(Profil.COLUMN_DESCRIPTION_JA) >= 0);
        c.close();
        db.close();
    }
}

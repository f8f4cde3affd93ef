package com.pellalia.petzl.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellalia.dbmodule.Model;
import com.pellalia.dbmodule.interfaces.DBContext;
import com.pellalia.petzl.appliances.virtualProfil.VirtualProfil;
import com.pellalia.petzl.database.InfoDataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;

/**
 * The factory profiles as the template and profile screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryProfilesTest {

    /**
     * The templates are read through a join with their profiles, which have an _id of their own:
     * each variant keeps the id of its own row.
     */
    @Test
    public void factoryVariantsKeepTheirOwnIds() {
        // create(null) gives an in-memory database that is gone on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (Class table : InfoDataBase.getInstance().getAllTable()) {
            // The tables come from the models' own schema, so the column names match what the
            // queries read.
            db.execSQL(Model.getRequestCreationTable(table));
        }
        db.execSQL("INSERT INTO profil (_id, name, isCustom) VALUES (1, 'Trekking', 0)");
        // The variant ids 12 and 13 differ from the profile's _id 1, so a join that returned the
        // profile's _id fails the checks.
        db.execSQL("INSERT INTO static_variant (_id, id_profil, level) VALUES (12, 1, 2)");
        db.execSQL("INSERT INTO dynamic_variant (_id, id_profil, level) VALUES (13, 1, 3)");

        assertEquals(12, query(db, c -> StaticVariant.getFactoryVariantFromLevel(c, 2, 0), StaticVariant.class).get(0).getId());
        assertEquals(13, query(db, c -> DynamicVariant.getFactoryVariantFromLevel(c, 3, 0), DynamicVariant.class).get(0).getId());
        db.close();
    }

    /**
     * The profile list marks the lamp's profile by its translated name: each default name reads
     * the same from the database as from the lamp.
     */
    @Test
    public void mountainBikingReadsAsTheLampGivesIt() {
        Profil stored = new Profil();
        stored.setName("VTT");
        VirtualProfil lamp = new VirtualProfil();
        lamp.setName("VTT");
        // "VTT" has to give one translated name whether it is read from the database or from the
        // lamp.
        assertEquals(lamp.getTrad(), stored.getTrad());
    }

    /**
     * Runs on db the query that the request asks of its database context.
     */
    private static <T extends Model> List<T> query(SQLiteDatabase db, Consumer<DBContext> request, Class<T> type) {
        String[] sql = new String[1];
        // The proxy records the SQL handed in as the first argument of any call and runs nothing,
        // answering null to every call.
        request.accept((DBContext) Proxy.newProxyInstance(DBContext.class.getClassLoader(), new Class[]{DBContext.class}, (proxy, method, args) -> {
            sql[0] = (String) args[0];
            return null;
        }));
        // The recorded SQL is run here, on the test's database.
        Cursor c = db.rawQuery(sql[0], null);
        List<T> list = Model.readCursorForList(c, type);
        c.close();
        return list;
    }
}

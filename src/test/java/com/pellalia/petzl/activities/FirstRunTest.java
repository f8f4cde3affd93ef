package com.pellalia.petzl.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellalia.petzl.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher seeds the profiles on a fresh install, then shows the tutorial; a later
 * launch seeds nothing and goes to the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Before
    public void setUp() {
        // Called before every test so that the first launch below finds nothing seeded and the
        // tutorial not yet seen.
        AppState.reset();
    }

    @Test
    public void firstLaunchSeedsProfilesAndShowsTutorialSecondLaunchSeedsNothing() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = waitForStart(first);
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(first.getDatabasePath("petzl1b.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The profiles and their variants are completed after the row is created, through the
        // loaders of the main thread, which may still be at work when the tutorial starts.
        AppState.waitFor(() -> rows(db, "SELECT productModel || '=' || COUNT(*) FROM profil WHERE isCustom = 0 GROUP BY productModel ORDER BY productModel")
                .equals("[nao=6, tikkarxp=5]"));
        // 11 is 6 nao plus 5 tikkarxp profiles, so every seeded profile has at least one static
        // variant.
        AppState.waitFor(() -> rows(db, "SELECT (SELECT COUNT(*) FROM static_variant) || ' ' || (SELECT COUNT(*) FROM dynamic_variant)"
                + " || ' ' || (SELECT COUNT(DISTINCT id_profil) FROM static_variant)").equals("[33 33 11]"));
        // Each profile has its own image file (they are named by the clock).
        assertEquals("[11]", rows(db, "SELECT COUNT(DISTINCT image_name) FROM profil"));
        Cursor images = db.rawQuery("SELECT image_name FROM profil", null);
        while (images.moveToNext()) {
            // A missing file also has length 0, so this checks that each image exists and holds
            // data.
            assertTrue(new File(first.getFilesDir(), images.getString(0)).length() > 0);
        }
        images.close();

        // The tutorial has run once, so the next launch goes to the tabs.
        Robolectric.buildActivity(TutorialActivity.class).setup();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(TabHostActivity.class.getName(), waitForStart(second).getComponent().getClassName());
        // Waiting for the launcher to finish gives any second seeding its chance before the rows
        // are counted.
        AppState.waitFor(second::isFinishing);
        // Still 11, so the second launch added no profiles and duplicated none.
        assertEquals("[11]", rows(db, "SELECT COUNT(*) FROM profil"));
        db.close();
    }

    private static Intent waitForStart(MainActivity activity) {
        // Peek only while polling, so that waiting does not use up the intent returned below.
        AppState.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String rows(SQLiteDatabase db, String sql) {
        StringBuilder out = new StringBuilder();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            // Joins column 0 of all rows as "[a, b]", the List.toString form; no rows gives "[]".
            out.append(out.length() == 0 ? "" : ", ").append(c.getString(0));
        }
        c.close();
        return "[" + out + "]";
    }
}

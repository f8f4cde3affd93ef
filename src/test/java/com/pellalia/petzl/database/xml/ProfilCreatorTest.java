/*
 * Builds MainActivity with KEY_INIT_DB_FLAG false and opens a second, read-only connection to its
 * database. Each test parses an XML string with Profil.createProfilFromXml on a worker thread. It
 * then polls SQL queries until the rows the main thread writes show up. row returns the first
 * row's columns joined by single spaces, or an empty string when the query gives no row.
 */
package com.pellalia.petzl.database.xml;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.activities.MainActivity;
import com.pellalia.petzl.database.model.Profil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The profile files read through XmlUtils: unknown elements are skipped whole, and a malformed
 * file leaves no profile behind.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilCreatorTest {

    private MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        AppState.reset();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.KEY_INIT_DB_FLAG, false)).setup().get();
        // The test only reads through this connection, and the activity's code does all the
        // writing.
        db = SQLiteDatabase.openDatabase(activity.getDatabasePath("petzl1b.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void unknownElementsAreSkippedWithTheirChildren() {
        // Unknown elements come in three places: a nested extra before the profile, notes inside
        // it, and a comment inside static that wraps a level-2 setting.
        Profil profil = create("<Profile productModel=\"nao\" version=\"2\">"
                + "<extra><a><b/></a><c/></extra>"
                + "<profile name=\"Night\" isFactory=\"TRUE\"><notes><n>text</n></notes>"
                + "<static><setting level=\"1\" autonomy=\" 600 \" behavior=\"2\"/><comment><setting level=\"2\"/></comment></static>"
                + "</profile></Profile>");
        assertEquals("Night", profil.getName());
        // The expected row shows isFactory "TRUE" stored as isCustom 0 and the autonomy " 600 "
        // stored as 600. It is polled, as the row is written by the main thread.
        AppState.waitFor(() -> "Night 0 nao 1 600".equals(row("SELECT p.name, p.isCustom, p.productModel, s.level, s.autonomy_guaranteed"
                + " FROM profil p JOIN static_variant s ON s.id_profil = p._id")));
        // One row only: the setting inside comment was skipped with its parent.
        assertEquals("1", row("SELECT COUNT(*) FROM static_variant"));
    }

    @Test
    public void descriptionIsStoredInEachLanguage() {
        // Each attribute of desc goes to the description column of its language. The JA value is a
        // non-ASCII escape that must come back unchanged.
        create("<Profile productModel=\"nao\"><profile name=\"Night\" isFactory=\"true\">"
                + "<description><desc FR=\"Nuit\" JA=\"\u591c\"/></description></profile></Profile>");
        AppState.waitFor(() -> "Nuit \u591c".equals(row("SELECT description_fr, description_ja FROM profil")));
    }

    @Test
    public void malformedFilesLeaveNoProfile() {
        // An unclosed static element makes the file malformed.
        assertNull(create("<Profile productModel=\"nao\"><profile name=\"Broken\" isFactory=\"true\"><static></profile></Profile>"));
        // A level that is not a number fails as well.
        assertNull(create("<Profile productModel=\"nao\"><profile name=\"Bad number\" isFactory=\"true\">"
                + "<static><setting level=\"one\"/></static></profile></Profile>"));
        // Neither rejected file leaves a profile or variant row.
        AppState.waitFor(() -> "0".equals(row("SELECT COUNT(*) FROM profil")));
        assertEquals("0", row("SELECT COUNT(*) FROM static_variant"));
    }

    /** The app reads the files on a worker thread, as the profile row is written by the main one. */
    private Profil create(String xml) {
        // The AtomicReference carries the parser's result from the worker thread back to the test
        // thread.
        AtomicReference<Profil> result = new AtomicReference<>();
        Thread reader = new Thread(() -> result.set(Profil.createProfilFromXml(activity, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        reader.start();
        // Polls until the reader thread ends, in place of a join.
        AppState.waitFor(() -> !reader.isAlive());
        return result.get();
    }

    private String row(String sql) {
        Cursor c = db.rawQuery(sql, null);
        StringBuilder out = new StringBuilder();
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Columns are separated by one space, with no space before the first.
                out.append(i == 0 ? "" : " ").append(c.getString(i));
            }
        }
        c.close();
        return out.toString();
    }
}

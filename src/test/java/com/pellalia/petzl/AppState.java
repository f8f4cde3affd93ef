package com.pellalia.petzl;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps one class loader for all the tests of a run, so the app's static state
 * (singletons, the open database, the connected lamp) would leak from one test into the next.
 * Each test starts from a fresh process state through reset().
 */
public final class AppState {

    private AppState() {
    }

    /**
     * The order matters: pending loads end before the database closes, and the database is closed
     * through DBManager.Instance before that field is cleared, since the handle is reached only
     * through it.
     */
    public static void reset() {
        finishDatabaseWork();
        closeDatabase();
        set("com.pellalia.dbmodule.DBManager", "Instance", null);
        set("com.pellalia.petzl.activities.TabHostActivity", "instance", null);
        set("com.pellalia.petzl.activities.LampActivity", "isConnected", false);
        set("com.pellalia.petzl.activities.LampActivity", "mVirtualDevice", null);
        set("com.pellalia.petzl.activities.LampActivity", "mOldVirtualDevice", null);
        set("com.pellalia.petzl.activities.LampActivity", "gattServiceIntent", null);
        set("com.pellalia.petzl.activities.LampActivity", "isConnecting", false);
        set("com.pellalia.petzl.activities.LampActivity", "mBlockNextAutoTriggerOnScan", false);
        set("com.pellalia.petzl.activities.LampActivity", "isBeforeBonded", true);
        set("com.pellalia.petzl.activities.Live2Fragment", "sliderUpdateCount", 0);
        set("com.pellalia.petzl.activities.VariantActivity", "ID_PROF_STAT", new long[]{-1, -1, -1});
        set("com.pellalia.petzl.activities.VariantActivity", "ID_PROF_DYN", new long[]{-1, -1, -1});
        set("com.pellalia.petzl.fragments.AllProfilesFragment", "indexChoosen", 0);
        set("com.pellalia.petzl.tools.LightUtils", "Instance", null);
        // The support FileProvider keeps the first test's storage folders for its authority.
        set("android.support.v4.content.FileProvider", "sCache", new java.util.HashMap<>());
        set("com.quadera.ble.queue.PacketQueue", "sInstance", null);
        set("com.pellalia.petzl.appliances.parsers.ProfilNameBleDataParser", "builder", null);
        set("com.pellalia.petzl.appliances.parsers.ProfilNameBleDataParser", "index", 0);
    }

    /**
     * Runs the main looper until the condition holds: the app's loaders and threads work in the
     * background and hand their results to the main thread.
     */
    public static void waitFor(BooleanSupplier condition) {
        // At most ten seconds; a condition already true returns at once without idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs only tasks already due; the sleep gives background threads time to post
            // theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The loads the previous test asked for end on the database thread before its database is
     * closed: one that ran later would reopen that database for the next test.
     */
    private static void finishDatabaseWork() {
        // Waits until the executor has run an empty task submitted after the pending loads.
        try {
            ((ExecutorService) field(Class.forName("com.pellalia.dbmodule.DBLoaderGeneric"), "databaseThread").get(null))
                    .submit(() -> { }).get();
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeDatabase() {
        try {
            Class<?> manager = Class.forName("com.pellalia.dbmodule.DBManager");
            Object instance = field(manager, "Instance").get(null);
            // No instance means no database was opened, so there is nothing to close.
            if (instance != null) {
                ((android.database.sqlite.SQLiteDatabase) field(manager, "database").get(instance)).close();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static fields only, since the receiver is null. A renamed or missing field fails reset
     * loudly instead of leaving old state.
     */
    public static void set(String className, String name, Object value) {
        try {
            field(Class.forName(className), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields the class itself declares, not inherited ones;
        // setAccessible opens private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

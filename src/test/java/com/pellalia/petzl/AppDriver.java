package com.pellalia.petzl;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pellalia.petzl.activities.MainActivity;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.activities.TabHostActivityTest;
import com.pellalia.petzl.objects.AutonomyExpandableParentRow;
import com.pellalia.petzl.stubs.PhoneBluetooth;
import com.pellalia.petzl.stubs.StandInLamp;
import com.pellalia.petzl.stubs.UpdateServer;
import com.pellalia.petzl.tools.RetrieveProductUpdate;

import org.junit.rules.ExternalResource;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.Function;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would, for the tests with a stand-in lamp: opens the tab host (or
 * launches the app), follows the activities the app starts and goes back from them, answers its
 * dialogs, runs the main looper until the screens show what a test waits for, and reads them.
 * Its Runner keeps the JVM alive when the app calls System.exit.
 */
public class AppDriver extends ExternalResource {

    /**
     * The activities on screen, the top one first.
     */
    public final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /**
     * The stand-in update server, the app's update catalogue during a test.
     */
    public UpdateServer server;

    /**
     * Before each test (as a @Rule): a fresh app state, the phone's Bluetooth on, and the
     * stand-in update server as the app's update catalogue.
     */
    @Override
    protected void before() throws IOException {
        AppState.reset();
        PhoneBluetooth.turnOn();
        // As Android does: an unbound connection is not told the service disconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        server = new UpdateServer();
        // Set before any activity starts the catalogue request, which reads the property each time
        // it runs.
        System.setProperty(RetrieveProductUpdate.URL_PROPERTY, server.getCatalogueUrl());
    }

    @Override
    protected void after() {
        // Cleared so that later tests do not reach the stopped server.
        System.clearProperty(RetrieveProductUpdate.URL_PROPERTY);
        server.stop();
    }

    /**
     * Lamp n (address ...:n, named "Lamp n"), in range.
     */
    public static StandInLamp lamp(int n, String fid, boolean paired) {
        // Worked example: n = 7 gives "00:11:22:33:44:07". n from 0 to 99 keeps two digits; 100 or
        // more would give three.
        StandInLamp lamp = new StandInLamp(String.format("00:11:22:33:44:%02d", n), "Lamp " + n, fid, paired);
        // In range, so the app's scans find it.
        lamp.comeInRange();
        return lamp;
    }

    public TabHostActivity openTabHost() {
        ActivityController<TabHostActivity> controller = TabHostActivityTest.tabHost(true, true).setup();
        screens.push(controller);
        return controller.get();
    }

    /**
     * Opens the app from its launcher, the tutorial already seen: on a fresh install it seeds the
     * factory profiles, then opens the tab host.
     */
    public TabHostActivity launch() {
        // commit writes at once, so MainActivity reads the value when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SHOWTUTOBOOL", false).commit();
        TabHostActivityTest.tabHost(true, true);
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        return follow(TabHostActivity.class);
    }

    /**
     * The dialog on screen asks that question; the user taps its yes or its no button.
     */
    public static void answer(int message, boolean yes) {
        // Only the latest dialog is looked at; an older one still showing is ignored.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The question is checked first, so an unexpected dialog fails the test instead of being
        // answered.
        assertEquals(dialog.getContext().getString(message), text(dialog, R.id.custom_alert_dialog_message));
        dialog.findViewById(yes ? R.id.custom_alert_dialog_oui : R.id.custom_alert_dialog_non).performClick();
        // Runs what the click posted without moving the clock.
        idleFor(0);
    }

    /**
     * Opens the next activity of that class the app started, over the top one.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Class<T> type) {
        // An array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Started intents of other classes are taken from the queue and discarded while
            // searching.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // What the app posted to its main thread before it started the activity runs first.
        idleFor(0);
        ActivityController<? extends Activity> below = screens.peek();
        // A finished activity below first lets its loaders end, as it would once the next activity
        // shows.
        if (below.get().isFinishing()) {
            settle(below);
        }
        // The one below is paused and stopped before the next one is built, and destroyed as well
        // if it finished.
        below.pause().stop();
        if (below.get().isFinishing()) {
            screens.pop().destroy();
        }
        // Built with the app's own intent, so its extras reach the new activity.
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        screens.push(controller);
        idleFor(0);
        return controller.get();
    }

    /**
     * The top activity has finished: the one below gets its result and comes back.
     */
    public void back() {
        ActivityController<? extends Activity> top = screens.pop();
        // Only a finished activity may be left; otherwise the test fails.
        assertTrue(top.get().isFinishing());
        settle(top);
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = screens.peek();
        // A result is delivered only when the top activity set a result intent; a result code
        // alone is not passed on.
        if (shadowOf(top.get()).getResultIntent() != null) {
            shadowOf(below.get()).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        // restart then resume, as when the activity comes back to the front.
        below.restart().resume();
        idleFor(0);
    }

    /**
     * The system stops a finished activity once the next one shows: by then the database writes
     * it started (its loaders) are done.
     */
    private static void settle(ActivityController<? extends Activity> finished) {
        // Only a FragmentActivity has support loaders; any other activity settles at once.
        if (finished.get() instanceof FragmentActivity) {
            waitFor(() -> {
                idleFor(0);
                // The looper runs on each check, so loader callbacks posted to the main thread can
                // finish.
                return !((FragmentActivity) finished.get()).getSupportLoaderManager().hasRunningLoaders();
            });
        }
    }

    /**
     * The state tab shows the connected lamp of that name with what the app read of it.
     */
    public static void waitForState(TabHostActivity tabHost, String lampName) {
        // Waits for everything the app reads from the lamp, not only the connection: name, battery
        // text, general info, three static variants, battery software info and the first reactive
        // level row.
        waitFor(() -> tabHost.isConnected() && text(tabHost, R.id.lamp_state_name_lamp).endsWith(lampName)
                && "75 %".equals(text(tabHost, R.id.state_battery_lvl_text))
                && tabHost.getVirtualDevice().getGeneralInfo() != null
                && tabHost.getVirtualDevice().getProfil().getStaticVariantes().size() == 3
                && tabHost.getVirtualDevice().getmBatterySofwareInfo() != null
                && level(tabHost, 0, 0).getIds() != null);
    }

    /**
     * Runs the main looper (and with it the lamp) until the condition holds; the app's threads
     * run meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Each wait has a 20-second limit.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets the app's and the lamp's threads move on between runs of
                // the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves the clock on (the app's delays, on the main thread and its handler threads).
     */
    public static void idleFor(long millis) {
        // idleFor(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        // The view with that id must be a TextView; otherwise this throws ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A level row of the state tab: page 0 reactive, page 1 constant.
     */
    public static AutonomyExpandableParentRow level(Activity activity, int page, int row) {
        ViewPager pager = activity.findViewById(R.id.segmented_pager);
        View list = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView();
        // The page's view is null until its fragment is shown; a new empty row is returned so that
        // callers polling it keep waiting instead of throwing.
        if (list == null) {
            return new AutonomyExpandableParentRow();
        }
        ExpandableListView levels = list.findViewById(R.id.autonomy_expandable);
        return (AutonomyExpandableParentRow) levels.getExpandableListAdapter().getGroup(row);
    }

    /**
     * A profile row of that name with its check mark shown.
     */
    public static boolean markedCurrent(View view, String name) {
        if (view.getId() == R.id.profiles_fragment_item_layout) {
            return name.equals(text(view, R.id.profiles_fragment_item_name))
                    && view.findViewById(R.id.profiles_fragment_item_coche).getVisibility() == View.VISIBLE;
        }
        // Searches the whole view tree, depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (markedCurrent(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs a test class as RobolectricTestRunner does, except that System.exit, when the app's
     * BleUtils calls it (to restart the app), throws a SecurityException (as under a security
     * manager that forbids it) instead of ending the JVM.
     */
    public static class Runner extends RobolectricTestRunner {

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Robolectric's own interceptors are kept and this one is added.
            List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new SystemExit());
            return interceptors;
        }

        /**
         * Calls in instrumented classes only are intercepted.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Only instrumented classes have their System.exit calls intercepted, so BleUtils is
            // added to them.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass("com.pellalia.petzl.tools.BleUtils").build();
        }
    }

    /**
     * What the runner puts in place of System.exit in instrumented classes: a SecurityException
     * that says the status. Robolectric makes its own instances, with the public constructor.
     */
    public static class SystemExit extends Interceptor {

        public SystemExit() {
            super(new MethodRef(System.class, "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature methodSignature) {
            // params[0] is the exit status, boxed.
            return (theClass, value, params) -> exit((Integer) params[0]);
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Finds exit below as (int) returning Void; asType adapts it to the type of the
            // intercepted call.
            return MethodHandles.lookup().findStatic(SystemExit.class, "exit", MethodType.methodType(Void.class, int.class))
                    .asType(type);
        }

        public static Void exit(int status) {
            // Thrown at the app's call, so the test sees a SecurityException that carries the
            // status and the JVM keeps running.
            throw new SecurityException("System.exit(" + status + ")");
        }
    }
}

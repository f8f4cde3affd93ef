/*
 * Drives TabHostActivity under Robolectric with no lamp present. The shared helper tabHost
 * prepares the environment before the activity exists: it routes binding of BluetoothLeService to
 * a real service instance, sets the Bluetooth and location switches together, and optionally
 * grants the two permissions. Each test then calls setup() and reads the shadowed activity. One
 * test walks the tab strip and pager pages; the other two step through pause and resume cycles and
 * check which prompt, dialog or receiver each cycle produces.
 */
package com.pellalia.petzl.activities;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.R;
import com.pellalia.petzl.custom_widgets.BienvenueMaPremierFois;
import com.pellalia.petzl.services.BluetoothLeService;
import com.quadera.permissions.PermissionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab host with no lamp around: the five tabs, and the permission, location and Bluetooth
 * prompts at each resume.
 */
@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {

    /**
     * The order matters: assertArrayEquals compares the requested array element by element. The
     * same array is also what tabHost grants.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        AppState.reset();
    }

    /**
     * Binds the app's BLE service as the system would, turns Bluetooth and location on or off,
     * grants the permissions or not, and returns the tab host's controller after onCreate.
     */
    public static ActivityController<TabHostActivity> tabHost(boolean featuresOn, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Binding that component name through the application now hands back the binder from this
        // service's onBind(null), so the activity connects to a real BluetoothLeService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(featuresOn);
        // One flag drives both switches, so featuresOn false leaves both Bluetooth and location
        // off.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLocationEnabled(featuresOn);
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        // The controller comes back before any lifecycle call; each test's setup() runs create
        // through resume.
        return Robolectric.buildActivity(TabHostActivity.class);
    }

    @Test
    public void fiveTabsWithTitlesAndIconsOpenAndSwipe() {
        TabHostActivity activity = tabHost(true, true).setup().get();
        // The tabs layout's first child is the strip, with one child view per tab, each carrying a
        // tab_text and a tab_icon.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs_layout)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i).findViewById(R.id.tab_text)).getText().toString());
            assertNotNull(((ImageView) strip.getChildAt(i).findViewById(R.id.tab_icon)).getDrawable());
        }
        assertEquals("[STATE, PROFILES, LIVE, EMERGENCY, MORE]", titles.toString());

        // Tab 0: no lamp, so the welcome overlay; its "+" opens the lamp chooser after 3 s.
        View plus = activity.findViewById(R.id.bienvenue_circle_around_image);
        assertTrue(((ViewGroup) activity.findViewById(R.id.lamp_state_fragment_vue_par_dessus)).getChildAt(0) instanceof BienvenueMaPremierFois);
        // idleFor advances the main looper clock by three seconds and runs every task scheduled up
        // to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No lamp was ever paired, so the scan stops at once and its spinner leaves the overlay.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(plus.performClick());
        // This pops the started intent together with its request code, so it only passes if the
        // chooser was launched for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseLampActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(TabHostActivity.REQUEST_LIST_DEVICE, chooser.requestCode);

        // A tab by click, then the pages by swipe (the live tab itself waits for a lamp).
        ViewPager pager = activity.findViewById(R.id.pager);
        strip.getChildAt(1).performClick();
        assertTrue(activity.findViewById(R.id.all_profiles_fragment_view_pager).isShown());
        int[] pages = {R.id.live_activity_reglette, R.id.btn_diffuse_msg, R.id.plus_fragment_liste};
        for (int i = 0; i < pages.length; i++) {
            // Pages 2, 3 and 4 match pages[0..2]; idle() runs the queued work so isShown reflects
            // the newly selected page.
            pager.setCurrentItem(2 + i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2 + i, pager.getCurrentItem());
            assertTrue(activity.findViewById(pages[i]).isShown());
        }
        strip.getChildAt(0).performClick();
        assertTrue(activity.findViewById(R.id.bienvenue_circle_around_image).isShown());
    }

    @Test
    public void resumeAsksPermissionsThenLocationThenBluetoothEachOnce() {
        // Bluetooth off, location off and nothing granted, so the first resume inside setup()
        // requests the permissions.
        ActivityController<TabHostActivity> controller = tabHost(false, false).setup();
        TabHostActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(PermissionManager.REQUEST_EXTERNAL_LOCATION, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The shadow grant comes first so later resumes see the permissions held; the result
        // callback is then delivered by hand.
        activity.onRequestPermissionsResult(PermissionManager.REQUEST_EXTERNAL_LOCATION, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Clearing earlier intents means each read below sees only what the following resume
        // started.
        shadowOf(activity).clearNextStartedActivities();
        controller.pause().resume();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Location is still off here, so a Bluetooth prompt shows the location prompt is not
        // repeated on the second resume.
        controller.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        // Each prompt is shown once: a user who says no still reaches the scan.
        shadowOf(activity).clearNextStartedActivities();
        // Counting before and after isolates the one receiver this resume adds from any registered
        // earlier.
        int pairingReceivers = receivers(BluetoothLeService.DEVICE_AUTH_NEEDED);
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(pairingReceivers + 1, receivers(BluetoothLeService.DEVICE_AUTH_NEEDED));
    }

    @Test
    public void deniedPermissionShowsDialogThenClosesApp() {
        ActivityController<TabHostActivity> controller = tabHost(true, false).setup();
        TabHostActivity activity = controller.get();
        // Location is granted and storage denied, matching the order of PERMISSIONS.
        activity.onRequestPermissionsResult(PermissionManager.REQUEST_EXTERNAL_LOCATION, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_storage_denied),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No second request while the dialog is up.
        controller.pause().resume();
        // One request means only the one made during setup(); the resume while the dialog was up
        // added none.
        assertEquals(1, countPermissionRequests(activity));
        dialog.dismiss();
        // Runs the main-thread work queued by the dismissal before checking that the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static int countPermissionRequests(TabHostActivity activity) {
        int n = 0;
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
                n++;
            }
        }
        return n;
    }

    private static int receivers(String action) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Counts every registered receiver whose filter lists the action.
            n += w.getIntentFilter().hasAction(action) ? 1 : 0;
        }
        return n;
    }
}

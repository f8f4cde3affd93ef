/*
 * Opens the tab host, takes its pager and the strip whose children are the tab views, with child i
 * standing for page i. The tests change the connection and red state through LightUtils or move
 * the pager. Each time they idle the main looper so that posted work runs. They then check the
 * pager's page, whether the live tab is enabled, the glow's touch listener, the title colors and
 * the activities or dialogs started.
 */
package com.pellalia.petzl.custom_widgets;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.R;
import com.pellalia.petzl.activities.Live2Fragment;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.activities.TabHostActivityTest;
import com.pellalia.petzl.fragments.LiveFragment;
import com.pellalia.petzl.tools.LightUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab bar of the tab host: which tab is lit, when the live tab can be clicked, and live mode
 * following the live page.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSlidingTabLayoutTest {

    private TabHostActivity activity;
    private ViewPager pager;
    private ViewGroup strip;

    @Before
    public void setUp() {
        // Runs before each activity is built, so each test starts from the reset state.
        AppState.reset();
        activity = TabHostActivityTest.tabHost(true, true).setup().get();
        pager = activity.findViewById(R.id.pager);
        // The tab views are not direct children of tabs_layout but of its first child.
        strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs_layout)).getChildAt(0);
    }

    @Test
    public void liveTabOpensByClickOnlyWhileConnectedAndNotRed() {
        View live = strip.getChildAt(2);
        // Not yet connected, so the click leaves the pager on page 0.
        live.performClick();
        assertEquals(0, pager.getCurrentItem());

        LightUtils.setIsConnected(true, null);
        // The connection change takes effect on the main looper, so it is idled before the tab is
        // clicked again.
        shadowOf(Looper.getMainLooper()).idle();
        live.performClick();
        assertEquals(2, pager.getCurrentItem());

        LightUtils.setRed(true);
        // The connection is signalled again after red is set, and the tab then turns disabled.
        LightUtils.setIsConnected(true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(live.isEnabled());
    }

    @Test
    public void livePageStartsItsUiOnEntryAndStopsLiveModeOnExit() {
        Live2Fragment live = activity.getLive2Fragment();
        // Page 1 first, so that the glow can be seen with no touch listener before the live page
        // is entered.
        swipeTo(1);
        View glow = live.getView().findViewById(R.id.live_activity_lueur);
        assertNull(shadowOf(glow).getOnTouchListener());
        swipeTo(2);
        assertNotNull(shadowOf(glow).getOnTouchListener());
        // With no lamp, nothing is asked of it and the page stays.
        assertFalse(live.isModeLiveActive());
        assertEquals(2, pager.getCurrentItem());
        assertTitleColors(2);

        live.setModeLiveActive(true);
        // Leaving page 2 for page 3 turns live mode off.
        swipeTo(3);
        assertFalse(live.isModeLiveActive());
        assertTitleColors(3);
    }

    /**
     * The live placeholder opens live only from its button, once the lamp is loaded: not when it
     * resumes (as on the way back from live).
     */
    @Test
    public void livePlaceholderOpensLiveOnlyFromItsButton() {
        // Clears activities started while the tab host was set up, so the null checks below only
        // see this test's starts.
        shadowOf(activity).clearNextStartedActivities();
        LiveFragment placeholder = LiveFragment.getInstance();
        // commitNow adds the fragment at once, so it has resumed before the next check.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, placeholder).commitNow();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no lamp loaded, the button shows the attention dialog instead of starting live.
        placeholder.getView().findViewById(R.id.fragment_live_image).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(activity.getString(R.string.info_live_attention),
                ((TextView) dialog.findViewById(R.id.custom_alert_dialog_message)).getText().toString());
    }

    private void swipeTo(int page) {
        pager.setCurrentItem(page);
        // Page changes post their work to the main looper, and idling runs it before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The current tab's title is orange, the others keep the layout's white. */
    private void assertTitleColors(int current) {
        int orange = ContextCompat.getColor(activity, R.color.petzl_orange);
        for (int i = 0; i < strip.getChildCount(); i++) {
            int color = ((TextView) strip.getChildAt(i).findViewById(R.id.tab_text)).getCurrentTextColor();
            // Exactly one title is orange, the current one.
            assertEquals(i == current, color == orange);
            // Every other title must be plain white.
            assertTrue(i == current || color == Color.WHITE);
        }
    }
}

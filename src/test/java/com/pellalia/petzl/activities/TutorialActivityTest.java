/*
 * Exercises TutorialActivity under Robolectric. One test moves through the four pages with the
 * previous and next buttons and with the indicator dots, then checks that the last page's button
 * opens the tab host and finishes the tutorial. The other test snapshots the running "Timer-"
 * threads before and after setup to find those the tutorial started, and checks they end once the
 * activity is destroyed.
 */
package com.pellalia.petzl.activities;

import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellalia.petzl.AppState;
import com.pellalia.petzl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void buttonsAndDotsMoveThroughFourPagesAndTheLastOpensTheTabs() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // With true as the default, this passes only if setup() itself stored false under
        // KEY_SHOW_TUTO.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(TutorialActivity.KEY_SHOW_TUTO, true));
        ViewPager pager = activity.findViewById(R.id.tutorial_view_pager);
        RadioGroup dots = activity.findViewById(R.id.variant_activity_pager_indicator);
        View previous = activity.findViewById(R.id.variant_activity_inf);
        View next = activity.findViewById(R.id.variant_activity_sup);
        assertEquals(4, dots.getChildCount());

        // Previous on page 0 leaves the pager at 0; there is no wrap-around.
        previous.performClick();
        assertEquals(0, pager.getCurrentItem());
        // Four clicks from page 0 would reach 4 without a limit; expecting 3 shows next stops at
        // the last page.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        assertEquals(3, pager.getCurrentItem());
        // The checked id is compared with the page index, so each dot's id must equal its
        // position, 0 to 3.
        assertEquals(3, dots.getCheckedRadioButtonId());
        previous.performClick();
        assertEquals(2, dots.getCheckedRadioButtonId());
        // Clicking dot 3 from page 2 moves the pager to page 3.
        dots.getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());

        TextView title = activity.findViewById(R.id.tutorial_description4_textview);
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(TabHostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * The last page's demo timer (its own thread) ends with the tutorial.
     */
    @Test
    public void lastPageTimerEndsWithTheTutorial() throws InterruptedException {
        // "Timer-" is the prefix java.util.Timer gives its unnamed threads; the earlier snapshot
        // keeps out timers started elsewhere.
        Set<Thread> before = timers();
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Set<Thread> started = timers();
        started.removeAll(before);
        assertFalse(started.isEmpty());

        // join waits up to two seconds per thread, so a timer still running after destroy fails
        // isAlive.
        tutorial.pause().stop().destroy();
        for (Thread timer : started) {
            timer.join(2000);
            assertFalse(timer.isAlive());
        }
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }
}

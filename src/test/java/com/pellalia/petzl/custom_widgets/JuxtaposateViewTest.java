/*
 * Inflates a profile row, gives it its under and top layouts, and lays it out by letting the main
 * looper run. Touch events go straight to the row's onTouchEvent. The test then reads the
 * translationX of the top layer's parent while dragging, and again after the release animation has
 * had time to run.
 */
package com.pellalia.petzl.custom_widgets;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pellalia.petzl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A profile row's top layer slides open over its actions and slides back.
 */
@RunWith(RobolectricTestRunner.class)
public class JuxtaposateViewTest {

    @Test
    public void rowReleasedAfterSmallDragClosesAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JuxtaposateView row = (JuxtaposateView) activity.getLayoutInflater().inflate(R.layout.profiles_fragment_item, null);
        row.set(R.layout.profiles_fragment_item_under, R.layout.profiles_fragment_item_top);
        activity.setContentView(row);
        // Letting 100 ms pass runs the layout, so the under view's children have real positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The translation is set on the parent of the top view, not on the top view itself.
        View top = (View) row.getTopView().getParent();
        // The left edge of under_charger sets the drag: one twentieth of it is the small move used
        // below.
        float reveal = row.getUnderView().findViewById(R.id.under_charger).getLeft();
        // Over 40 px, so the small drag is more than 2 px and can be told apart from no movement.
        assertTrue(reveal > 40);

        touch(row, MotionEvent.ACTION_DOWN, 300);
        // For example, with reveal 200 the finger moves from 300 to 290, and the top layer must
        // follow by exactly -10.
        touch(row, MotionEvent.ACTION_MOVE, 300 - reveal / 20);
        assertEquals(-reveal / 20, top.getTranslationX(), 0.01);
        touch(row, MotionEvent.ACTION_UP, 300 - reveal / 20);
        // 600 ms covers the slide back after the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, top.getTranslationX(), 0.01);
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both now, y is fixed at 50 and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 50, 0);
        view.onTouchEvent(event);
        // The event goes back to the pool once the view has handled it.
        event.recycle();
    }
}

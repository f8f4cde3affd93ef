package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.pellalia.petzl.R;

/**
 * RelativeLayout that takes a horizontal drag away from its children, so a swipe row slides
 * instead of a button inside it reacting.
 */
public class InterceptMoveEventRelativeLayout extends RelativeLayout {

    private float xDepart;

    public InterceptMoveEventRelativeLayout(Context context) {
        super(context);
    }

    public InterceptMoveEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The start of the gesture is recorded on ACTION_DOWN; later moves are measured from
            // it.
            xDepart = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(xDepart - ev.getX()) > getResources().getDimensionPixelSize(R.dimen.min_for_a_move)) {
            // Once this returns true, the child gets ACTION_CANCEL and the rest of the gesture
            // comes to this layout. The threshold is in pixels, taken from the dimen.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}

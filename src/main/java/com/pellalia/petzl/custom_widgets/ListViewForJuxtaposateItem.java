/*
 * Hosts JuxtaposateView rows and routes horizontal drags to them. onInterceptTouchEvent takes the
 * gesture once the finger moves sideways more than a resource-defined distance; onTouchEvent then
 * lets the ListView process it and, for moves and releases, forwards the event to the child under
 * the touch point. During a finger-driven scroll the first forwarded event is replaced by a
 * synthetic ACTION_CANCEL, and every visible row is told to reset its drag origin.
 */
package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pellalia.petzl.R;

public class ListViewForJuxtaposateItem extends ListView implements AbsListView.OnScrollListener {

	/**
	 * xDepart is the x of the last ACTION_DOWN; MIN_FOR_MOVE is the sideways distance in pixels
	 * that turns a gesture into a swipe.
	 */
	private float xDepart, MIN_FOR_MOVE;
	private boolean isScrolling = false;
	private boolean needSimulateCancel = false;
	/**
	 * Forwarding to rows needs this flag or an active scroll; it is false until setIsConnected is
	 * called.
	 */
	private boolean isConnected;


	public ListViewForJuxtaposateItem(Context context) {
		super(context);
		init();
	}

	public ListViewForJuxtaposateItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ListViewForJuxtaposateItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		MIN_FOR_MOVE = getResources().getDimensionPixelSize(R.dimen.min_for_a_move);
		setOnScrollListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
		if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			xDepart = ev.getX();

		} else if(ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(xDepart - ev.getX()) > MIN_FOR_MOVE) {
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent ev) {
		boolean pass = super.onTouchEvent(ev);
		// Forwarded cases: moves while not scrolling, the first move of a scroll, and every up or
		// cancel; all of them return false.
		if((!isScrolling && ev.getActionMasked() == MotionEvent.ACTION_MOVE) || (isScrolling && ev.getActionMasked() == MotionEvent.ACTION_MOVE && needSimulateCancel) || ev.getActionMasked() == MotionEvent.ACTION_UP ||
			ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			if(isConnected || isScrolling) {

				Rect childRect = new Rect();
				int nombreTotalEnfants = getChildCount();

				// Astuce pour vérifier si l'utilisateur est en train de toucher une vue
				// enfant.
				int location[] = new int[2];
				this.getLocationOnScreen(location);
				// Raw screen coordinates minus this list's screen position give list-space
				// coordinates, the space child hit rectangles use.
				int relativeX = (int) ev.getRawX() - location[0];
				int relativeY = (int) ev.getRawY() - location[1];

				// Vérification de chaque vue enfant pour savoir laquelle doit
				// intercepter cet évènement.
				for(int i = 0; i < nombreTotalEnfants; i++) {
					View child = getChildAt(i);
					child.getHitRect(childRect);

					// Cette vue enfant contient les coordonnées X et Y
					if(childRect.contains(relativeX, relativeY)) {

						// Pendant un défilement, la vue enfant reçoit une annulation
						// à la place de l'évènement.
						if(needSimulateCancel) {
							child.onTouchEvent(MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), ev.getMetaState()));
							// Cleared after one cancel, so later moves of the same scroll are no
							// longer forwarded, only the final up or cancel.
							needSimulateCancel = false;
						} else {
							child.onTouchEvent(ev);
						}
						break;
					}
				}
			}
			return false;
		}
		return pass;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a finger-driven scroll counts, so fling or idle clears both flags. Each visible
		// child is cast to JuxtaposateView, so every row must be one.
		isScrolling = scrollState == SCROLL_STATE_TOUCH_SCROLL;
		needSimulateCancel = isScrolling;
		if(isScrolling) {
			for(int i=0;i<getChildCount();i++){
				((JuxtaposateView)getChildAt(i)).setIsScrolling();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
}

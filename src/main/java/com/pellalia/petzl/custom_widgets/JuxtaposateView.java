/*
 * Builds a swipeable list row: an under layout of action views sits beneath a top layout that
 * slides left to uncover them. set inflates both, then after two posted layout passes sizes the
 * top to the under layout's width and takes the slide limit from an action view's left position.
 * onTouchEvent follows raw x movement, shifts xTranslation, and hands off to ValueAnimators that
 * finish opening or closing once a drag passes a threshold; the animators feed back through the
 * same transformer path. The isAnimating and unMovementVientDeFinir flags keep a drag from
 * fighting a running animation and make the next event only reset the drag origin.
 */
package com.pellalia.petzl.custom_widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pellalia.petzl.R;

public class JuxtaposateView extends RelativeLayout {
	/**
	 * Duration in ms of a full swing between closed and fully open; shorter swings get a
	 * proportional share.
	 */
	private static final int MAX_OPENING_TIME = 500;

	private InterceptMoveEventRelativeLayout top;
	private RelativeLayout under;
	private boolean isOpening;

	/**
	 * Stays -1 until the posted runnable in set measures the under view; maxTranslationX stays 0
	 * until then.
	 */
	private int widthUnder = -1;
	private float xDepart = -1;

	private boolean isAnimating = false;
	/**
	 * Set when an animation ends or is cancelled, when a gesture ends, or when the list scrolls;
	 * the next touch event then only resets xDepart and is otherwise ignored.
	 */
	private boolean unMovementVientDeFinir = false;
	private final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			isAnimating = true;
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			isAnimating = false;
			unMovementVientDeFinir = true;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			isAnimating = false;
			unMovementVientDeFinir = true;
		}
	};
	/**
	 * Current leftward offset of the top layout in pixels; drags keep it between 0 and
	 * maxTranslationX.
	 */
	private float xTranslation = 0;
	private final ValueAnimator.AnimatorUpdateListener animationUpdate = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			xTranslation = (Float) animation.getAnimatedValue();
			transformer();
		}
	};
	private float maxTranslationX = 0;

	public JuxtaposateView(Context context) {
		super(context);
	}

	public JuxtaposateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JuxtaposateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run once before any touch or getter call, since top and under are null until then. The
	 * outer post waits for under to be measured so the top can match its width; the inner post
	 * waits for the new params to be laid out before child positions are read.
	 */
	public void set(int layout_idUnder, int layout_idTop) {
		under = (RelativeLayout) inflate(getContext(), layout_idUnder, null);
		top = (InterceptMoveEventRelativeLayout) inflate(getContext(), layout_idTop, new InterceptMoveEventRelativeLayout(getContext()));
		addView(under);
		addView(top);
		post(new Runnable() {
			@Override
			public void run() {
				int w = under.getWidth();
				
				RelativeLayout.LayoutParams top_layoutParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
				RelativeLayout.LayoutParams under_layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				top_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
				under_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
				
				top.setLayoutParams(top_layoutParams);
				under.setLayoutParams(under_layoutParams);

				under.post(new Runnable() {
					@Override
					public void run() {
						// The limit is the left position of under_delete when that view exists,
						// otherwise that of under_charger.
						widthUnder = under.findViewById(R.id.under_charger).getLeft();
						if(under.findViewById(R.id.under_delete) != null) {
							widthUnder = under.findViewById(R.id.under_delete).getLeft();
						}
						maxTranslationX = widthUnder;
						under.setClickable(false);
						top.setEnabled(true);
					}
				});
			}
		});
	}

	public View getUnderView() {
		return under;
	}

	public View getTopView() {
		// set passed a new InterceptMoveEventRelativeLayout as the inflate root, so top is that
		// wrapper and the inflated layout is its first child.
		return top.getChildAt(0);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		float xCourant = event.getRawX();

		// The top layout sees every event first, including those this method then ignores.
		top.onTouchEvent(event);
		if(unMovementVientDeFinir) {
			unMovementVientDeFinir = false;
			xDepart = xCourant;
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				xDepart = xCourant;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if(!isAnimating) {
					boolean canTranslate;
					// A finger moving left (smaller raw x) opens and one moving right closes, each
					// only while there is room left in that direction.
					if(xCourant < xDepart) {
						isOpening = true;
						canTranslate = xTranslation < maxTranslationX;
					} else {
						isOpening = false;
						canTranslate = xTranslation > 0;
					}

					if(canTranslate) {
						// Adds the x change since the last event, e.g. xDepart 300 and xCourant
						// 280 add 20 pixels of opening, then clamps to 0..maxTranslationX.
						xTranslation = xTranslation + (xDepart - xCourant);

						if(xTranslation > maxTranslationX) {
							xTranslation = maxTranslationX;
						} else if(xTranslation < 0) {
							xTranslation = 0;
						}

						transformer();

						// Snap thresholds: opening past a tenth of the limit finishes opening, and
						// closing below nine tenths finishes closing; with a limit of 200 these
						// are 20 and 180.
						if(isOpening && xTranslation > (maxTranslationX / 10)) {
							isAnimating = true;
							openMenu();

						} else if(!isOpening && xTranslation < (9 * maxTranslationX / 10)) {
							isAnimating = true;
							ValueAnimator anim = ValueAnimator.ofFloat(xTranslation, 0);
							// Duration scales with the distance still to cover: at 100 of 200
							// pixels it is 250 ms.
							anim.setDuration((int) (xTranslation * MAX_OPENING_TIME / maxTranslationX));
							anim.addUpdateListener(animationUpdate);
							anim.addListener(animationListener);
							anim.start();
						}
					}
				}
				// The origin moves on every move event, so each event applies only its own delta.
				xDepart = xCourant;
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// On release the same thresholds as during the drag choose the final state;
				// isAnimating is set first so openMenu or closeMenu can clear it when nothing
				// needs to move.
				unMovementVientDeFinir = true;
				if(!isAnimating) {
					isAnimating = true;
					if(isOpening) {
						if(xTranslation > (maxTranslationX / 10)) {
							openMenu();
						} else {
							closeMenu();
						}
					} else {
						if(xTranslation < (9 * maxTranslationX / 10)) {
							closeMenu();
						} else {
							openMenu();
						}
					}
				}
				break;
			}
		}
		// Returns false for every event; later events reach this method because
		// ListViewForJuxtaposateItem calls it directly.
		return false;
	}

	private void transformer() {
		// Negated so that a positive xTranslation moves the top layout left.
		top.setTranslationX(-xTranslation);
	}

	public void openMenu() {
		if(xTranslation < maxTranslationX) {
			// Animates from the current offset to getWidth() - maxTranslationX, taking what
			// remains of a full swing: at 50 of 200 pixels it runs 375 ms.
			ValueAnimator anim = ValueAnimator.ofFloat(xTranslation, getWidth() - maxTranslationX);
			anim.setDuration((int) (MAX_OPENING_TIME - (xTranslation * MAX_OPENING_TIME / maxTranslationX)));
			anim.addUpdateListener(animationUpdate);
			anim.addListener(animationListener);
			anim.start();
		} else {
			isAnimating = false;
		}
	}

	public void closeMenu() {
		// Only an open or partly open row animates; otherwise the flag is cleared and nothing moves.
		if(xTranslation > 0) {
			ValueAnimator anim = ValueAnimator.ofFloat(xTranslation, 0);
			anim.setDuration((int) (xTranslation * MAX_OPENING_TIME / maxTranslationX));
			anim.addUpdateListener(animationUpdate);
			anim.addListener(animationListener);
			anim.start();
		} else {
			isAnimating = false;
		}
	}

	/**
	 * Called by the list when a touch scroll begins, so this row drops its next event instead of
	 * reading it as a swipe.
	 */
	public void setIsScrolling() {
		unMovementVientDeFinir = true;
	}
}

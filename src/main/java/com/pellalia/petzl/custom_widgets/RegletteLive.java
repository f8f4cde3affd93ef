/*
 * Vertical slider: the user drags an icon up and down a track to set a fraction between a minimum
 * and 1. The touch listener turns each vertical move into a change of mPourcentage relative to the
 * view height, clamps it, and calls updateView, which moves the icon and reports the value to the
 * registered listener. maxY, the icon's travel, is measured in a runnable posted after first
 * layout, so until then the icon stays at offset 0.
 */
package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pellalia.dbmodule.tools.LogTools;
import com.pellalia.petzl.R;

public class RegletteLive extends FrameLayout {
	/**
	 * Icon travel in pixels, view height minus icon height; 0 until measured.
	 */
	private int maxY;
	/**
	 * Lower bound applied only to drag input; 0 unless setMinPourcentage is called.
	 */
	private float mMinPourcentage;


	public interface OnRegletteMove {
		void move(float pourcentage);
	}

	private float mPourcentage;

	public RegletteLive(Context context) {
		super(context);
		init();
	}

	public RegletteLive(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RegletteLive(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private ImageView mImageView;
	private LinearLayout mTrack;

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_reglette, this);
		mImageView = (ImageView) findViewById(R.id.icone_live);
		mTrack = (LinearLayout) findViewById(R.id.live_background_track);
		this.post(new Runnable() {
			@Override
			public void run() {
				maxY = getHeight() - mImageView.getHeight();
				updateView();
			}
		});
		setOnTouchListener(new OnTouchListener() {
			private float yLastTouch;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();

				float y = event.getY();

				switch (action) {
					case MotionEvent.ACTION_DOWN:
						yLastTouch = y;
						break;
					case MotionEvent.ACTION_MOVE:
						// Moving up raises the value: a 50 pixel upward drag on a 500 pixel view
						// adds 0.1.
						float yDiff = yLastTouch - y;
						mPourcentage += (yDiff / getHeight());
						if(mPourcentage > 1) {
							mPourcentage = 1;
						} else if(mPourcentage<mMinPourcentage){
							mPourcentage = mMinPourcentage;
						}
						updateView();
						yLastTouch = y;
						break;
					case MotionEvent.ACTION_UP:
						break;
				}
				// Consumes every event so the rest of the gesture keeps coming to this listener.
				return true;
			}
		});
	}

	public void updateView() {
		// At 1 the icon sits at the top (offset 0) and at 0 it sits at maxY; e.g. maxY 400 and
		// 0.25 give 300.
		mImageView.setTranslationY(maxY - (maxY * mPourcentage));
		if(mOnRegletteMove != null) {
			mOnRegletteMove.move(mPourcentage);
		}
	}

	/**
	 * Stored without clamping, unlike drag input, and passed on to the listener at once.
	 */
	public void setPourcentage(float pourcentage){
		LogTools.log("set pourcentage : "+pourcentage);
		this.mPourcentage = pourcentage;
		updateView();
	}

	public void setOnRegletteMove(OnRegletteMove onRegletteMove) {
		mOnRegletteMove = onRegletteMove;
	}

	public void setMinPourcentage(float minPourcentage){
		this.mMinPourcentage = minPourcentage;
	}

	private RegletteLive.OnRegletteMove mOnRegletteMove;

}

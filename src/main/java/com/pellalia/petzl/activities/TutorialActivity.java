/*
 * Runs a four-page swipeable tutorial and keeps three controls in step with the pager: a row of
 * radio buttons, a previous button and a next button. Pages are inflated by the inner adapter.
 * Page 2 builds an endless auto-scroll animator. Page 4 builds a sliding-thumb animator and a
 * timer that feeds the thumb's position into a LueurView. The activity keeps both animators and
 * the timer in fields so that onPause, onResume and onDestroy can end, restart or cancel them.
 * Opening the tutorial stores false under KEY_SHOW_TUTO, and page 4's button leaves for
 * TabHostActivity.
 */
package com.pellalia.petzl.activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellalia.petzl.R;
import com.pellalia.petzl.custom_widgets.LueurView;
import com.pellalia.petzl.tools.FontManager;

import java.util.Timer;
import java.util.TimerTask;

public class TutorialActivity extends Activity {

    private ObjectAnimator mAnimatorExpertProfiles;
    private ObjectAnimator mAnimatorSlide;
    private ViewPager mViewPager;
    private Timer timer;
    /**
     * Preference key that onCreate sets to false as soon as the tutorial opens, before the user
     * reaches the last page.
     */
    public static final String KEY_SHOW_TUTO = "SHOWTUTOBOOL";

    /**
     * Layouts in page order; the adapter's page count is this array's length, but the indicator
     * loop and the next button use the literals 4 and 3, so changing the number of pages means
     * updating those too.
     */
    int[] mResources = {
            R.layout.tutorial_page_1,
            R.layout.tutorial_page_2,
            R.layout.tutorial_page_3,
            R.layout.tutorial_page_4
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_dialog);

        mViewPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        mViewPager.setAdapter(new MyPagerAdapter(this));
        // A limit of 4 keeps every page alive, so instantiateItem runs once per page and the
        // animator and timer fields are each assigned once instead of being rebuilt on every
        // swipe.
        mViewPager.setOffscreenPageLimit(4);

        final RadioGroup indicator = (RadioGroup) findViewById(R.id.variant_activity_pager_indicator);
        // Clears any buttons declared in the layout so the indicator holds exactly the four added
        // below.
        indicator.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.custom_radio_button_size);
        int buttonMargin = getResources().getDimensionPixelSize(R.dimen.custom_radio_button_margin);

        final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(buttonSize, buttonSize);
        params.setMarginEnd(buttonMargin);
        params.setMarginStart(buttonMargin);

        for (int i = 0; i < 4; i++) {
            RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.cutom_radio_button, null);
            // The button id equals its page index, so the checkedId received by the listener can
            // be passed straight to setCurrentItem.
            radioButton.setId(i);
            radioButton.setLayoutParams(params);
            indicator.addView(radioButton);

            if (i == 0) {
                // Checked before the listener is attached, so the first button starts selected
                // without triggering a page change.
                radioButton.setChecked(true);
            }

        }

        indicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When a swipe checks a button through onPageSelected, this fires again with the
                // page that is already current, so the two listeners settle without looping.
                mViewPager.setCurrentItem(checkedId);
            }
        });

        findViewById(R.id.variant_activity_inf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mViewPager.getCurrentItem();
                // Stays on page 0 when already at the start.
                if (position != 0)
                    mViewPager.setCurrentItem(position - 1);
            }
        });

        findViewById(R.id.variant_activity_sup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mViewPager.getCurrentItem();
                // 3 is the last page index, so the next button does nothing on the final page.
                if (position < 3)
                    mViewPager.setCurrentItem(position + 1);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps the indicator in step with swipes and button presses by checking the radio
            // button whose index matches the new page.
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) indicator.getChildAt(position)).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putBoolean(KEY_SHOW_TUTO, false).apply();
        prefs.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // end() jumps each animator to its final value. The pages that built them stay in the
        // pager, so onResume starts the same animators again.
        if (mAnimatorExpertProfiles != null) {
            mAnimatorExpertProfiles.end();
        }

        if (mAnimatorSlide != null) {
            mAnimatorSlide.end();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAnimatorExpertProfiles != null) {
            // On the first resume both fields are still null because the posted runnables in the
            // adapter have not run yet; those runnables start the animators themselves. Later
            // resumes restart them from their start values after their start delays.
            mAnimatorExpertProfiles.start();
        }

        if (mAnimatorSlide != null) {
            mAnimatorSlide.start();
        }
    }

    @Override
    protected void onDestroy() {
        // The last page's timer thread would otherwise keep running after the tutorial.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the current page plus an offset, e.g. page 2 with i = 1 gives 3; the result isn't
     * clamped to 0..3.
     */
    private int getItem(int i) {
        return mViewPager.getCurrentItem() + i;
    }

    private class MyPagerAdapter extends PagerAdapter {
        private Context mContext;

        MyPagerAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FontManager.init(getAssets());
            LayoutInflater inflater = LayoutInflater.from(TutorialActivity.this);
            // attachToRoot is false because the view is added to the container explicitly near the
            // end of this method.
            final ViewGroup layout = (ViewGroup) inflater.inflate(mResources[position], container, false);

            Typeface titles_font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-MdCn.otf");
            Typeface description_font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf");

            // setting custom fonts
            switch (position) {
                case 0:
                    TextView realtime_title_1 = (TextView) layout.findViewById(R.id.tutorial_description1_textview);
                    realtime_title_1.setTypeface(titles_font);
                    TextView realtime_description_1 = (TextView) layout.findViewById(R.id.tutorial_description1_subtitle_textview);
                    realtime_description_1.setTypeface(description_font);
                    break;
                case 1:
                    TextView realtime_title_2 = (TextView) layout.findViewById(R.id.tutorial_description2_textview);
                    realtime_title_2.setTypeface(titles_font);
                    TextView eco_title = (TextView) layout.findViewById(R.id.tutorial_description2_subtitle_textview);
                    eco_title.setTypeface(description_font);

                    // Consuming every touch stops the user from scrolling this strip by hand, so
                    // only the animator below moves it.
                    layout.findViewById(R.id.tuto_2_scrollView).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    // Posting waits until layout has run, so the measured widths are real.
                    // Example: a 1500 px inner row in a 1000 px scroll view animates scrollX from
                    // its current value to 500, taking 10 s each way after a 0.5 s delay and
                    // reversing forever.
                    layout.findViewById(R.id.tuto_2_scrollView).post(new Runnable() {
                        @Override
                        public void run() {
                            mAnimatorExpertProfiles = ObjectAnimator.ofInt(layout.findViewById(R.id.tuto_2_scrollView), "scrollX",
                                    layout.findViewById(R.id.tuto_2_linear_scroll).getMeasuredWidth() - layout.findViewById(R.id.tuto_2_scrollView).getMeasuredWidth());
                            mAnimatorExpertProfiles.setRepeatMode(ValueAnimator.REVERSE);
                            mAnimatorExpertProfiles.setRepeatCount(ValueAnimator.INFINITE);
                            mAnimatorExpertProfiles.setDuration(10000);
                            mAnimatorExpertProfiles.setStartDelay(500);
                            mAnimatorExpertProfiles.setInterpolator(new LinearInterpolator());
                            mAnimatorExpertProfiles.start();
                        }
                    });
                    break;
                case 2:
                    TextView bike_title = (TextView) layout.findViewById(R.id.tutorial_description3_textview);
                    bike_title.setTypeface(titles_font);
                    TextView bike_description = (TextView) layout.findViewById(R.id.tutorial_description3_subtitle_textview);
                    bike_description.setTypeface(description_font);
                    break;
                case 3:
                    TextView blue_title = (TextView) layout.findViewById(R.id.tutorial_description4_textview);
                    blue_title.setTypeface(titles_font);
                    TextView blue_description = (TextView) layout.findViewById(R.id.tutorial_description4_subtitle_textview);
                    blue_description.setTypeface(description_font);

                    // Opens TabHostActivity and finishes this activity, so pressing back from
                    // there does not return to the tutorial.
                    layout.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(TutorialActivity.this, TabHostActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });

                    final ImageView tutorielThumb = (ImageView) layout.findViewById(R.id.tuto_4_thumb);
                    // Posted for the same reason as on page 2: the thumb and its container must be
                    // measured before the slide distance can be computed.
                    tutorielThumb.post(new Runnable() {
                        @Override
                        public void run() {
                            // The target offset is minus (container height minus thumb height),
                            // which moves the thumb up by the container's free space, e.g. 800 and
                            // 100 give -700, then back again every 5 s.
                            mAnimatorSlide = ObjectAnimator.ofFloat(tutorielThumb, "translationY", -layout.findViewById(R.id.tuto_4_relative).getMeasuredHeight() + tutorielThumb.getMeasuredHeight());
                            mAnimatorSlide.setStartDelay(100);
                            mAnimatorSlide.setDuration(5000);
                            mAnimatorSlide.setRepeatCount(ObjectAnimator.INFINITE);
                            mAnimatorSlide.setRepeatMode(ObjectAnimator.REVERSE);
                            mAnimatorSlide.setInterpolator(new LinearInterpolator());

                            timer = new Timer();
                            // Every 100 ms, after a 100 ms delay, samples the thumb's position on
                            // the timer thread. With totalHeight 800 and thumbY 200 the percentage
                            // is 1 - 200/800 = 0.75, so a smaller Y gives a higher value.
                            timer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    final LueurView lueurView = (LueurView) layout.findViewById(R.id.live_activity_lueur);
                                    final float totalHeight = layout.findViewById(R.id.tuto_4_relative).getMeasuredHeight();
                                    final float thumbY = tutorielThumb.getY();

                                    // The LueurView update is posted to the UI thread because the
                                    // TimerTask runs on the timer's own background thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lueurView.setPourcentage(1f - thumbY / totalHeight);
                                        }
                                    });
                                }
                            }, 100, 100);

                            mAnimatorSlide.start();
                        }
                    });
                    break;
            }

            // The pager only shows views that the adapter has added to the container itself.
            container.addView(layout);

            // The page view doubles as its own key object, which is what isViewFromObject compares
            // against.
            return layout;
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view this adapter added; because all four pages are kept alive, this
            // runs rarely, if ever.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by identity, since instantiateItem returns the inflated view itself as the
            // key.
            return view == object;
        }
    }
}

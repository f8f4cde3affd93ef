package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellalia.petzl.activities.Live2Fragment;
import com.pellalia.petzl.activities.TabHostActivity;
import com.pellalia.petzl.tools.LightUtils;

/**
 * Tab strip of the main screen, one tab (title and icon) per page of a ViewPager, with a line
 * under the current tab. It registers itself in LightUtils, starts live mode on the lamp when the
 * live tab is entered and stops it when the tab is left. The live tab can be disabled.
 */
public class CustomSlidingTabLayout extends HorizontalScrollView {

    /**
     * These are indexes of pages in the pager, so they must match the adapter's page order.
     */
    private static final int PAGE_PROFILES = 1;
    private static final int PAGE_LIVE = 2;
    private static final int INDICATOR_THICKNESS_DP = 3;

    private final LinearLayout mTabStrip;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorThickness;

    private ViewPager mViewPager;
    private boolean mDistributeEvenly;
    private int[] mIndicatorColors = new int[0];
    private int[] mIconResourceArray = new int[0];
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mTabViewIconViewId;
    private int mSelectedColor;

    private int mCurrentPage = 0;
    private int mScrollPosition = 0;
    private float mScrollOffset = 0;
    private boolean mIsNao = false;

    public CustomSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // For example, at density 2.0 the line is 6 px thick; the cast truncates any fraction.
        mIndicatorThickness = (int) (INDICATOR_THICKNESS_DP * getResources().getDisplayMetrics().density);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // LightUtils can reach the strip from the moment it is inflated, before a pager is set.
        LightUtils.setTabLayout(this);
    }

    /**
     * When true, the tabs share the whole width equally.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Colour resources of the line under the current tab, used in turn for successive tabs.
     */
    public void setSelectedIndicatorColors(int... colorResIds) {
        mIndicatorColors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            mIndicatorColors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        invalidate();
    }

    /**
     * Drawable resources of the tab icons, in page order.
     */
    public void setIconResourceArray(int[] iconResourceArray) {
        mIconResourceArray = iconResourceArray;
    }

    /**
     * Layout of one tab, the ids of its title TextView and icon ImageView, and the colour resource
     * of the current tab's title and icon.
     */
    public void setCustomTabView(int layoutResId, int textViewId, int iconViewId, int selectedColorResId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewIconViewId = iconViewId;
        mSelectedColor = ContextCompat.getColor(getContext(), selectedColorResId);
    }

    /**
     * Builds one tab per page of the pager's adapter and follows the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Tabs from an earlier pager are dropped before the new ones are built.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
            // The strip starts on the pager's current page, so the line and the highlight match
            // before any scroll happens.
            mCurrentPage = viewPager.getCurrentItem();
            mScrollPosition = mCurrentPage;
            updateSelectedTab();
            // This runs after populateTabStrip, because the live tab must exist for its state to
            // be applied.
            changeStateForLive();
        }
    }

    /**
     * The live tab is enabled only while a lamp is connected and not in red mode.
     */
    public void changeStateForLive() {
        changeStateForLive(LightUtils.isConnected() && !LightUtils.isRed());
    }

    public void changeStateForLive(boolean enabled) {
        // Before a pager is set, or with fewer than three pages, there is no live tab and nothing
        // changes.
        View liveTab = mTabStrip.getChildAt(PAGE_LIVE);
        if (liveTab != null) {
            liveTab.setEnabled(enabled);
            liveTab.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * When the profiles tab is shown, its segments follow the lamp's current profile.
     */
    public void changeStateForProfiles() {
        TabHostActivity activity = TabHostActivity.getInstance();
        // This does something only while the profiles page is shown and its fragment has a view.
        if (activity != null && mViewPager != null && mViewPager.getCurrentItem() == PAGE_PROFILES
                && activity.getAllProfilesFragment() != null && activity.getAllProfilesFragment().getView() != null) {
            activity.getAllProfilesFragment().setCurrentSelectedTab();
        }
    }

    public void setIsNao(boolean isNao) {
        mIsNao = isNao;
    }

    public boolean isNao() {
        return mIsNao;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The pager must already have its adapter when setViewPager is called.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            TextView title = (TextView) tabView.findViewById(mTabViewTextViewId);
            ImageView icon = (ImageView) tabView.findViewById(mTabViewIconViewId);
            if (title != null) {
                title.setText(adapter.getPageTitle(i));
                // The colour from the layout is kept for the tabs that are not selected.
                title.setTag(title.getTextColors());
            }
            // Tabs past the end of the icon array keep the icon from the layout.
            if (icon != null && i < mIconResourceArray.length) {
                // The drawable is mutated because updateSelectedTab tints it; otherwise the tint
                // could reach other users of the same resource.
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), mIconResourceArray[i]).mutate());
            }
            // A width of 0 with weight 1 gives every tab an equal share of the strip.
            if (mDistributeEvenly) {
                mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            } else {
                mTabStrip.addView(tabView);
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disabled tab ignores clicks.
                    if (v.isEnabled()) {
                        // The click only moves the pager, so onPageSelected does the highlight and
                        // the live and profiles work, just as it does for a swipe.
                        mViewPager.setCurrentItem(position);
                    }
                }
            });
        }
    }

    private void updateSelectedTab() {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tabView = mTabStrip.getChildAt(i);
            boolean selected = i == mCurrentPage;
            TextView title = (TextView) tabView.findViewById(mTabViewTextViewId);
            ImageView icon = (ImageView) tabView.findViewById(mTabViewIconViewId);
            if (title != null) {
                if (selected) {
                    title.setTextColor(mSelectedColor);
                } else if (title.getTag() instanceof ColorStateList) {
                    title.setTextColor((ColorStateList) title.getTag());
                }
            }
            if (icon != null) {
                if (selected) {
                    // SRC_IN paints the icon's shape entirely in the selected colour.
                    icon.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }
            }
        }
    }

    private void scrollToTab(int position, float offset) {
        View tabView = mTabStrip.getChildAt(position);
        if (tabView != null) {
            // This centres the tab, shifted by the fraction already scrolled. For example, with
            // left 300, width 100, strip width 400 and offset 0, it scrolls to 300 - 150 = 150; at
            // offset 0.5 it scrolls to 200.
            scrollTo(tabView.getLeft() + (int) (offset * tabView.getWidth()) - (getWidth() - tabView.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // mScrollPosition is used rather than mCurrentPage so the line follows the finger during a
        // drag.
        View tabView = mTabStrip.getChildAt(mScrollPosition);
        if (tabView == null || mIndicatorColors.length == 0) {
            return;
        }
        int left = tabView.getLeft();
        int right = tabView.getRight();
        View nextTab = mTabStrip.getChildAt(mScrollPosition + 1);
        if (mScrollOffset > 0f && nextTab != null) {
            // The line slides between the two tabs. For example, with offset 0.25, left 0 and next
            // left 200, the new left is 50.
            left = (int) (mScrollOffset * nextTab.getLeft() + (1f - mScrollOffset) * left);
            right = (int) (mScrollOffset * nextTab.getRight() + (1f - mScrollOffset) * right);
        }
        // Colours repeat across the tabs. For example, with three colours, tab 4 uses colour 4 % 3
        // = 1.
        mIndicatorPaint.setColor(mIndicatorColors[mScrollPosition % mIndicatorColors.length]);
        // This is drawn after the children, so the line sits over them along the bottom edge.
        canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
    }

    /**
     * Follows the pager: moves the line and the highlight, and starts or stops live mode when the
     * live page is entered or left. Page 1 reloads the profile lists (the lamp's profile first) and
     * makes the profiles segments follow the lamp's profile.
     */
    public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair on screen; positionOffset goes from 0 up to 1
            // toward the next page.
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // The old page is read before it is overwritten, to know whether the live page was
            // just left.
            int previousPage = mCurrentPage;
            mCurrentPage = position;
            updateSelectedTab();

            TabHostActivity activity = TabHostActivity.getInstance();
            // Without the activity, only the highlight changes.
            if (activity == null) {
                return;
            }
            Live2Fragment live = activity.getLive2Fragment();
            // Live mode is quit only when it is active and the live page has just been left.
            if (previousPage == PAGE_LIVE && position != PAGE_LIVE && live.isModeLiveActive()) {
                live.quitterLive();
            }
            // The live fragment is set up only once it is attached and has its view.
            if (position == PAGE_LIVE && live.isAdded() && live.getView() != null) {
                live.initUI();
                live.getInfoFromLamp();
            }
            if (position == PAGE_PROFILES && activity.getAllProfilesFragment() != null
                    && activity.getAllProfilesFragment().getView() != null) {
                activity.getAllProfilesFragment().initialize();
                activity.getAllProfilesFragment().setCurrentSelectedTab();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When scrolling stops, the line snaps to the current page and clears any fraction
                // left by the last scroll event.
                mScrollPosition = mViewPager.getCurrentItem();
                mScrollOffset = 0f;
                scrollToTab(mScrollPosition, 0f);
                invalidate();
            }
        }
    }
}

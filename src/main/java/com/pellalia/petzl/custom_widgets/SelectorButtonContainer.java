package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellalia.petzl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of segment buttons, one per label, of which one is highlighted. A click highlights its
 * button, then runs its listener.
 */
public class SelectorButtonContainer extends LinearLayout {

    /**
     * Listeners are indexed like the buttons; an entry may be null or missing.
     */
    private final List<View.OnClickListener> mListeners = new ArrayList<>();
    private boolean mIsMain = false;
    private boolean mBlockSecondValue = false;

    public SelectorButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The main screen shows the buttons that are not selected in white rather than grey.
     */
    public void setIsMain(boolean isMain) {
        mIsMain = isMain;
    }

    /**
     * Greys out the second button and ignores its clicks.
     */
    public void setBlockSecondValue(boolean block) {
        mBlockSecondValue = block;
        applyBlockSecondValue();
    }

    public void addAllButtons(Context context, List<Integer> labels, List<View.OnClickListener> listeners) {
        addAllButtons(context, labels, listeners, null);
    }

    /**
     * Replaces the buttons: one per label (string id), with the listener and the icon (drawable
     * id) of the same index. A missing icon or an icon id of 0 gives a button without icon.
     */
    public void addAllButtons(Context context, List<Integer> labels, List<View.OnClickListener> listeners, List<Integer> icons) {
        removeAllViews();
        mListeners.clear();
        // Listeners are replaced together with the buttons. With fewer listeners than labels, the
        // last buttons only change the highlight.
        mListeners.addAll(listeners);
        // 8 dp; for example, 24 px at density 3.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.size(); i++) {
            TextView button = new TextView(context);
            button.setText(labels.get(i));
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setCompoundDrawablePadding(padding);
            if (icons != null && i < icons.size() && icons.get(i) != 0) {
                // The drawable is mutated because setColor tints it, which must not change other
                // users of the same resource.
                Drawable icon = ContextCompat.getDrawable(context, icons.get(i)).mutate();
                button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAvecListener(index);
                }
            });
            // A width of 0 with weight 1 gives every button an equal share of the row.
            addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            // New buttons all start unselected; the caller chooses which one to highlight.
            setColor(false, button);
        }
        // The second button is new, so the blocked state is applied to it again.
        applyBlockSecondValue();
    }

    /**
     * Highlights the button at that index without running its listener.
     */
    public void selectSansListener(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            // An index with no button leaves every button unselected.
            setColor(i == index, getChildAt(i));
        }
    }

    /**
     * Highlights the button at that index, then runs its listener.
     */
    public void selectAvecListener(int index) {
        selectSansListener(index);
        // Without a listener at that index, the click only moves the highlight.
        if (index < mListeners.size() && mListeners.get(index) != null) {
            mListeners.get(index).onClick(getChildAt(index));
        }
    }

    /**
     * Styles one button as selected or not; a null button is ignored.
     */
    public void setColor(boolean selected, View child) {
        // This also covers a null view.
        if (!(child instanceof TextView)) {
            return;
        }
        TextView button = (TextView) child;
        int textColor;
        if (selected) {
            button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.petzl_orange));
            textColor = ContextCompat.getColor(getContext(), R.color.petzl_text_white);
        } else {
            button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.petzl_tint_white_alpha0));
            textColor = ContextCompat.getColor(getContext(), mIsMain ? R.color.petzl_text_white : R.color.petzl_text_grey_85);
        }
        button.setTextColor(textColor);
        for (Drawable icon : button.getCompoundDrawables()) {
            if (icon != null) {
                // Icons take the same colour as the text.
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void applyBlockSecondValue() {
        // With fewer than two buttons nothing is blocked yet; the setting is kept and applied by
        // the next addAllButtons.
        View second = getChildAt(1);
        if (second != null) {
            second.setEnabled(!mBlockSecondValue);
            second.setAlpha(mBlockSecondValue ? 0.4f : 1f);
        }
    }
}

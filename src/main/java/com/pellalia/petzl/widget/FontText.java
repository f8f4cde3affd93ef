package com.pellalia.petzl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pellalia.petzl.tools.FontManager;

/**
 * TextView in the app's regular typeface. The typeface is applied when the view is attached, so
 * the view can be inflated before FontManager is initialised.
 */
public class FontText extends TextView {

    public FontText(Context context) {
        super(context);
    }

    public FontText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init is idempotent and synchronized, so each view can call it; the first view attached
        // loads the fonts, and the typeface below is never null.
        FontManager.init(getContext().getAssets());
        setTypeface(FontManager.getTextTypeface());
    }
}

package com.pellalia.petzl.tools;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Holds the app's two typefaces (condensed for titles, regular for text), loaded once from the
 * assets.
 */
public class FontManager {

    /**
     * Only the two creation calls read this field, so it is set but never handed out.
     */
    private static Typeface titleTypeface;
    private static Typeface textTypeface;

    /**
     * Loads both typefaces; later calls do nothing.
     */
    public static synchronized void init(AssetManager assets) {
        // Each field is checked on its own; synchronized so views attaching at the same time still
        // create each typeface once.
        if (titleTypeface == null) {
            titleTypeface = Typeface.createFromAsset(assets, "fonts/HelveticaNeueLTStd-MdCn.otf");
        }
        if (textTypeface == null) {
            textTypeface = Typeface.createFromAsset(assets, "fonts/HelveticaNeueLTStd-Roman.otf");
        }
    }

    /**
     * The regular typeface used for descriptions, or null before init.
     */
    public static Typeface getTextTypeface() {
        return textTypeface;
    }
}

/*
 * Welcome view that inflates its layout into itself and shows the shared background image after
 * passing it through ImageUtils.setDrawableGrayScale. Every constructor runs the same setup, so
 * XML and code creation give the same result.
 */
package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pellalia.petzl.R;
import com.pellalia.petzl.tools.ImageUtils;

/**
 Message de bienvenue lorsque les lampe ne sont pas rencontrées pour la première fois mais qu'il y en a une autre disponible

 */

public class BienvenuPlusieursLampe extends FrameLayout {

    public BienvenuPlusieursLampe(Context context) {
        super(context);
        this.init();
    }

    public BienvenuPlusieursLampe(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public BienvenuPlusieursLampe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    private void init() {
        // Passing this as root attaches the inflated layout directly as a child of this
        // FrameLayout, which is why the findViewById below can find the background image view.
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_bienvenue_lampes_disponibles, this);

        final Drawable drawable = ImageUtils.setDrawableGrayScale(getResources().getDrawable(R.drawable.bonding_background));

        ImageView background = (ImageView) findViewById(R.id.bienvenue_background);
        background.setImageDrawable(drawable);
    }
}

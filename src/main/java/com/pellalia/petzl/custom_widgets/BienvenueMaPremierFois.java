/*
 * Welcome view that inflates its layout into itself and sets the shared background image after
 * passing it through ImageUtils.setDrawableGrayScale. It then hands an icon bitmap and an orange
 * color resource to a CircleAroundImage from that layout. Every constructor ends in this same
 * setup.
 */
package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pellalia.petzl.R;
import com.pellalia.petzl.tools.ImageUtils;

/**
 Message d'accueil lors de la première connexion de l'application quand aucune lampe n'est visible

 */
public class BienvenueMaPremierFois extends FrameLayout {

    public BienvenueMaPremierFois(Context context) {
        super(context);
        this.init();
    }

    public BienvenueMaPremierFois(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public BienvenueMaPremierFois(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    private void init() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_bienvenue_ma_premiere_fois, this);

        final Drawable drawable = ImageUtils.setDrawableGrayScale(getResources().getDrawable(R.drawable.bonding_background));

        ImageView background = (ImageView) findViewById(R.id.bienvenue_background);
        background.setImageDrawable(drawable);

        // The second argument is a color resource id, not a color value. The CircleAroundImage
        // defers its sizing work with post, so it reads its own size later rather than here.
        CircleAroundImage image = (CircleAroundImage) findViewById(R.id.bienvenue_circle_around_image);
        image.setBitmapAndColorCircle(BitmapFactory.decodeResource(getResources(), R.drawable.icone_plus_cercle), R.color.petzl_orange);
    }
}

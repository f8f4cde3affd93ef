package com.pellalia.petzl.custom_widgets;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pellalia.petzl.R;
import com.pellalia.petzl.tools.ImageUtils;

/**
 Distribue des cercles autour d'une image

 */
public class CircleAroundImage extends ImageView {

    /**
     * Nom de la variable utilisé pour l'objet qui va servir à l'animation du rayon du cercle
     */
    private static final String RADIUS = "radius";

    /**
     * Nom de la variable utilisé pour l'objet qui va servir à l'animation du alpha du cercle
     */
    private static final String ALPHA = "alpha";

    /**
     * Temps pour la propagation du cercle
     */
    private static final int TIME_PROPAGATION_CIRCLE = 2000;

    /**
     * Nombre de circle afficher en simultané
     */
    private static final int NBE_MAX_SIMULTANEOUS = 2;

    /**
     * Le rayon minimal que va prendre le cercle
     */
    private int startRadiusCircle;

    /**
     * Le rayon maximal que va prendre le cercle
     */
    private int maxRadiusCircle;

    /**
     * L'image de fond
     */
    private Bitmap background;

    /**
     * Peinture
     */
    private Paint paintCircle;

    /**
     * Le rayon actuel de chaque cercle
     */
    private int[] currentRadiusCircles;

    /**
     * Le alpha actuel de chaque cercle
     */
    private int[] currentAlphaCircles;

    /**
     * L'animation de chaque cercle
     */
    private final ValueAnimator[] animators = new ValueAnimator[NBE_MAX_SIMULTANEOUS];

    public CircleAroundImage(Context context) {
        super(context);
    }

    public CircleAroundImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleAroundImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Définit l'image centrale et la couleur des cercles, puis lance l'animation
     */
    public void setBitmapAndColorCircle(final Bitmap bitmap, final int idColorCircle) {
        // Posting delays the work until after layout, so getWidth and getHeight are real sizes;
        // called earlier they would return 0.
        this.post(new Runnable() {
            @Override
            public void run() {
                int widthImage = CircleAroundImage.this.getWidth();
                int heightImage = CircleAroundImage.this.getHeight();

                // With a zero size the background stays null, and onDraw then draws nothing,
                // circles included.
                if (widthImage > 0 && heightImage > 0)
                    background = ImageUtils.insert(bitmap, widthImage, heightImage);

                paintCircle = new Paint();
                paintCircle.setColor(getContext().getResources().getColor(idColorCircle));
                paintCircle.setStyle(Paint.Style.STROKE);
                paintCircle.setStrokeWidth(getContext().getResources().getDimensionPixelSize(R.dimen.circle_around_image_strke));

                // Circles start at the edge of the central bitmap; for an 80x60 bitmap the start
                // radius is 40.
                startRadiusCircle = Math.max(bitmap.getWidth()/2, bitmap.getHeight()/2);
                // Circles stop at the view's smaller half-side; for a 300x200 view the maximum
                // radius is 100.
                maxRadiusCircle = Math.min(CircleAroundImage.this.getWidth()/2, CircleAroundImage.this.getHeight()/2);

                // start is only reached from here, so the circle arrays exist only after this
                // posted task runs.
                start();
            }
        });
    }

    /**
     * Lance l'animation des cercles
     */
    private void start() {
        // The arrays must exist before the first animation frame and before onDraw reads them.
        currentRadiusCircles = new int[NBE_MAX_SIMULTANEOUS];
        currentAlphaCircles = new int[NBE_MAX_SIMULTANEOUS];

        // All animators share this listener, and each one only holds the values named with its own
        // index, so a lookup for another index fails and is skipped; both circles still update.
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for(int i = 0; i < NBE_MAX_SIMULTANEOUS; i++) {
                    try {
                        currentRadiusCircles[i] = (int) animation.getAnimatedValue(RADIUS + i);
                        currentAlphaCircles[i] = (int) animation.getAnimatedValue(ALPHA + i);
                    } catch (Exception e) {

                    }
                }

                CircleAroundImage.this.invalidate();
            }
        };

        for(int i = 0; i < NBE_MAX_SIMULTANEOUS; i++) {
            // A new call replaces the circles of the previous one.
            if (animators[i] != null)
                animators[i].cancel();
            ValueAnimator animator = animators[i] = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofInt(RADIUS + i, startRadiusCircle, maxRadiusCircle),
                    PropertyValuesHolder.ofInt(ALPHA + i, 255, 0));

            animator.setDuration(TIME_PROPAGATION_CIRCLE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(updateListener);
            // Each circle starts one second after the previous one, half of the 2000 ms cycle, so
            // with two circles they are spread evenly.
            animator.setStartDelay(1000*i);
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back on screen, the circles stopped at detach start again.
        for (ValueAnimator animator : animators) {
            if (animator != null && !animator.isStarted())
                animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Infinite animators would keep running, and keep this view, once it is off screen.
        for (ValueAnimator animator : animators) {
            if (animator != null)
                animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // A null background also means the arrays may not be set yet, so this check keeps the loop
        // from running early.
        if (background != null) {
            canvas.drawBitmap(background, 0, 0, null);

            int i = 0;
            for(int currentRadius : currentRadiusCircles) {
                // Alpha goes from 255 down to 0 as the radius grows, so each circle fades out as
                // it spreads.
                paintCircle.setAlpha(currentAlphaCircles[i]);
                canvas.drawCircle(this.getWidth()/2, this.getHeight()/2, currentRadius, paintCircle);
                i++;
            }
        }
    }
}

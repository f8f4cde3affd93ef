/*
 * Draws a stored background bitmap with a filled circle on top, and the circle's content is a
 * scaled copy of a given image. setBitmapAndRadius waits for layout through post, then scales the
 * image to cover a circle sized from the view's smaller side. It places the result with
 * ImageUtils.insert into a view-sized bitmap, and that bitmap becomes the circle paint's shader.
 * onDraw paints nothing until that bitmap exists, and it draws the bitmap given to setBackground.
 */
package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pellalia.petzl.tools.ImageUtils;

public class CircularImageView extends ImageView {

    /**
     * L'image à mettre dans une forme circulaire
     */
    private Bitmap resize;

    /**
     * Le rayon du cercle
     */
    private int mRadius;

    private Paint paintGrayScale;

    private Paint paintCircle;

    /**
     * La position verticale du cercle
     */
    private float mCenter;


    private Bitmap originalBitmap;

    /**
     * Image se trouvant derrière le cercle
     */
    private Bitmap background;

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Définit le bitmap qui sera affiché dans le cercle
     * @param original
     */
    public void setBitmapAndRadius(final Bitmap original, final float radius, final float center) {

        setImageBitmap(original);

        // Posting defers the work until getWidth and getHeight give the laid-out size. The radius
        // argument is a fraction of the smaller side: a 400x600 view with radius 0.25 gives
        // mRadius 100.
        this.post(new Runnable() {
            @Override
            public void run() {

                int mWidth = CircularImageView.this.getWidth();
                int mHeight = CircularImageView.this.getHeight();

                float ratioWidth = (float) mWidth / original.getWidth();
                float ratioHeigth = (float) mHeight / original.getHeight();

                float scaleFactor = Math.max(ratioWidth, ratioHeigth);

                /**
                 * Calule le rayon que l'on va utiliser sur le cercle
                 */
                mRadius = (int) (Math.min(mWidth, mHeight) * radius);

                mCenter = CircularImageView.this.getHeight() / CircularImageView.this.getWidth() / 3f;

                // The aspect ratio decides which side gets the circle's diameter, so the scaled
                // image covers the whole circle. A 300x200 image with mRadius 100 has ratio 1.5
                // and becomes 300x200, wider than the 200-pixel diameter.
                float ratio = (float) original.getWidth() / original.getHeight();

                if (ratio > 1) { // Image plus large que haute
                    resize = Bitmap.createScaledBitmap(original, (int) (mRadius*2*ratio), mRadius*2, true);
                    // The shader reads from this view-sized bitmap, so its pixel coordinates line
                    // up with the canvas coordinates used in onDraw.
                    resize = ImageUtils.insert(resize, mWidth, mHeight, mCenter);
                } else { // Image plus haute que large
                    resize = Bitmap.createScaledBitmap(original, mRadius*2, (int) (mRadius*2/ratio), true);
                    resize = ImageUtils.insert(resize, mWidth, mHeight, mCenter);
                }

                paintGrayScale = new Paint();

                // CLAMP repeats the edge pixels outside the bitmap instead of tiling it.
                BitmapShader shader = new BitmapShader (resize, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                paintCircle = new Paint();

                paintCircle.setShader(shader);

                // Requests onDraw now that resize and both paints exist.
                CircularImageView.this.invalidate();
            }
        });
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // resize is only set by the posted runnable, so nothing is drawn before that runnable has
        // run.
        if (resize != null) {
            canvas.drawBitmap(background, 0, 0, paintGrayScale);

            // The circle is centred horizontally and sits at one third of the canvas height: a
            // 600-pixel-high canvas puts it at y 200.
            canvas.drawCircle(this.getWidth()/2, canvas.getHeight() / 3, mRadius, paintCircle);
        }
    }

    public void setBackground(final Bitmap background) {
        // The bitmap is only stored and no redraw is requested, so it first shows at the next
        // onDraw.
        this.background = background;
    }
}

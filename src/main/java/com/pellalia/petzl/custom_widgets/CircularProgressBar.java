package com.pellalia.petzl.custom_widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pellalia.petzl.R;

public class CircularProgressBar extends ImageView {
	private final Paint paint = new Paint();
	private int mProgress = 50;
	private RectF rect;

	public CircularProgressBar(final Context context) {
		super(context);
		this.init();
	}

	public CircularProgressBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public CircularProgressBar(final Context context, final AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init();
	}
	
	private void init() {
		// Posted to run after layout; if the size is still zero the shader is never set and rect
		// stays null, so nothing is drawn.
		this.post(new Runnable() {
			@Override
			public void run() {
				
				/**
				 * Si l'image n'est pas chargé ça sert à rien de continuer
				 */
				if(CircularProgressBar.this.getWidth() == 0 || CircularProgressBar.this.getHeight() == 0) return;
				
				/**
				 * Initialisation du rectangle qui definira la taille du cercle
				 */
				CircularProgressBar.this.rect = new RectF(-5, -5, CircularProgressBar.this.getWidth() + 5, CircularProgressBar.this.getHeight() + 5);

				/**
				 * Ajustement du bitmap pour qu'il puisse s'intégrer correctement dans l'ImageView
				 */
				Bitmap source = BitmapFactory.decodeResource(CircularProgressBar.this.getResources(), R.drawable.battery_circle);
				// The battery image is stretched to the exact view size so that the CLAMP shader
				// lines up with the arc.
				Bitmap resized = Bitmap.createScaledBitmap(source, CircularProgressBar.this.getWidth(), CircularProgressBar.this.getHeight(), false);

				/**
				 * Création du BitmapShader ainsi que de la paint qui définit l'image se trouvant dans l'ImageView
				 */
				BitmapShader shader = new BitmapShader(resized, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				CircularProgressBar.this.paint.setShader(shader);

				/**
				 * Demande de redessinner la view
				 */
				CircularProgressBar.this.invalidate();
			}
		});
	}

    /**
     * Fixe la valeur de fin pour le dessin de l'arc de progression. Aucune animation n'est effectué
     * @param progress Valeur de fin en %
     */
	public void setProgress(int progress) {
		// The value is not clamped; 100 gives a 270 degree arc and larger values go further.
		mProgress = progress;
		invalidate();
	}

    /**
     * Définit la valeur de fin en avec une animation de s'effectuant sur 1 seconde
     * @param progress Valeur de fin
     * @param fromZero True si l'animation doit commencer à partir de 0
     */
	public void setProgressWithAnimation(int progress, boolean fromZero) {
		// If fromZero is false, the animation starts from the current value. Every call starts
		// another animator, and calls that overlap will compete to set the value.
		ValueAnimator percentAnimator = ValueAnimator.ofInt(fromZero ? 0 : mProgress, progress);

		percentAnimator.setDuration(1000);
		percentAnimator.setRepeatCount(0);
		percentAnimator.addUpdateListener(listener);
		percentAnimator.start();
	}

	private final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			CircularProgressBar.this.setProgress((int) animation.getAnimatedValue());
		}
	};

	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);

		/**
		 * La forme qui sera dessiné est défini par le rectangle
		 */
		if (rect != null) {
			// The arc starts at 90 degrees, straight down, and grows clockwise by 2.7 degrees per
			// percent, so 50 gives 135 degrees.
			canvas.drawArc(rect, 90, mProgress * 2.7f, true, paint);
		}
	}
}

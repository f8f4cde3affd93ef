/*
 * Draws a glow rising from the bottom edge out of vertical gradient lines, one per pixel column,
 * under a radial gradient half disc centred on that edge. Column tops and alphas are computed by
 * init, which runs on the first draw after creation or a size change and fills a SparseArray keyed
 * by column; that draw only builds the table and asks for another. Each column's top follows a
 * parabola that reaches the top of the view at the centre and a quarter of the height down at the
 * edges, while alpha falls from 255 at the centre to 0 at the edges.
 */
package com.pellalia.petzl.custom_widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.pellalia.petzl.R;

public class LueurView extends View {
	/**
	 * scaleFactorX is sqrt(height)/width: with width 200 and height 100 it is 0.05, so an edge
	 * column gets (100*0.05)^2 = 25, a quarter of the height.
	 */
	private double scaleFactorX, scaleFactorAlpha ;
	private Paint mPaint;
	private int demiWidth;
	private final SparseArray<InfoLine> infoLineSparseArray = new SparseArray<>();
	private float mPourcentage = 1;

	private boolean mInitiated = false;

	public LueurView(Context context) {
		super(context);
	}

	public LueurView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public LueurView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LueurView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init() {
		setDrawingCacheEnabled(true);
		mPaint = new Paint();
		demiWidth = getWidth() / 2;
		double sqr = Math.sqrt(getHeight());
		scaleFactorX = sqr / getWidth();
		// Alpha drops linearly from the centre; width 200 gives 2.55 per pixel, so column 150 gets
		// (int)(255 - 127.5) = 127.
		scaleFactorAlpha = (255D) / demiWidth;
		colorDebut = getResources().getColor(R.color.petzl_text_white);
		colorDebut2 = getResources().getColor(R.color.petzl_tint_white_alpha40);
		colorFin =getResources().getColor(R.color.petzl_tint_white_alpha5);
		colorFin2 = getResources().getColor(R.color.petzl_tint_white_alpha0);
		for (int i = 0; i < getWidth(); i++) {
			int y = yFunction(i);
			int alpha = alphaFunction(i - demiWidth);
			infoLineSparseArray.put(i, new InfoLine(i, y, alpha));
		}
		mInitiated = true;
		invalidate();
	}

	private int colorDebut, colorFin, colorFin2, colorDebut2;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The column table is made again for the new size on the next draw.
		mInitiated = false;
	}

	public float getPourcentage() {
		return mPourcentage;
	}

	public void setPourcentage(float pourcentage) {
		this.mPourcentage = pourcentage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This draw only builds the table; the invalidate at the end of init brings the real draw.
		if (!mInitiated) {
			init();
			return;
		}

		// With mPourcentage set to 1 here, ajustementHauteur works out to 0, so each line runs
		// from the bottom edge up to its y.
		mPourcentage = 1;

		int hauteur = getHeight();

		int ajustementHauteur = (int) (((1 - mPourcentage) * 1.0f) * hauteur);

		for (int x = 0; x < getWidth(); x++) {
			InfoLine info = infoLineSparseArray.get(x);
			int y = info.y + ajustementHauteur;
			if (y < hauteur) {
				mPaint.setAlpha(info.alpha);
				float startY = hauteur + ajustementHauteur;
				// Even columns fade to colorFin and odd ones to colorFin2, giving alternating
				// stripes; a new shader is built per column because its end point differs.
				mPaint.setShader(new LinearGradient(0, startY, 0, y, colorDebut, x % 2 == 0 ? colorFin : colorFin2, Shader.TileMode.MIRROR));
				canvas.drawLine(info.x, startY, info.x, y, mPaint);
			}
		}

		if (mPourcentage > 0) {
			mPaint.setAlpha(255);
			mPaint.setShader(new RadialGradient(demiWidth, getHeight(), getHeight() * mPourcentage, colorDebut2, colorFin2, Shader.TileMode.CLAMP));
			// The gradient radius is height times mPourcentage, while the circle drawn always has
			// the full height as radius; only its upper half lies inside the view.
			canvas.drawCircle(demiWidth, getHeight(), getHeight(), mPaint);
		}
	}

	private int yFunction(int x) {
		return (int) Math.pow(((x - demiWidth) * scaleFactorX), 2);
	}

	private int alphaFunction(double x) {
		return (int) (255D - (scaleFactorAlpha * Math.abs(x)));
	}


	/**
	 * Per column cache: the column's x, the y its line reaches up to, and the paint alpha.
	 */
	private class InfoLine {
		public final int x;
		public final int y;
		public final int alpha;

		public InfoLine(int x, int y, int alpha) {
			this.x = x;
			this.y = y;
			this.alpha = alpha;
		}
	}


}

/*
 * Flat bar that fills a fraction of its width with the theme color. It fills from the left or from
 * the right, following the layout direction read at construction. setProgress stores the fraction
 * and schedules a redraw, and onDraw turns the fraction into a rectangle.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

public class DProgress extends View {
	protected boolean leftToRight = true;
	private Paint paint;
	private float progress = 0.f;

	public DProgress(Context context) {
		this(context, null);
	}

	public DProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint = new Paint();
		paint.setColor(ThemeColors.themeColor);
		leftToRight = KeyboardUtils.isLtr(context);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			postInvalidateOnAnimation();
		else
			postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		// Progress is not clamped: 0.25 on a 400 px view gives 100, drawn from 0 to 100
		// left-to-right or from 300 to 400 otherwise.
		float width = progress * w;
		if (leftToRight)
			canvas.drawRect(0.f, 0.f, width, getHeight(), paint);
		else
			canvas.drawRect(w - width, 0.f, w, getHeight(), paint);
	}
}

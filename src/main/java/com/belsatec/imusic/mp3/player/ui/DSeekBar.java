/*
 * Seek bar that paints its own thin track and a rounded progress fill, then lets AnimatedSeekBar
 * draw on top through super.onDraw. The colors, thickness and animation flag are inherited fields.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

public class DSeekBar extends AnimatedSeekBar {
	private RectF progressRect = new RectF();

	public DSeekBar(Context context) {
		super(context);
	}

	public DSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight() / 2f;
		int max = getMax();
		float thumbWidth = getThumb().getIntrinsicWidth();
		float thumbOffset = getThumbOffset();
		// The track spans the width less the padding and the thumb's overhang. Width 500, padding
		// 20 on each side, thumb 30 and thumbOffset 15 give a 460 px track starting at x 20.
		float extraPadding = getPaddingLeft() + getPaddingRight() + thumbWidth - 2 * thumbOffset;
		width -= extraPadding;
		float barWidth = width / max;
		float xOffset = thumbWidth / 2 + (getPaddingLeft() - thumbOffset);

		if (isEnabled()) {
			paint.setColor(trackColor);
			canvas.drawRect(xOffset, height - thickness / 4f, xOffset + width, height + thickness / 4f, paint);
		}

		int value = getProgress();
		if (value > 0) {
			float top = height - halfThickness;
			float filledWidth = value * barWidth;

			paint.setColor(tintColor);
			// A disabled bar skips the track above and draws the fill at alpha 33.
			paint.setAlpha(isEnabled() ? 255 : 33);

			if (animationEnabled)
				progressRect.set(xOffset, top, filledWidth + xOffset, top + thickness);
			else {
				// With animation off, the fill is anchored at the right end and grows leftward.
				float maxX = getWidth() - xOffset;
				progressRect.set(maxX - filledWidth, top, maxX, top + thickness);
			}
			canvas.drawRoundRect(progressRect, halfThickness, halfThickness, paint);
		}

		super.onDraw(canvas);
	}
}

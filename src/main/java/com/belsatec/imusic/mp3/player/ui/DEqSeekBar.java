/*
 * Draws a seek bar centred on the middle of its range. A thin track spans the thumb's travel, and
 * a thicker rounded bar runs out from the view's horizontal center by how far progress lies from
 * max / 2. The inherited onDraw is called last, so its output is painted over both.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

public class DEqSeekBar extends AnimatedSeekBar {

    public DEqSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DEqSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEqSeekBar(Context context) {
        super(context);
    }

    private RectF progressRect = new RectF();

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int width = getWidth();
        float cx = width / 2f;
        float cy = getHeight() / 2f;

        int max = getMax();
        int thumbSize = getThumb().getIntrinsicWidth();
        int thumbOffset = getThumbOffset();
        // Track width is the view width less both paddings and the thumb size, plus twice the
        // thumb offset; pixel is that width per unit of progress.
        float trackWidth = width - (getPaddingLeft() + getPaddingRight() + thumbSize - thumbOffset * 2f);
        float pixel = trackWidth / max;
        float left = (thumbSize / 2f + (getPaddingLeft() - thumbOffset));

        if (isEnabled()) {
            paint.setColor(trackColor);
            canvas.drawRect(left, cy - thickness / 4f, left + trackWidth, cy + thickness / 4f, paint);
        }

        // Halving uses integer division: max 20 and progress 15 give delta 5, and with pixel 10
        // the bar is 50 px long.
        int delta = getProgress() - (max / 2);

        if (delta != 0) {

            float end;
            float start;
            // With animationEnabled the bar extends toward the side matching delta's sign; without
            // it, the same length is drawn on the opposite side.
            if (animationEnabled) {
                if (delta < 0) {
                    start = delta * pixel;
                    end = 0;
                } else {
                    start = 0;
                    end = delta * pixel;
                }
            } else {
                if (delta < 0) {
                    start = 0;
                    end = -delta * pixel;
                } else {
                    start = -delta * pixel;
                    end = 0;
                }
            }

            cy = getHeight() / 2f - halfThickness;
            paint.setColor(tintColor); paint.setAlpha(isEnabled() ? 0xff : 0x21);
            progressRect.set(cx + start, cy, cx + end, cy + thickness);
            canvas.drawRoundRect(progressRect, halfThickness, halfThickness, paint);
        }
        super.onDraw(canvas);
    }
}

/*
 * A FrameLayout that can fill its area with a solid color beneath its children. setBackColor acts
 * only when the color changes. A value above zero makes or reuses the Paint and clears the
 * will-not-draw flag that otherwise keeps a ViewGroup's onDraw from running. Zero or below is only
 * stored, so onDraw skips the fill.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DBFrameLayout extends FrameLayout {

    private int backColor = 0;
    private Paint backPaint = null;

    public DBFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public DBFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBFrameLayout(Context context) {
        super(context);
    }

    public void setBackColor(int color) {
        if (color != backColor) {
            if ((backColor = color) > 0) {
                if (backPaint == null) backPaint = new Paint();
                setWillNotDraw(false);
                backPaint.setColor(color);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                postInvalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn first so the children paint over it.
        if (backColor > 0) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), backPaint);
        }
        super.onDraw(canvas);
    }
}

/*
 * A ConstraintLayout that can paint one flat color behind its children. setBackColor stores the
 * color and redraws only when it differs from the current one. A value above zero creates the
 * Paint on first use and clears the will-not-draw flag, since a ViewGroup otherwise skips onDraw.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

public class DBConstraintLayout extends ConstraintLayout {

    private int backColor = 0;
    private Paint backPaint = null;

    public DBConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DBConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBConstraintLayout(Context context) {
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
        if (backColor > 0) {
            // Painted before super.onDraw, so the layout's own drawing and its children land on
            // top of the fill.
            canvas.drawRect(0, 0, getWidth(), getHeight(), backPaint);
        }
        super.onDraw(canvas);
    }
}

/*
 * A LinearLayout with an optional flat fill color behind its children. setBackColor does nothing
 * for an unchanged color. For a value above zero it creates the Paint once, sets its color and
 * turns off will-not-draw so this ViewGroup's onDraw is called; in every changed case it schedules
 * a redraw. Zero or below only updates backColor, which disables the fill.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DBLinearLayout extends LinearLayout {

    private int backColor = 0;
    private Paint backPaint = null;

    public DBLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DBLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBLinearLayout(Context context) {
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
            canvas.drawRect(0, 0, getWidth(), getHeight(), backPaint);
        }
        super.onDraw(canvas);
    }
}

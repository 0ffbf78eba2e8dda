/*
 * A text view that can paint a flat color under its text. setBackColor redraws only when the color
 * changes, and it creates or updates the Paint only for a value above zero; zero or below just
 * switches the fill off in onDraw.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class DBTextView extends AppCompatTextView {

    private int backColor = 0;
    private Paint backPaint = null;

    public DBTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBTextView(Context context) {
        super(context);
    }

    public void setBackColor(int color) {
        if (color != backColor) {
            if ((backColor = color) > 0) {
                if (backPaint == null) backPaint = new Paint();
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
            // Filled before super.onDraw so the text is drawn over the color.
            canvas.drawRect(0, 0, getWidth(), getHeight(), backPaint);
        }
        super.onDraw(canvas);
    }
}

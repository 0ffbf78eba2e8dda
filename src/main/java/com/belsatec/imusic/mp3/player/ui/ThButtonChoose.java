/*
 * Draws a filled oval across the view's full bounds in the chosen color. When highlight is on, it
 * draws a smaller semi-transparent black oval inset by a quarter of the width and height. Nothing
 * beyond the normal view drawing appears until setColor has created the paint and the rectangle.
 * Both setters invalidate the view and return it for chaining.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Светящийся овал для выбора цвета
 * Рисуется двумя цветами
 */
public class ThButtonChoose extends View {

    private int color; // цвет просвечивающегося овала
    private Paint paint;
    private RectF rect;
    private boolean highlight; // внутри рисуется тёмный полупрозрачный овал
    
    public ThButtonChoose(Context context) {
        super(context);
        color = 0;
        highlight = false;
    }
    
    public ThButtonChoose(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = 0;
        highlight = false;
    }
    
    public ThButtonChoose(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        color = 0;
        highlight = false;
    }

    public int getColor() {
    	return color;
    }
    
    public ThButtonChoose setColor (int color) {
    	this.color = color;
        // The paint and rectangle are only created here, so draw skips the ovals until the first
        // call.
        paint = new Paint();
        paint.setAntiAlias(true);
        rect = new RectF();
        invalidate();
        return this;
    }

    public ThButtonChoose setHighlight (boolean highlight) {
    	this.highlight = highlight;
    	invalidate();
    	return this;
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (paint!=null) {
        	int w = getWidth();
        	int h = getHeight();
        	rect.set(0, 0, w, h);
        	paint.setColor(color);
            canvas.drawOval(rect, paint);
            if (highlight) {
            	// The inset is a quarter of each side; for example, 100 by 60 gives an inner oval
            	// at (25, 15, 75, 45), half the size and centred.
            	w /= 4;
            	h /= 4;
            	rect.set(w, h, getWidth()-w, getHeight()-h);
                paint.setColor(0xAA000000);
                canvas.drawOval(rect, paint);
            }
        }
    }
    
}

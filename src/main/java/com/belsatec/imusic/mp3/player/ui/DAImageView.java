/*
 * Draws a drawable that fades in over 333 ms and can be panned, then covers the whole view with a
 * semi-transparent black layer. setDrawable restarts the fade and sizes the drawable as a square
 * matching the view's longer side. onDraw shifts that square along the shorter side by progress
 * and keeps requesting frames until alpha reaches 255.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class DAImageView extends View {

    private float progress = 0.0f;
    private Drawable drawable;
    int alpha=0;//当前透明度
    long startTime=0;//淡入动画开始时间，333ms内透明度从0变为255

    public DAImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public DAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public DAImageView(Context context) {
        super(context);
        initPaint();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    Paint paint;
    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0x77000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (drawable != null) {
            float x=0,y=0;
            // Only the shorter axis has overflow to pan across; progress 0 aligns the square's
            // start edge and 1 aligns its far edge. For example, width 400, height 600 and
            // progress 0.5 give x = (400 - 600) * 0.5 = -100, which centres the square.
            if (height > width) {
                y = 0;
                x = (width - height) * progress;
            } else {
                x = 0;
                y = (height - width) * progress;
            }

            if(alpha!=255){
                long runTime = System.currentTimeMillis()-startTime;
                // Elapsed time scales linearly: 111 ms gives 111 * 255 / 333 = 85. Once alpha is
                // clamped to 255 this branch no longer runs, so frame requests for the fade stop.
                alpha = (int)(runTime*0xff/333);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if(alpha>0xff)alpha = 0xff;
                        drawable.setAlpha(alpha);
                        postInvalidateOnAnimation();
                    }else{
                        if(alpha>0xff)alpha = 0xff;
                        drawable.setAlpha(alpha);
                        postInvalidate();
                    }
            }

            canvas.translate(x, y);
            drawable.draw(canvas);
            canvas.translate(-x, -y);
        }

        canvas.drawRect(0,0,width,height,paint);
    }

    public void setProgress(float progress) {
        this.progress = (progress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            postInvalidate();
        }
    }

    public void setDrawable(final Drawable drawable) {
        this.drawable = drawable;
        startTime = System.currentTimeMillis();
        if(this.drawable!=null){
            this.drawable.setAlpha(alpha = 0);//初始化透明度
            updateBounds(getWidth(), getHeight());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (drawable != null) {
            updateBounds(w, h);
        }
    }

    /**
     * Stretches the square on the drawable's longer intrinsic side, half at each end, to keep its
     * aspect ratio. For example, intrinsic 200x300 and size 600 give by = 100 * 600 / 200 / 2 =
     * 150, so the vertical bounds run from -150 to 750, a 600x900 area.
     */
    private void updateBounds(int width, int height) {
        int size = Math.max(width, height);
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        int bx = 0;
        int by = 0;
        if (dw != dh) {
            if (dh > dw) {
                by = (dh - dw) * size / dw / 2;
            } else {
                bx = (dw - dh) * size / dh / 2;
            }
        }
        drawable.setBounds(-bx, -by, size + bx, size + by);
    }
}

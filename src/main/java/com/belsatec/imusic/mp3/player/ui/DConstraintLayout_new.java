/*
 * A FrameLayout that paints a CrossfadeBitmapHelper's output beneath its children. Each
 * constructor creates the helper with this view and 2222L; setBitmap and getRenderer reach it, and
 * onSizeChanged passes it both the new and old sizes.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DConstraintLayout_new extends FrameLayout {

    public DConstraintLayout_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRenderer();

    }

    public DConstraintLayout_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();

    }

    public DConstraintLayout_new(Context context) {
        super(context);
        initRenderer();

    }

    private CrossfadeBitmapHelper renderer;

    public CrossfadeBitmapHelper getRenderer() {
        return renderer;
    }

    private void initRenderer() {
        // A FrameLayout skips onDraw unless this flag is cleared, and without that the helper
        // would never paint.
        setWillNotDraw(false);
        renderer = new CrossfadeBitmapHelper(this, 2222L);
    }

    public void setBitmap(Bitmap bitmap) {
        renderer.setBitmap(bitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.setBounds(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderer.draw(canvas);
    }
}

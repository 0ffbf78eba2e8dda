/*
 * A plain View that hands its bitmap, size changes, drawing and alpha cap to a
 * CrossfadeBitmapHelper. Every constructor creates the helper with this view and 2222L, so it
 * exists before any size or draw callback. setBitmap, setCoverAlpha and getRenderer all reach that
 * same helper, and onSizeChanged passes both the new and old sizes on.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class DCImageView extends View {
    public DCImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRenderer();
    }

    public DCImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();
    }

    public DCImageView(Context context) {
        super(context);
        initRenderer();
    }

    private CrossfadeBitmapHelper renderer;

    public CrossfadeBitmapHelper getRenderer() {
        return renderer;
    }

    private void initRenderer() {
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
        // super.onDraw is not called; the helper does all the painting.
        renderer.draw(canvas);
    }

    public void setCoverAlpha(int maxAlpha) {
        renderer.setMaxAlpha(maxAlpha);
    }
}

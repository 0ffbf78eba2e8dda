/*
 * Seek bar that keeps its own reference to the thumb drawable, because the platform getThumb
 * exists only from Jelly Bean on. setFilterColor tints both the progress track and the thumb.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * Ползунок
 */
public class WSeekBar extends AppCompatSeekBar {

    protected Drawable thumb;

    public WSeekBar(Context context) {
        super(context);
    }

    public WSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setThumb(Drawable drawable) {
        super.setThumb(drawable);
        // Stored after super, so getThumb on versions before Jelly Bean returns the last thumb
        // set.
        thumb = drawable;
    }

    @Override
    public Drawable getThumb() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            return super.getThumb();
        } else {
            return thumb;
        }
    }

    public void setFilterColor(int color) {
        // The same color goes onto both drawables; SRC_IN keeps each one's shape and replaces its
        // colors.
        getProgressDrawable().setColorFilter( color, PorterDuff.Mode.SRC_IN);
        getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}

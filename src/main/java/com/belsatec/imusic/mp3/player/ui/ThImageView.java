/*
 * Image view that, while ThemeColors.isLightForeground is false, fills each newly set drawable
 * with semi-transparent black through SRC_IN, keeping only its shape. Otherwise it behaves as
 * AppCompatImageView.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belsatec.imusic.mp3.player.storage.ThemeColors;

/**
 * Изображение с темной темой
 */
public class ThImageView extends AppCompatImageView {
    
    public ThImageView(Context context) {
        super(context);
    }
    
    public ThImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ThImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!ThemeColors.isLightForeground && drawable!=null && drawable!=getDrawable()) {
            // mutate() keeps the filter on this drawable's own state rather than on other
            // drawables from the same resource. Setting the current drawable again skips the
            // filter.
            drawable.mutate().setColorFilter(0xAA000000, PorterDuff.Mode.SRC_IN);        	
        }
        super.setImageDrawable(drawable);
    }
}

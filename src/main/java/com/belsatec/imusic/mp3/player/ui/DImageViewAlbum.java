/*
 * Image view that paints one shared placeholder drawable as a square pinned to its right edge,
 * with sides equal to the view height. The first instance built loads the drawable into a static
 * field. Each size change resets its bounds, and onDraw paints only that drawable, not the view's
 * own image.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.belsatec.imusic.mp3.player.R;

public class DImageViewAlbum extends AppCompatImageView {

	/**
	 * Every instance shares this drawable, so the bounds from the most recent resize apply to all
	 * of them.
	 */
	private static Drawable placeholder = null;

	public DImageViewAlbum(Context context) {
		super(context);
		ensureDrawable();
	}

	public DImageViewAlbum(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ensureDrawable();
	}

	public DImageViewAlbum(Context context, AttributeSet attrs) {
		super(context, attrs);
		ensureDrawable();
	}

	private void ensureDrawable() {
		if (placeholder == null) {
			placeholder = ContextCompat.getDrawable(getContext(), R.drawable.c_no);
			setDrawableBounds(getWidth(), getHeight());
		}
	}

	private void setDrawableBounds(int width, int height) {
		if (placeholder != null) {
			// Makes a square as tall as the view at the right edge: width 300 and height 100 give
			// bounds 200,0 to 300,100.
			placeholder.setBounds(width - height, 0, width, height);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setDrawableBounds(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (placeholder != null) {
			placeholder.draw(canvas);
		}
	}
}

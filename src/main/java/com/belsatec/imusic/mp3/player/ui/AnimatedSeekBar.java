/*
 * Seek bar that hides the platform progress drawable, keeps a theme tint for its thumb and can
 * move its progress smoothly to a new value. All three constructors run the same setup, which
 * reads the theme colors and screen density. An animated move cancels any move still running, so
 * only the latest target is followed.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

public class AnimatedSeekBar extends AppCompatSeekBar {

	protected boolean animationEnabled = true;

	protected int tintColor;
	/**
	 * Translucent track color; init replaces it with a dark translucent value when the theme
	 * foreground is not light.
	 */
	protected int trackColor = 0x11FFFFFF;
	protected Paint paint;
	protected float thickness;
	protected float halfThickness;

	protected Drawable thumbDrawable;
	private ValueAnimator progressAnimator;

	public AnimatedSeekBar( Context context ) {
		super( context );
		init( context );
	}

	public AnimatedSeekBar( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init( context );
	}

	public AnimatedSeekBar( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		init( context );
	}

	@SuppressWarnings( "deprecation" )
	@SuppressLint( "NewApi" )
	private void init( Context context ) {
		// A transparent progress drawable leaves nothing of the platform track to draw.
		setProgressDrawable( new ColorDrawable( Color.TRANSPARENT ) );

		float dp = getResources().getDisplayMetrics().density;

		paint = new Paint();
		paint.setAntiAlias( true );

		// 3 dp converted to pixels, e.g. 9 px at density 3.0, with half of it kept as well.
		thickness = 3 * dp;
		halfThickness = thickness / 2;

		tintColor = ThemeColors.themeColor;

		// Passing null makes tintThumb fetch the installed thumb through getThumb.
		tintThumb( null );

		animationEnabled = KeyboardUtils.isLtr( context );

		if ( !ThemeColors.isLightForeground )
			trackColor = 0x11000000;
	}

	/**
	 * Tints only below Lollipop, applying the tint color with SRC_IN so the thumb keeps its shape
	 * but takes the color; on newer versions the drawable is left unchanged.
	 */
	protected void tintThumb( Drawable thumb ) {
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
			if ( thumb == null ) {
				thumb = getThumb();
			}

			thumb.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	@Override
	public void setThumb( Drawable thumb ) {
		tintThumb( thumb );

		super.setThumb( thumb );

		// Kept because getThumb returns this field below Jelly Bean.
		thumbDrawable = thumb;
	}

	@Override
	public Drawable getThumb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? super.getThumb() : thumbDrawable;
	}

	public synchronized void setProgressAnimated( int progress ) {
		animateProgress( progress, 333, false );
	}

	/**
	 * Clamps the target to 0..max, e.g. 150 with max 100 becomes 100, then animates from the
	 * current progress and calls setProgress on each frame.
	 */
	private synchronized void animateProgress( int progressTo, long duration, boolean changeMax ) {
		progressTo = Math.max( 0, Math.min( progressTo, getMax() ) );

		if ( progressAnimator != null ) progressAnimator.cancel();
		ValueAnimator propertyAnimator = progressAnimator = new ValueAnimator();
		propertyAnimator.setIntValues( getProgress(), progressTo );
		propertyAnimator.setDuration( duration );
		propertyAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate( ValueAnimator animation ) {
				setProgress( (int) animation.getAnimatedValue() );
			}
		} );
		propertyAnimator.start();
	}

}

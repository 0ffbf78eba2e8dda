/*
 * Crossfades a view's picture from one bitmap to the next. setBitmap starts an animation from 0 to
 * maxAlpha, each frame stores the alpha and asks the view to redraw, and the owning view calls
 * draw while drawing and setBounds when its size changes. A null bitmap becomes a 1x1 placeholder
 * that is drawn as a color overlay or foreground drawable instead of an image. A request that
 * arrives during a fade only updates the target, and when the fade ends another one starts toward
 * that target, so fades do not overlap. Locking on this instance guards the bitmap fields shared
 * by the animation callbacks and drawing.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class CrossfadeBitmapHelper implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

	/**
	 * Shared marker for no bitmap, compared by identity and never drawn as pixels.
	 */
	private static final Bitmap placeholder = Bitmap.createBitmap( 1, 1, Bitmap.Config.RGB_565 );

	private boolean centerCrop = false;
	private int color = Color.TRANSPARENT;
	/**
	 * Alpha byte of the overlay color, 0..255, which scales the color fill in drawFrame.
	 */
	private int overlayAlpha = 0;
	/**
	 * When true and the incoming image is a real bitmap, the outgoing one stays fully opaque
	 * beneath it instead of fading out.
	 */
	private boolean keepNewOpaque = true;
	private Drawable foreground;

	private Rect destRect = new Rect();
	private Bitmap oldBitmap, newBitmap, targetBitmap;
	private Rect oldSrcRect = new Rect(), newSrcRect = new Rect();

	/**
	 * False while a fade runs; requests made then only set targetBitmap.
	 */
	private boolean ready = true;

	private View view;
	private long duration;
	private Paint colorPaint, bitmapPaint;
	private int currentAlpha = 0;
	private int maxAlpha = 255;

	public CrossfadeBitmapHelper( View view, long duration ) {
		this.view = view;
		this.duration = duration;
		this.colorPaint = new Paint();
		this.colorPaint.setColor( color );
		this.bitmapPaint = new Paint();
		this.bitmapPaint.setFilterBitmap( true );
	}

	public CrossfadeBitmapHelper setDuration( long duration ) {
		this.duration = duration;
		return this;
	}

	public CrossfadeBitmapHelper setCenterCrop( boolean centerCrop ) {
		this.centerCrop = centerCrop;
		return this;
	}

	/**
	 * A positive resource id loads a foreground drawable sized to the view's current size; 0 keeps
	 * any earlier foreground. E.g. color 0x80000000 gives overlayAlpha 128.
	 */
	public CrossfadeBitmapHelper setOverlay( @ColorInt int color, int resId ) {
		colorPaint.setColor( this.color = color );
		overlayAlpha = ( 0xFF000000 & this.color ) >>> 24;

		if ( resId > 0 ) {
			foreground = ContextCompat.getDrawable( view.getContext(), resId );
		}

		if ( foreground != null ) {
			foreground.setBounds( 0, 0, view.getWidth(), view.getHeight() );
		}

		return this;
	}

	public CrossfadeBitmapHelper setKeepNewOpaque( boolean keepNewOpaque ) {
		this.keepNewOpaque = keepNewOpaque;
		return this;
	}

	public void setBitmap( Bitmap newBitmap ) {
		transitionTo( newBitmap, false );
	}

	private void transitionTo( Bitmap newBitmap, boolean force ) {
		synchronized ( this ) {
			// The newest request is recorded even while a fade is running.
			targetBitmap = newBitmap != null ? newBitmap : placeholder;

			// force comes from onAnimationEnd so the next fade can start right away.
			if ( force || ready ) {
				ready = false;
				// The current image becomes the one that fades out.
				oldBitmap = this.newBitmap;
				this.newBitmap = targetBitmap;

				computeCropRect( oldBitmap, oldSrcRect );
				computeCropRect( this.newBitmap, newSrcRect );

				ValueAnimator valueAnimator = ValueAnimator.ofInt( 0, maxAlpha );
				valueAnimator.setDuration( duration );
				valueAnimator.addUpdateListener( this );
				valueAnimator.addListener( this );
				valueAnimator.start();
			}
		}
	}

	/**
	 * With center crop the longer side is trimmed to a centered square, e.g. 300x200 gives offsetX
	 * 50 and the rect (50,0,250,200). Null or the placeholder leave out unchanged.
	 */
	private void computeCropRect( Bitmap bitmap, Rect out ) {
		if ( bitmap != null && bitmap != placeholder ) {
			int offsetY, offsetX, bitmapWidth, bitmapHeight;

			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();

			offsetX = offsetY = 0;

			if ( centerCrop && bitmapWidth != bitmapHeight ) {
				int min = Math.min( bitmapWidth, bitmapHeight );
				offsetY = (int) ( ( bitmapHeight - min ) * 0.5f );
				bitmapHeight = offsetY + min;
				offsetX = (int) ( ( bitmapWidth - min ) * 0.5f );
				bitmapWidth = offsetX + min;
			}

			out.set( offsetX, offsetY, bitmapWidth, bitmapHeight );
		}
	}

	@Override
	public void onAnimationUpdate( ValueAnimator valueAnimator ) {
		currentAlpha = (int) valueAnimator.getAnimatedValue();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}

	@Override
	public void onAnimationStart( Animator animator ) {

	}

	@Override
	public void onAnimationEnd( Animator animator ) {
		synchronized ( this ) {
			// A newer bitmap was requested during the fade, so another fade starts toward it;
			// otherwise the old image is dropped and requests are accepted again.
			if ( targetBitmap != newBitmap ) {
				transitionTo( targetBitmap, true );
			} else {
				oldBitmap = null;
				ready = true;
			}
		}
	}

	@Override
	public void onAnimationCancel( Animator animator ) {

	}

	@Override
	public void onAnimationRepeat( Animator animator ) {

	}

	/**
	 * destRect starts empty, so this must be called with the view's size before anything shows.
	 */
	public void setBounds( int width, int height, int oldWidth, int oldHeight ) {
		destRect.set( 0, 0, width, height );

		if ( foreground != null ) {
			foreground.setBounds( 0, 0, width, height );
		}
	}

	/**
	 * Draws the outgoing image at maxAlpha minus the current alpha and the incoming one over it at
	 * the current alpha, e.g. at 100 of 255 the old image is at 155. Recycled bitmaps are skipped.
	 */
	public void draw( Canvas canvas ) {
		synchronized ( this ) {
			int alpha;

			if ( oldBitmap != null && !oldBitmap.isRecycled() ) {
				alpha = maxAlpha - currentAlpha;

				if ( keepNewOpaque && newBitmap != null && !newBitmap.isRecycled() && newBitmap != placeholder ) {
					alpha = this.maxAlpha;
				}

				if ( oldBitmap == placeholder ) {
					drawFrame( canvas, alpha );
				} else {
					bitmapPaint.setAlpha( alpha );
					canvas.drawBitmap( oldBitmap, oldSrcRect, destRect, bitmapPaint );
				}
			}

			if ( newBitmap != null && !newBitmap.isRecycled() ) {
				if ( newBitmap == placeholder ) {
					drawFrame( canvas, this.currentAlpha );
				} else {
					bitmapPaint.setAlpha( currentAlpha );
					canvas.drawBitmap( newBitmap, newSrcRect, destRect, bitmapPaint );
				}
			}
		}
	}

	/**
	 * Placeholder rendering: the foreground at the given alpha, or the overlay color with its own
	 * alpha scaled, e.g. alpha 128 of 255 with overlayAlpha 200 gives 100.
	 */
	private void drawFrame( Canvas canvas, int alpha ) {
		if ( foreground != null ) {
			foreground.setAlpha( alpha );
			foreground.draw( canvas );
		} else {
			colorPaint.setAlpha( (int) ( (float) alpha / this.maxAlpha * overlayAlpha ) );
			canvas.drawRect( destRect, colorPaint );
		}
	}

	/**
	 * Moving the current alpha to the new ceiling shows the incoming image at full strength right
	 * away.
	 */
	public void setMaxAlpha( int maxAlpha ) {
		this.maxAlpha = maxAlpha;
		currentAlpha = this.maxAlpha;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}

}

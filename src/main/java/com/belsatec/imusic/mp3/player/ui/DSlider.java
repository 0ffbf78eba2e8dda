/*
 * Waveform seek bar: bars built from a song's samples scroll past a fixed center line that marks
 * the playback position. Playback calls updatePosition to move the bars, while a touch drag moves
 * them directly and reports the position fraction to the DraggingListener. Samples come through
 * setSamplesFor or restoreState into computeBars. computeBars fits them to the bar count set by
 * onSizeChanged and to the measured height, then startGrowAnimation animates the bars up from near
 * zero. A song id must be set before touches or samples for that song are accepted.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

import java.util.Arrays;

public class DSlider extends View {
	public interface DraggingListener {
		public void onDragStart(DSlider v);
		public void onDragging(DSlider v, float position);
		public void onDragEnd(DSlider v, float position);
	}

	private DraggingListener draggingListener = null;
	public void setOnDraggingListener(DraggingListener listener) {
		this.draggingListener = listener;
	}

	private Paint wavePaint, remainPaint, clearPaint;
	/**
	 * Each sample is multiplied by the measured height, so the values are fractions of it.
	 */
	private float[] samples = null;

	private float density = 1f;
	private int minBarHeight = 1;
	private int lastDelta = 0;
	private float touchSlop = 0;
	private boolean progressFollows = true;
	private int[] barHeights = null;
	private float downX;
	private float startOffset;
	private float lastX;
	private boolean dragStarted;
	private long songId = -1L;
	private boolean animating = false;
	private int[] targetBars = null;
	private boolean useTargetBars = false;
	private int viewWidth = 0, viewHeight = 0;
	/**
	 * maxOffset stays 0. Offset runs from 0, with the waveform's start on the center line, down to
	 * -contentWidth, with its end on the center line.
	 */
	private int maxOffset, minOffset = 0;
	private float offset = 0f;
	float halfWidth = 0f, totalWidth = 0f;
	private int centerX = 0;
	private int contentWidth = 0;
	private int barWidth = 5;
	private int barCount = 0;
	private View attachedView;

	int layoutLeft = -1, layoutTop = -1;

	private boolean outerDrawing = false;

	public DSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	public DSlider(Context context) {
		this(context, null);
	}

	public DSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setAttachedView(View v) {
		this.attachedView = v;
	}

	public Bundle saveState() {
		Bundle state = new Bundle();
		// Keys ww, wi and ws hold the samples, the song id and whether the attached view was
		// visible.
		state.putFloatArray("ww", samples);
		state.putLong("wi", songId);
		state.putBoolean("ws", (attachedView != null && attachedView.getVisibility() == VISIBLE));
		return state;
	}

	public void restoreState(Bundle state) {
		this.songId = state.getLong("wi");
		// Needs an attached view when the saved state marked it visible. Non-null samples then
		// rebuild the bars and replay the grow animation.
		if (state.getBoolean("ws"))
			attachedView.setVisibility(VISIBLE);
		applySamples(state.getFloatArray("ww"));
	}

	private void initPaints(Context context) {
		density = this.getResources().getDisplayMetrics().density;
		// At density 2 the bars are 4 px wide, with a 4 px minimum height and a 10 px touch slop.
		barWidth = (int) Math.floor(2 * density + 0.5f);
		minBarHeight = Math.round(2 * density);
		touchSlop = 5 * density;

		wavePaint = new Paint();
		wavePaint.setAntiAlias(false);
		wavePaint.setColor(ThemeColors.themeColor);

		remainPaint = new Paint();
		remainPaint.setAntiAlias(false);
		remainPaint.setColor(this.getResources().getColor(R.color.wave_remain));

		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setAntiAlias(false);
		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setStrokeWidth(25f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (songId < 0)
				return false;
			// Presses outside the waveform's current extent return false, so this view gets no
			// more events from that gesture.
			int left = centerX + (int) offset;
			if (x < left || x > left + contentWidth)
				return false;

			// Stops updatePosition from moving the bars while the finger holds them.
			progressFollows = false;
			if (draggingListener != null)
				draggingListener.onDragStart(this);
			downX = x;
			startOffset = offset;
			lastX = x;
			dragStarted = false;
			break;

		case MotionEvent.ACTION_MOVE:
			int delta = (int) (x - downX);
			if (!dragStarted && Math.abs(delta) < touchSlop)
				break;
			if (!dragStarted) {
				dragStarted = true;
				// Rebasing downX when the drag starts keeps the waveform from jumping by the slop
				// distance.
				downX = x;
				break;
			}

			if (delta != lastDelta) {
				lastDelta = delta;

				offset = delta + startOffset;
				// At a limit the start point is rebased, so reversing direction moves the bars at
				// once instead of first undoing the overshoot.
				if (offset > maxOffset) {
					offset = maxOffset;
					startOffset = offset;
					downX = x;
				} else if (offset < minOffset) {
					offset = minOffset;
					startOffset = offset;
					downX = x;
				}

				// -offset / contentWidth turns the offset into a position from 0 to 1: offset -300
				// with contentWidth 599 gives about 0.5.
				if (draggingListener != null)
					draggingListener.onDragging(this, -offset / contentWidth);
				invalidate();
			}

			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (draggingListener != null)
				draggingListener.onDragEnd(this, -offset / contentWidth);
			progressFollows = true;
			break;
		}

		return true;
	}

	public void updatePosition(long elapsedTime, long totalDuration) {
		if (progressFollows) {
			// Scales by totalWidth: with a total of 600, half the duration gives offset -300. With
			// outer drawing on, no redraw is scheduled here.
			offset = -(totalWidth * ((float) elapsedTime / totalDuration));
			if (!outerDrawing) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					postInvalidateOnAnimation();
				else
					postInvalidate();
			}
		}
	}

	public void setSongId(long songId) {
		this.songId = songId;
		if (songId > -1L && attachedView != null)
			attachedView.setVisibility(VISIBLE);
	}

	public long getSongId() {
		return songId;
	}

	public void hideAttachedView() {
		if (attachedView != null)
			attachedView.setVisibility(GONE);
	}

	public void clearSamples() {
		this.animating = false;
		this.samples = null;
	}

	public void setSamplesFor(float samples[], long songId) {
		// Samples for any other song id are dropped, so a late result for an earlier song is
		// ignored.
		if (songId == this.songId) {
			applySamples(samples);
		}
	}

	private void applySamples(float[] samples) {
		this.samples = samples;
		if (samples != null)
			updateBars();
	}

	private void computeBars() {
		if (this.samples == null)
			return;
		int measuredHeight = getMeasuredHeight();

		/*
		 * the view hasn't been measured yet; skip the update
		 */
		if (measuredHeight <= 0)
			return;

		int max = 0;
		int[] sampleBars = new int[samples.length];
		float scale = 0f;
		for (int i = 0; i < samples.length; i++) {
			sampleBars[i] = (int) (samples[i] * measuredHeight);
		}

		// Resamples to barCount. Equal counts are copied, more samples are averaged in groups, and
		// fewer samples are spread across the bars.
		if (sampleBars.length == barCount) {
			barHeights = Arrays.copyOf(sampleBars, barCount);
			for (int v : barHeights) {
				max = v > max ? v : max;
			}
		} else {
			barHeights = new int[barCount];
			max = 0;

			// sample amount > visible bars; merge bar samples (average)
			if (sampleBars.length > barCount) {
				// Group edges are rounded multiples of barMerge. 300 samples over 120 bars give
				// 2.5 and edges 0, 3, 5, 8, 10, so the groups alternate between 3 and 2 samples.
				float barMerge = (float) sampleBars.length / barCount;
				float fMax = 0f;
				int start = 0, end = 0, t;
				for (int i = 0; i < barCount; i++) {
					end = Math.round((i + 1f) * barMerge);

					t = 0;
					for (int j = start; j < end; j++) {
						t += sampleBars[j];
					}
					barHeights[i] = Math.round((float) t / (end - start));
					fMax = barHeights[i] > fMax ? barHeights[i] : fMax;
					start = end;
				}
				max = (int) fMax;
			}
			// sample amount < visible bars; space bars by adding samples
			// together
			else {
				float barSpacing = (sampleBars.length - 1f) / barCount;
				float heightSpacing = (float) barCount / sampleBars.length;
				for (int i = 0; i < barCount; i++) {
					if (i == 0)
						barHeights[0] = sampleBars[0];
					else {
						// Each bar adds the step between sample f and the next sample, divided by
						// heightSpacing, to the previous bar. Past the last sample the next value
						// counts as 0.
						int f = Math.round(i * barSpacing);
						int f1 = f + 1;
						int f2 = f1 < sampleBars.length ? sampleBars[f1] : 0;
						barHeights[i] = (int) (((f2 - sampleBars[f]) / heightSpacing) + barHeights[i - 1]);
					}
					max = barHeights[i] > max ? barHeights[i] : max;
				}
			}
		}
		// The tallest bar becomes the height less a tenth of the peak: height 100 and peak 50 give
		// scale 1.9 and a 95 px bar. A peak of 0 makes every bar minBarHeight.
		scale = (float) measuredHeight / max;
		float leavingPadding = 0.1f;
		scale -= leavingPadding;
		for (int i = 0; i < barHeights.length; i++) {
			barHeights[i] = Math.max((int) (barHeights[i] * scale), minBarHeight);
		}
		// Reached only with samples and a measured height; the early returns leave the attached
		// view as it is.
		hideAttachedView();
	}

	private void updateBars() {
		computeBars();
		startGrowAnimation();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Width changes rebuild the geometry. Width 400 with 4 px bars gives half 200, total 600,
		// 120 bars at a 5 px pitch, contentWidth 599 and minOffset -599.
		if (h != oldh || w != oldw) {
			viewWidth = w;
			viewHeight = h;
			if (w != oldw) {
				float prevWidth = totalWidth;
				halfWidth = w / 2.f;
				totalWidth = w + halfWidth;
				barCount = (int) (totalWidth / (barWidth + 1));
				centerX = w / 2;
				contentWidth = barCount * (barWidth + 1) - 1;
				minOffset = -contentWidth;
				rescaleOffset(totalWidth, prevWidth);
			}
			// Samples applied before measurement only set animating, so the first real size
			// recomputes the bars and restarts the grow.
			if (animating) {
				animating = false;
				updateBars();
			}
		}
	}

	/**
	 * when the total width changes, the offset needs to scale
	 * proportionally
	 */
	private void rescaleOffset(float newTotalWidth, float oldTotalWidth) {
		// Keeps the played fraction: offset -300 of a 600 total becomes -450 of a 900 total. At
		// the first sizing the old width is 0 and the offset is left unchanged.
		if (oldTotalWidth != 0f)
			offset = (offset / oldTotalWidth) * newTotalWidth;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			postInvalidateOnAnimation();
		else
			postInvalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			layoutLeft = left;
			layoutTop = top;
		}
	}

	public void setOuterDrawing(final boolean enabled) {
		this.outerDrawing = enabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!outerDrawing)
			drawBars(canvas, offset);
	}

	private void drawBars(Canvas canvas, float offset) {
		if (outerDrawing && layoutLeft > -1)
			canvas.translate(layoutLeft, layoutTop);

		int maxX = viewWidth;
		int maxY = viewHeight;
		float x, top, barH;

		if (maxY < 1)
			return;

		// Bar 0 sits on the center line when offset is 0; negative offsets move the bars left.
		float startX = halfWidth + offset;

		int left = centerX + (int) offset;
		int maxJ = barCount;
		int j = 0;
		int d = barWidth + 1;
		// Skips bars left of the view: left -120 with d 6 starts at bar 20.
		if (left < 0)
			j = -(left / d);
		// Stops drawing at the bar that crosses the right edge: maxX 400 and left 200 with pitch 5
		// give 41 bars.
		if (left + contentWidth > maxX)
			maxJ = (maxX - left) / d + 1;

		int[] barHeights = this.barHeights;
		float progress;

		// Bars left of a point just before the center use the theme color and the rest use the
		// remain color. The center line therefore splits the part before the position from the
		// part after it.
		float px = halfWidth - barWidth / 3f;
		// animating is false before samples are applied and after clearSamples; in that case a
		// flat row of minimum-height bars is drawn.
		if (animating) {
			if (this.barHeights != null) {
				boolean draw = false;
				if (useTargetBars) {
					barHeights = targetBars;
					if (morphing)
						draw = true;
				}
				if (growing)
					draw = true;
				if (draw) {
					cacheBitmap = null;
					if (useTargetBars) {
						for (int i = j; i < maxJ; i++) {
							x = startX + i * d;
							barH = Math.max(minBarHeight,
									(int) (barHeights[i] - ((barHeights[i] - this.barHeights[i]) * morphFactor)));
							top = (int) (maxY - barH) / 2;
							canvas.drawRect(x, top, x + barWidth, top + barH, x > px ? remainPaint : wavePaint);
						}
					} else {
						for (int i = j; i < maxJ; i++) {
							x = startX + i * d;
							// During the grow, each bar is scaled by growFactor and never drawn
							// below the minimum height.
							barH = Math.max(minBarHeight, (int) (barHeights[i] * growFactor));
							top = (int) (maxY - barH) / 2;
							canvas.drawRect(x, top, x + barWidth, top + barH, x > px ? remainPaint : wavePaint);
						}
					}
				} else {
					progress = -1f;
					for (int i = j; i < maxJ; i++) {
						x = startX + i * d;
						if (progress < 0f)
							progress = x;
						barH = barHeights[i];
						top = (maxY - barH) / 2;
						canvas.drawRect(x, top, x + barWidth, top + barH, x > px ? remainPaint : wavePaint);
					}
				}
			}
		} else {
			cacheBitmap = null;
			top = (maxY - minBarHeight) / 2;
			float bottom = top + minBarHeight;
			for (int i = j; i < maxJ; i++) {
				x = startX + i * d;
				canvas.drawRect(x, top, x + barWidth, bottom, x > px ? remainPaint : wavePaint);
			}
		}
	}

	/**
	 * Hit test in screen coordinates from the raw touch position. Y must fall strictly inside the
	 * view, and X must fall within the waveform's current extent.
	 */
	public boolean isTouchOnBar(MotionEvent event) {
		if (songId < 0)
			return false;
		float y = event.getRawY();
		int[] loc = new int[2];
		this.getLocationOnScreen(loc);
		if (y > loc[1] && y < loc[1] + getHeight()) { // the touch Y is over
														// view's Y
			float x = event.getRawX();
			int left = loc[0];
			int contentLeft = left + centerX + (int) offset;
			if (x >= contentLeft && x <= contentLeft + contentWidth) // touch X is over bar's X
				return true;
		}
		return false;
	}

	private Bitmap cacheBitmap = null;

	private ValueAnimator growAnimator = null;
	private float growFactor = 1;
	private boolean growing = false;

	private ValueAnimator idleAnimator = null;
	private float morphFactor = 1;
	private boolean morphing = false;

	private synchronized void startGrowAnimation() {
		if (growAnimator == null) {
			// Built once and reused: it eases from 0.01 to 1 over 1111 ms and schedules a redraw
			// on each frame.
			growAnimator = ValueAnimator.ofFloat(0.01f, 1f);
			growAnimator.setDuration(1111);
			growAnimator.setInterpolator(new DecelerateInterpolator(3f));
			growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					growFactor = (Float) animation.getAnimatedValue();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						postInvalidateOnAnimation();
					} else
						postInvalidate();
				}
			});
			growAnimator.addListener(new AnimatorListenerAdapter() {
				private boolean cancelled = false;

				@Override
				public void onAnimationCancel(final Animator animation) {
					cancelled = true;
				}

				@Override
				public void onAnimationEnd(final Animator animation) {
					growing = false;
					if (cancelled)
						cancelled = false;
				}
			});
		}
		// A cancel can run the end listener, which clears growing, so growing is set only
		// afterwards. growFactor is reset at once so that no frame shows full bars before the
		// restart.
		growAnimator.cancel();
		growFactor = 0.01f;
		animating = true;
		growing = true;
		growAnimator.start();
	}
}

/*
 * Touch strip that turns vertical drags into jumps in a RecyclerView. bind must supply the list
 * before any touch arrives, since ACTION_DOWN uses it directly. A press decides whether the list
 * is long enough to scroll. A move beyond the touch slop starts the drag, shows the optional
 * indicator and maps the finger position to an adapter position. Release fades the indicator out.
 * After each dragged move the ScrollListener gets the list offset and the scrollable range.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class DRVFSr extends View {

	private ScrollListener listener;
	private float downY;
	public void setScrollListener(final ScrollListener scrollListener) {
		listener = scrollListener;
	}

	private float touchSlop = 10;
	private boolean isDragging = false;
	private boolean indicatorPinned = false;
	private RecyclerView recyclerView;
	private DRecyclerView fastRecyclerView;
	private TextView indicator;
	private boolean scrolling = false;
	private int scrollOffsetAdjust = 0;
	private int viewHeight;
	private boolean reverseScroll = false;

	public DRVFSr(final Context context) {
		this(context, null, 0);
	}

	public DRVFSr(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DRVFSr(final Context context, final AttributeSet attrs, final int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public DRVFSr(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle);
		touchSlop = 10 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewHeight = h;
	}

	public void bind(final RecyclerView recyclerView, final TextView indicator) {
		this.recyclerView = recyclerView;
		if (this.recyclerView instanceof DRecyclerView)
			this.fastRecyclerView = (DRecyclerView) this.recyclerView;
		this.indicator = indicator;
	}

	private void notifyScroll(final float offsetY, final int totalHeight) {
		if (listener != null)
			listener.onScroll(offsetY, totalHeight);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		int action = event.getActionMasked();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			recyclerView.stopScroll();
			recyclerView.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
			int totalHeight = recyclerView.computeVerticalScrollRange();
			// Only lists taller than this strip can be dragged; returning true then keeps the rest
			// of the gesture coming to this view.
			scrolling = totalHeight > viewHeight;
			if (reverseScroll) {
				int offset = recyclerView.computeVerticalScrollOffset();
				int indH = (int) (viewHeight * ((float) viewHeight / totalHeight));
				scrollOffsetAdjust = (int) (((downY - indH / 2) / viewHeight - ((float) offset / totalHeight)) * totalHeight);
			}
			return scrolling || super.onTouchEvent(event);

		case MotionEvent.ACTION_MOVE:
			if (!scrolling)
				break;

			float y = event.getY();
			if (!isDragging) {
				float delta = downY - y;
				// The drag starts once the finger moves more than the slop in either direction
				// from the press point.
				if (delta > touchSlop || delta < -touchSlop) {
					isDragging = true;
					if (listener != null && indicator != null) {
						// Set first because the fade's end callback checks this flag, so it leaves
						// the indicator visible.
						indicatorPinned = true;
						indicator.animate().cancel();
						indicator.setAlpha(1.0f);
						indicator.setVisibility(VISIBLE);
					}
				}
			}

			if (isDragging) {
				totalHeight = recyclerView.computeVerticalScrollRange();
				if (reverseScroll) {
					scrollOffsetAdjust += (int) ((y - downY) / viewHeight * totalHeight);
					recyclerView.scrollBy(0, scrollOffsetAdjust);
				} else {
					// The thumb height is the visible share of the strip, and the thumb centre
					// follows the finger within its travel. A strip of 1000 and a range of 5000
					// give a thumb of 200 and a travel of 800, so y 500 gives offset 400, half of
					// 100 items, position 50.
					int indH = (int) (viewHeight * ((float) viewHeight / totalHeight));
					int targetH = viewHeight - indH;
					float offsetY = Math.max(0, Math.min(y - indH / 2, targetH));
					// Needs an adapter set on the list.
					int position = (int) ((offsetY / targetH) * recyclerView.getAdapter().getItemCount());
					if (fastRecyclerView != null)
						fastRecyclerView.jumpToPosition(position);
					else
						recyclerView.scrollToPosition(position);
				}
				if (listener != null)
					notifyScroll(recyclerView.computeVerticalScrollOffset(), totalHeight - viewHeight);
				downY = y;
				scrollOffsetAdjust = 0;
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recyclerView.stopNestedScroll();
			this.scrolling = false;
			if (isDragging) {
				isDragging = false;
				indicatorPinned = false;
				if (indicator != null) {
					// Waits 555 ms before fading. The end callback hides the indicator unless a
					// new drag pinned it in the meantime, then clears the pin.
					indicator.animate().alpha(0.f).setStartDelay(555L).setListener(new AnimatorListenerAdapter() {
						@Override public void onAnimationEnd(final Animator animation) {
							if (!indicatorPinned)
								indicator.setVisibility(GONE);
							indicatorPinned = false;
						}
					});
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/** callback for scroll position changes while dragging */
	public interface ScrollListener {
		public void onScroll(final float offsetY, final int totalHeight);
	}
}

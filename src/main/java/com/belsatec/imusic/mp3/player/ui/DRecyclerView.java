/*
 * RecyclerView that keeps its layout manager when it is a LinearLayoutManager, so a jump can place
 * an item at the top edge.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DRecyclerView extends RecyclerView {
	private LinearLayoutManager linearManager = null;

	public DRecyclerView(Context context) {
		super(context);
	}

	public DRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setLayoutManager(RecyclerView.LayoutManager layout) {
		super.setLayoutManager(layout);
		// Cleared first so that switching to a non-linear manager drops the old one.
		linearManager = null;
		if (layout instanceof LinearLayoutManager)
			this.linearManager = (LinearLayoutManager) layout;
	}

	public void jumpToPosition(int position) {
		if (linearManager != null) {
			// Offset 0 aligns the item with the top edge; awakenScrollBars then briefly shows the
			// scrollbars after the jump.
			linearManager.scrollToPositionWithOffset(position, 0);
			awakenScrollBars();
		} else
			scrollToPosition(position);
	}
}

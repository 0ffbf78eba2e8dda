/*
 * LinearLayout that implements Checkable with a boolean and exposes it as the state_checked
 * drawable state, so state-list drawables react to it. Each change to the flag calls
 * refreshDrawableState, which rebuilds the state through onCreateDrawableState.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class DLinearLayoutCheckable extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean checked = false;

	public DLinearLayoutCheckable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DLinearLayoutCheckable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DLinearLayoutCheckable(Context context) {
		this(context, null);
	}

	@Override
	public void setChecked(boolean checked) {
		// Skips the refresh when the value is unchanged; toggle always refreshes.
		if (checked != this.checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		this.checked = !this.checked;
		refreshDrawableState();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that merging state_checked has room in the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked)
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}
}

/*
 * Plain LinearLayout with the three standard view constructors and no behavior of its own.
 */
package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutST extends LinearLayout {

	public LinearLayoutST(Context context) {
		super(context);
	}

	public LinearLayoutST(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutST(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}	
	
}

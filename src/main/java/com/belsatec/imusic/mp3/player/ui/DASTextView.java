package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Shows its text as one line that scrolls sideways without end, with faded edges. TextView runs a
 * marquee only for a focused or selected view, so isFocused always returning true keeps the scroll
 * going without the view holding focus.
 */
public class DASTextView extends AppCompatTextView {
    public DASTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMarquee();
    }

    public DASTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMarquee();
    }

    public DASTextView(Context context) {
        super(context);
        initMarquee();
    }

    private void initMarquee() {
        setSingleLine(true);
        setHorizontallyScrolling(true);
        setMarqueeRepeatLimit(-1);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setHorizontalFadingEdgeEnabled(true);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}

package com.belsatec.imusic.mp3.player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * The main screen's host view: the slide-in panels start and end one host height above their
 * place, and the top window inset (the status bar, 0 in full screen) is kept for their headers.
 */
public class EqualizerPanel extends FrameLayout {
    private static int insetTop = 0;

    public EqualizerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int getInsetTop() {
        return insetTop;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        insetTop = insets.getSystemWindowInsetTop();
        return super.onApplyWindowInsets(insets);
    }
}

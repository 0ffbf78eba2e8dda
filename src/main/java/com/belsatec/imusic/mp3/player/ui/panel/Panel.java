/*
 * Base class for a screen panel that slides over the main activity. It holds the activity and its
 * own container view, and needs setManager before dismiss can remove it. The manager calls
 * applyInsetTop first, then onShown once the slide-in ends, and onHiding and onRemoved as it hides
 * the panel. Subclasses override these hooks and consumesBack.
 */
package com.belsatec.imusic.mp3.player.ui.panel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.R;

public class Panel {
    protected ActivityMain activity;
    protected ViewGroup container;
    protected View rootView;
    protected PanelManager manager = null;

    /**
     * A value of -1 means the header's own height is not yet recorded; keeping the first value
     * stops repeated insets from stacking.
     */
    private int baseHeight = -1;

    public View getView() {
        return container;
    }

    /**
     * Control whether the back button should dismiss the panel or not. Override
     * for each panel that should stay active for using back button.
     *
     * @return true if the panel consumes back button
     */
    public boolean consumesBack() {
        return false;
    }

    public void onRemoved() {
    }

    public Panel(ActivityMain activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    void setManager(PanelManager manager) {
        this.manager = manager;
    }

    /**
     * setManager must have run first, or manager is null and this throws NullPointerException.
     */
    protected void dismiss() {
        manager.removePanel(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public void onShown() {
    }

    public void onHiding() {
    }

    public void applyInsetTop(int top) {
        if (rootView != null) {
            View header = rootView.findViewById(R.id.ab);
            if (header != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) header
                        .getLayoutParams();
                if (baseHeight < 0)
                    baseHeight = lp.height;

                // With a base of 56 and top 24 the header becomes 80 high with 24 padding; a later
                // call with 30 gives 86, not 110.
                lp.height = baseHeight + top;
                header.setLayoutParams(lp);
                header.setPadding(0, top, 0, 0);
            }
        }
    }
}

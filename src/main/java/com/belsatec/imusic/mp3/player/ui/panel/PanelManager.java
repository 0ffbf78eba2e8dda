/*
 * Keeps a stack of open panels, each inflated into a new lay_slide view and added to the shared
 * container. showPanel builds a panel by type, pushes it and slides it down from above, calling
 * onShown when the animation ends. hideTop, removePanel and hideAll take panels off the stack,
 * slide them back up, then detach each view and call onRemoved. dismissTop handles the back
 * button: the top panel either consumes it or is hidden. Hiding also hides the keyboard and
 * usually refreshes the activity's now-playing display.
 */
package com.belsatec.imusic.mp3.player.ui.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.AddTracksPanel;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.SettingsPanel;
import com.belsatec.imusic.mp3.player.model.HistoryStack;
import com.belsatec.imusic.mp3.player.storage.KeyboardUtils;
import com.belsatec.imusic.mp3.player.ui.EqualizerPanel;

public class PanelManager {
    private ActivityMain activity;
    private EqualizerPanel host;
    private ViewGroup container;
    private HistoryStack<Panel> panels;

    public PanelManager(ActivityMain activity, EqualizerPanel host,
                        ViewGroup container) {
        this.activity = activity;
        this.host = host;
        this.container = container;
        panels = new HistoryStack<>();
    }

    /**
     * Type 0 builds a SettingsPanel and 1 an AddTracksPanel; any other type, or a constructor that
     * throws, leaves panel null, so nothing is pushed and the inflated view is dropped.
     */
    public void showPanel(int type) {
        Panel panel = null;
        ViewGroup containerView = (ViewGroup) ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.lay_slide, null);
        try {
            switch (type) {
                case 0:
                    panel = new SettingsPanel(activity, containerView);
                    break;
                case 1:
                    panel = new AddTracksPanel(activity, containerView);
                    break;
            }

        } catch (Exception e) {
            panel = null;
        }

        if (panel != null) {
            // The inset is applied before the view is attached, so the header already has its
            // final height when it slides in.
            panel.applyInsetTop(EqualizerPanel.getInsetTop());
            panel.setManager(this);
            panels.push(panel);

            KeyboardUtils.hideKeyboard(activity);

            // The view starts one host height above its resting place and animates to 0; if the
            // host has no height yet, there is no visible slide.
            containerView.setTranslationY(-host.getHeight());
            containerView.setVisibility(View.VISIBLE);
            container.addView(containerView);
            // The listener runs later, so it captures a final copy of the panel.
            final Panel shown = panel;
            containerView.animate()
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            shown.onShown();
                        }
                    });
        }
    }

    public boolean hasPanels() {
        return panels.size() > 0;
    }

    /**
     * Returns true whenever a panel is open, whether the top panel consumed the press or was
     * hidden; with no panels it returns false so the caller handles back itself.
     */
    public boolean dismissTop() {
        boolean done = false;
        if (hasPanels()) {
            if (panels.peek().consumesBack()) {
                done = true;
            } else {
                hideTop();
                done = true;
            }
        }
        return done;
    }

    public void hideTop() {
        if (!panels.isEmpty()) {
            hidePanel(panels.pop(), true);
        }
    }

    /**
     * With animate set, removing the view and calling onRemoved wait for the slide-up to end;
     * otherwise both happen at once.
     */
    private void hidePanel(final Panel panel, boolean doUpdate, boolean animate) {
        if (panel != null) {
            panel.onHiding();
            final View view = panel.getView();
            float target = -host.getHeight();
            if (animate) {
                view.animate()
                        .setListener(new AnimatorListenerAdapter() {
                            @Override public void onAnimationEnd(Animator animation) {
                                container.removeView(view);
                                panel.onRemoved();
                            }
                        })
                        .translationY(target);
            } else {
                view.setTranslationY(target);
                container.removeView(view);
                panel.onRemoved();
            }
        }
        // The keyboard is hidden even when panel is null.
        KeyboardUtils.hideKeyboard(activity);
        if (doUpdate) {
            activity.refreshNowPlaying();
        }
    }

    private void hidePanel(final Panel panel, boolean updateUI) {
        hidePanel(panel, updateUI, true);
    }

    /**
     * Panels are removed without animation and without a refresh each, then the display is
     * refreshed once at the end if asked.
     */
    public void hideAll(boolean updateUI) {
        while (!panels.isEmpty()) {
            hidePanel(panels.pop(), false, false);
        }
        if (updateUI) activity.refreshNowPlaying();
    }

    /**
     * Searches from the top down and removes the first panel matching by identity; the display is
     * refreshed even when the panel is not found, and twice when it is, once inside hidePanel.
     */
    public void removePanel(Panel panel) {
        for (int i = panels.size(); i-- > 0; ) {
            if (panels.get(i) == panel) {
                hidePanel(panels.remove(i), true);
                break;
            }
        }
        activity.refreshNowPlaying();
    }

    /**
     * Forwards a new top inset to every open panel, top first.
     */
    public void applyInsetTop(int top) {
        for (int i = panels.size(); i-- > 0; ) {
            panels.get(i).applyInsetTop(top);
        }
    }
}

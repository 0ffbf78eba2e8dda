/*
 * Refuses dragging for any view that is a DSlider or a subclass, and allows every other view.
 */
package com.belsatec.imusic.mp3.player.ui.slidinguppanel;

import android.view.View;

import com.belsatec.imusic.mp3.player.ui.DSlider;

public class DragFilter {
    public boolean allowsDrag(View view) {
        return !(view instanceof DSlider);
    }
}

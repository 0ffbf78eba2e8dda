/*
 * Checks that a scrollable DTabLayout with five text tabs gives each tab the same width and places
 * them edge to edge. Sizes are read from the tab strip after two measure passes in a 1000 px wide
 * box.
 */
package com.belsatec.imusic.mp3.player.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DTabLayoutTest {

    /** The library's icon tabs: every tab gets the fixed 99dp width, side by side. */
    @Test
    public void tabsMeasureAndLayOutAtTheFixedWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DTabLayout tabs = new DTabLayout(activity);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        for (int i = 0; i < 5; i++) tabs.addTab(tabs.newTab().setText("T" + i));
        activity.setContentView(tabs);

        int width = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The first pass writes the widths and refreshes the tabs; the next one applies them.
        tabs.measure(width, height);
        tabs.measure(width, height);
        tabs.layout(0, 0, 1000, tabs.getMeasuredHeight());

        // 99dp in pixels (the dp value times the display density, rounded) is the width every tab
        // is expected to have.
        int tabWidth = Math.round(99 * activity.getResources().getDisplayMetrics().density);
        // The first child of the tab layout is the strip that holds one view per tab.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(5, strip.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals("width of " + i, tabWidth, strip.getChildAt(i).getWidth());
            // No gaps between tabs: tab i starts at i tab widths.
            assertEquals("left of " + i, i * tabWidth, strip.getChildAt(i).getLeft());
        }
    }
}

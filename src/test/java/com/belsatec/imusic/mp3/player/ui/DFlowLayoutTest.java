package com.belsatec.imusic.mp3.player.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsatec.imusic.mp3.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DFlowLayoutTest {

    /** The theme dialog's swatch row with five 100 px swatches. */
    private static DFlowLayout swatches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View wrapper = LayoutInflater.from(activity).inflate(R.layout.lay_th, null);
        DFlowLayout group = (DFlowLayout) wrapper.findViewById(R.id.th_colors);
        group.setPadding(0, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            View swatch = View.inflate(activity, R.layout.lay_btn_color, null);
            group.addView(swatch);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) swatch.getLayoutParams();
            p.width = p.height = 100;
            p.leftMargin = p.rightMargin = p.topMargin = p.bottomMargin = 0;
        }
        return group;
    }

    private static void assertPlaced(DFlowLayout group, int[] lefts, int[] tops) {
        for (int i = 0; i < lefts.length; i++) {
            assertEquals("width of " + i, 100, group.getChildAt(i).getWidth());
            assertEquals("left of " + i, lefts[i], group.getChildAt(i).getLeft());
            assertEquals("top of " + i, tops[i], group.getChildAt(i).getTop());
        }
    }

    /** Swatches wrap onto new lines and each line is centred. */
    @Test
    public void swatchesWrapAndEachLineIsCentred() {
        DFlowLayout group = swatches();
        group.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        group.layout(0, 0, 350, group.getMeasuredHeight());

        assertEquals(200, group.getMeasuredHeight());
        // First line holds three (300 of 350 px, 25 px each side), the second two (75 px each side).
        assertPlaced(group, new int[] {25, 125, 225, 75, 175}, new int[] {0, 0, 0, 100, 100});
    }

    /** An exact size both ways still measures the swatches, and a last GONE one leaves the last line placed. */
    @Test
    public void exactSizeAndALastGoneChildStillPlaceEveryLine() {
        DFlowLayout group = swatches();
        group.getChildAt(4).setVisibility(View.GONE);
        group.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 350, 300);

        assertPlaced(group, new int[] {25, 125, 225, 125}, new int[] {0, 0, 0, 100});
    }
}

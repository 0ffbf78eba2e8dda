/*
 * Checks that a back colour set through setBackColor on either custom layout shows up when its
 * parent draws it. A 100×10 px parent is drawn into a bitmap and the alpha at its centre is read.
 */
package com.belsatec.imusic.mp3.player.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DBLayoutTest {

    /** A row tint set on a layout with no background shows when its parent draws it. */
    @Test
    public void backColorIsDrawnInsideTheParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup[] layouts = {new DBLinearLayout(activity), new DBConstraintLayout(activity)};
        for (ViewGroup layout : layouts) {
            FrameLayout parent = new FrameLayout(activity);
            parent.addView(layout, 100, 10);
            // Each class has its own setBackColor, so the call is cast per type; 0x33 is the alpha
            // the drawn pixel must carry.
            if (layout instanceof DBLinearLayout) ((DBLinearLayout) layout).setBackColor(0x332196F3);
            else ((DBConstraintLayout) layout).setBackColor(0x332196F3);
            parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 100, 10);
            Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
            parent.draw(new Canvas(bitmap));
            // The unsigned shift keeps only the alpha byte, and the class name in the message
            // tells which layout failed.
            assertEquals(layout.getClass().getSimpleName(), 0x33, bitmap.getPixel(50, 5) >>> 24);
        }
    }
}

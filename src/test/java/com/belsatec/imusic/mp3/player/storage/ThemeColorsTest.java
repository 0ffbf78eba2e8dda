/*
 * Checks the colours the app's widgets draw under each saved theme. For each case it stores a
 * theme mode and an accent index and opens a screen under them. It then draws a progress bar, an
 * image view and two folder rows into a 100×10 px bitmap and compares pixels and text colours with
 * the accent or a colour given by the case.
 */
package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsatec.imusic.mp3.player.ActivityW;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.list.FolderAdapter;
import com.belsatec.imusic.mp3.player.list.FolderInfo;
import com.belsatec.imusic.mp3.player.ui.DProgress;
import com.belsatec.imusic.mp3.player.ui.ThImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeColorsTest {

    /** Saves the choice as the theme dialog does, then opens a screen of the app's (the widget look editor) in it. */
    private static Activity themedActivity(int themeMode, int colorIndex) {
        // The choice is stored before the activity is built, so the new screen is created under
        // it.
        Settings2.setTheme(RuntimeEnvironment.getApplication(), themeMode, colorIndex);
        return Robolectric.buildActivity(ActivityW.class).setup().get();
    }

    /**
     * Lays the view out at exactly 100×10 px, draws it into a transparent ARGB bitmap and returns
     * the pixel at column x on the middle row, y = 5.
     */
    private static int pixel(View view, int x) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 10);
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, 5);
    }

    @Test
    public void dayAndNightThemesWithTheChosenAccent() {
        // Each case is {theme mode, accent index, expected icon pixel, expected plain name
        // colour}. Mode 1 darkens the white icon to 0xAA000000 and uses 0xDD000000 text. Mode 0
        // leaves the icon white and uses 0xDDFFFFFF text.
        int[][] cases = {{1, 3, 0xAA000000, 0xDD000000}, {0, 6, Color.WHITE, 0xDDFFFFFF}};
        for (int[] c : cases) {
            Activity activity = themedActivity(c[0], c[1]);
            int accent = ThemeColors.themeColorValues[c[1]];

            DProgress progress = new DProgress(activity);
            progress.setProgress(0.5f);
            // At half progress over 100 px, column 10 is in the filled part and shows the accent,
            // and column 90 is in the unfilled part, which draws nothing.
            assertEquals(accent, pixel(progress, 10));
            assertEquals(0, pixel(progress, 90));

            // Icons are darkened on the light (day) background only.
            ThImageView icon = new ThImageView(activity);
            icon.setImageDrawable(new ColorDrawable(Color.WHITE));
            assertEquals(c[2], pixel(icon, 50));

            // A library row: the name in the theme's text colour, the chosen one in the accent on its tint.
            FolderAdapter folders = new FolderAdapter(activity, null);
            folders.setItems(Arrays.asList(new FolderInfo("/m/A/", "/A", "/A", 1), new FolderInfo("/m/B/", "/B", "/B", 1)));
            // Both ids are the hash of folder B's path, so the second row (index 1) is the chosen
            // one and the first stays plain.
            folders.setSelectionIds("/m/B/".hashCode(), "/m/B/".hashCode());
            View[] rows = new View[2];
            for (int i = 0; i < 2; i++) {
                // Each row is created with a throwaway FrameLayout as parent and view type 0, then
                // bound to its position.
                RecyclerView.ViewHolder row = folders.createViewHolder(new FrameLayout(activity), 0);
                folders.bindViewHolder(row, i);
                rows[i] = row.itemView;
            }
            assertEquals(c[3], ((TextView) rows[0].findViewById(R.id.name)).getCurrentTextColor());
            assertEquals(accent, ((TextView) rows[1].findViewById(R.id.name)).getCurrentTextColor());
            FrameLayout list = new FrameLayout(activity); // the row drawn by its parent, as on screen
            list.addView(rows[1]);
            int back = pixel(list, 50);
            assertEquals(0x33, Color.alpha(back));
            // Shifts 0, 8 and 16 compare blue, green and red; alpha is checked on the line above.
            for (int shift = 0; shift < 24; shift += 8) // drawn at alpha 0x33, so each channel within a rounding
                assertEquals(accent >> shift & 255, back >> shift & 255, 4);
        }
    }
}

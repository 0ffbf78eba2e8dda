package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.ui.DProgress;
import com.belsatec.imusic.mp3.player.ui.ThImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeColorsTest {

    /** Saves the choice as the theme dialog does, then themes an activity as the app's do. */
    private static Activity themedActivity(int themeMode, int colorIndex) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Settings2.setTheme(controller.get(), themeMode, colorIndex);
        ThemeColors.refreshTheme(controller.get());
        controller.get().setTheme(ThemeColors.getThemeStyle());
        return controller.setup().get();
    }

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
        int[][] cases = {{1, 3, 0xAA000000, 0xDD000000}, {0, 6, Color.WHITE, 0xDDFFFFFF}};
        for (int[] c : cases) {
            Activity activity = themedActivity(c[0], c[1]);
            int accent = ThemeColors.themeColorValues[c[1]];

            DProgress progress = new DProgress(activity);
            progress.setProgress(0.5f);
            assertEquals(accent, pixel(progress, 10));
            assertEquals(0, pixel(progress, 90));

            // Icons are darkened on the light (day) background only.
            ThImageView icon = new ThImageView(activity);
            icon.setImageDrawable(new ColorDrawable(Color.WHITE));
            assertEquals(c[2], pixel(icon, 50));

            int[] rowColors = {R.attr.c_side_list_text_1, R.attr.c_side_list_text_2,
                    R.attr.c_side_list_text_sel, R.attr.c_side_list_back};
            ThemeColors.resolveThemeAttributes(activity, rowColors);
            assertEquals(c[3], rowColors[0]);
            assertEquals(accent, rowColors[2]);
            assertEquals(0x33000000 | accent & 0xFFFFFF, rowColors[3]);
        }
    }
}

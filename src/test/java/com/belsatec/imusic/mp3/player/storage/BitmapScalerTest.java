package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapScalerTest {

    /** 200x100: red on the left half, blue on the right. */
    private static Bitmap halves() {
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++)
            for (int y = 0; y < 100; y++) src.setPixel(x, y, Color.BLUE);
        return src;
    }

    @Test
    public void fillCropsTheCentreAndFitKeepsTheWholeImage() {
        Bitmap src = halves();

        Bitmap filled = BitmapScaler.scaleToFill(src, 50, Bitmap.Config.RGB_565, true);
        assertEquals(50, filled.getWidth());
        assertEquals(50, filled.getHeight());
        assertEquals(Color.RED, filled.getPixel(5, 25));
        assertEquals(Color.BLUE, filled.getPixel(45, 25));

        Bitmap fitted = BitmapScaler.scaleToFill(src, 50, 50, Bitmap.Config.ARGB_8888, false);
        assertEquals(50, fitted.getWidth());
        assertEquals(25, fitted.getHeight());
        assertEquals(Color.RED, fitted.getPixel(2, 12));
        assertEquals(Color.BLUE, fitted.getPixel(47, 12));

        // The source stays as it was: callers go on showing it.
        assertFalse(src.isRecycled());
        assertEquals(200, src.getWidth());
        assertEquals(Color.RED, src.getPixel(0, 0));
    }

    @Test
    public void cropToRatioKeepsTheCentre() {
        Bitmap square = BitmapUtils.cropToRatio(halves(), 1080, 1080);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        assertEquals(Color.RED, square.getPixel(10, 50));
        assertEquals(Color.BLUE, square.getPixel(90, 50));

        Bitmap wide = BitmapUtils.cropToRatio(halves(), 4, 1);
        assertEquals(200, wide.getWidth());
        assertEquals(50, wide.getHeight());
    }
}

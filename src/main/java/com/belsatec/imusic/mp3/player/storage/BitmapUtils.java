package com.belsatec.imusic.mp3.player.storage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers for the covers and the blurred backgrounds. Each returns a new bitmap and leaves
 * its input as it is.
 */
public class BitmapUtils {

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Renders the drawable at its intrinsic size into a new bitmap (both callers ask for a copy).
     */
    public static Bitmap drawableToBitmap(Drawable drawable, boolean copy) {
        Bitmap out = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, out.getWidth(), out.getHeight());
        drawable.draw(new Canvas(out));
        drawable.setBounds(bounds);
        return out;
    }

    /** Paints the colour over a copy of the bitmap; a translucent colour tints it. */
    public static Bitmap fillWithColor(Bitmap src, int argb) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(out).drawColor(argb);
        return out;
    }

    /** The mean colour of a grid of about the given number of evenly spread pixels. */
    public static int getAverageColor(Bitmap bitmap, int samples) {
        int side = Math.max(1, (int) Math.sqrt(samples));
        long r = 0, g = 0, b = 0;
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                int c = bitmap.getPixel((2 * i + 1) * bitmap.getWidth() / (2 * side),
                        (2 * j + 1) * bitmap.getHeight() / (2 * side));
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
            }
        }
        int n = side * side;
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }

    /** The centre of the bitmap with the width:height ratio given. */
    public static Bitmap cropToRatio(Bitmap src, int width, int height) {
        int w = src.getWidth(), h = src.getHeight();
        if ((long) w * height > (long) h * width) {
            int cropWidth = Math.max(1, (int) ((long) h * width / height));
            return Bitmap.createBitmap(src, (w - cropWidth) / 2, 0, cropWidth, h);
        }
        int cropHeight = Math.max(1, (int) ((long) w * height / width));
        return Bitmap.createBitmap(src, 0, (h - cropHeight) / 2, w, cropHeight);
    }

    /** The lock screen's background: the (small) cover, blurred. */
    public static Bitmap blurForScreen(Context context, Bitmap src) {
        return stackBlur(src, 12);
    }

    /**
     * Blurs with stack blur's triangular weights, made here of two box blurs of half the radius,
     * each over the rows and then the columns. Edge pixels repeat outwards.
     */
    public static Bitmap stackBlur(Bitmap src, int radius) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int r = Math.max(1, radius / 2);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, w, h, r, 1, w);
            boxBlur(pixels, h, w, r, w, 1);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each pixel with r neighbours on each side, along lines of n pixels step apart. */
    private static void boxBlur(int[] pixels, int n, int lines, int r, int step, int lineStep) {
        int[] line = new int[n];
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < n; i++) line[i] = pixels[base + i * step];
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = line[Math.min(Math.max(i, 0), n - 1)];
                a += c >>> 24; red += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
            }
            for (int i = 0; i < n; i++) {
                pixels[base + i * step] = (a / div) << 24 | (red / div) << 16 | (g / div) << 8 | b / div;
                int in = line[Math.min(i + r + 1, n - 1)], out = line[Math.max(i - r, 0)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 255) - ((out >> 16) & 255);
                g += ((in >> 8) & 255) - ((out >> 8) & 255);
                b += (in & 255) - (out & 255);
            }
        }
    }
}

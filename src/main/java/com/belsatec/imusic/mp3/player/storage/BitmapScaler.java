package com.belsatec.imusic.mp3.player.storage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Scales bitmaps into a box, keeping the aspect ratio. With scaleFill the bitmap covers the whole
 * box and its centre is cropped to it; without, it fits inside the box. The source is never
 * recycled (callers go on showing it): the result is always a new bitmap.
 */
public class BitmapScaler {

    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    public static Bitmap scaleToFill(Bitmap src, int size, boolean scaleFill) {
        Bitmap.Config config = src.getConfig();
        return scaleToFill(src, size, size, config != null ? config : Bitmap.Config.ARGB_8888, scaleFill);
    }

    public static Bitmap scaleToFill(Bitmap src, int size, Bitmap.Config config, boolean scaleFill) {
        return scaleToFill(src, size, size, config, scaleFill);
    }

    public static Bitmap scaleToFill(Bitmap src, int width, int height, Bitmap.Config config, boolean scaleFill) {
        float scaleX = (float) width / src.getWidth(), scaleY = (float) height / src.getHeight();
        float scale = scaleFill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        if (!scaleFill) {
            width = Math.max(1, Math.round(src.getWidth() * scale));
            height = Math.max(1, Math.round(src.getHeight() * scale));
        }
        Bitmap out = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(out);
        canvas.translate((width - src.getWidth() * scale) / 2f, (height - src.getHeight() * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }
}

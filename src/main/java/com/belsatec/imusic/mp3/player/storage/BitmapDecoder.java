/*
 * Decodes an image file at a reduced size and scales bitmaps to a target size. decodeScaledFile
 * first reads only the image bounds, derives an even sample size from them, decodes with that
 * size, then passes the result to scaleBitmap. scaleBitmap hands non-null bitmaps to
 * BitmapScaler.scaleToFill.
 */
package com.belsatec.imusic.mp3.player.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.widget.ImageView;

import com.belsatec.imusic.mp3.player.model.HistoryStack;

import java.util.HashMap;
import java.util.Map;

public class BitmapDecoder {

    private static final Map<ImageView, Long> imageTimestamps = new HashMap<>();

    private static final HistoryStack<Object> objectPool = new HistoryStack<>();

    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

///////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////// DECODE
///////////////////////////////////////////////////////////////////////////////////////////////////

    public static Bitmap scaleBitmap(final Bitmap src, final int targetSize) {
        // Defaults to RGB_565 output with scaleFill set to true.
        return scaleBitmap(src, targetSize, Bitmap.Config.RGB_565, true);
    }

    public static Bitmap scaleBitmap(final Bitmap src, final int targetSize,
            final Bitmap.Config config, final boolean scaleFill) {

        // A null source is returned as null without calling the scaler.
        return src != null ? BitmapScaler.scaleToFill(src, targetSize, config, scaleFill) : src;
    }

    /**
     * targetSize must be positive because it divides the image bounds; a null path returns null.
     */
    public static Bitmap decodeScaledFile(final String filePath, final int targetSize) {
        // scale to lowest sample size
        Bitmap bitmap = null;
        BitmapFactory.Options options = null;
        if (filePath != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;

            // Only outWidth and outHeight are filled here and no pixels are allocated; for an
            // unreadable file they stay -1, so the factor becomes 0, is clamped to 1, and the
            // final decode yields null.
            BitmapFactory.decodeFile(filePath, bounds);

            // get scale factor
            int scaleFactor = Math.min(bounds.outWidth / targetSize, bounds.outHeight / targetSize);
            // Example: a 900x1200 image with target 300 gives min(3, 4) = 3, lowered to 2;
            // 1200x1500 gives 4 and is kept; a factor of 1 drops to 0 and is clamped back below.
            if ((scaleFactor % 2) != 0) {   // scale it to even value (2, 4, 6..)
                scaleFactor -= 1;
            }

            if (scaleFactor < 1) {
                scaleFactor = 1;
            }

            // now decode it
            if (scaleFactor > 1) {
                // For a factor of 1, options stays null and decodeFile decodes at full size.
                options = new BitmapFactory.Options();
                options.inSampleSize = scaleFactor;
            }

            // Sampling only shrinks roughly; scaleBitmap then brings the bitmap to the exact
            // target size in RGB_565.
            bitmap = scaleBitmap(BitmapFactory.decodeFile(filePath, options), targetSize);
        }

        return bitmap;
    }

}

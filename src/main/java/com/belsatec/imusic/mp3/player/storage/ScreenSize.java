package com.belsatec.imusic.mp3.player.storage;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Pixel sizes for artwork, from the screen density: baseUnitSmall is the collapsed notification's
 * art (64dp), baseUnitLarge the expanded one's (128dp). They hold the system density's values
 * until initSizes reads a context's.
 */
public class ScreenSize {

    public static int baseUnitSmall;
    public static int baseUnitLarge;

    static {
        setSizes(Resources.getSystem().getDisplayMetrics());
    }

    public static void initSizes(Context context) {
        setSizes(context.getResources().getDisplayMetrics());
    }

    private static void setSizes(DisplayMetrics metrics) {
        baseUnitSmall = Math.round(64 * metrics.density);
        baseUnitLarge = Math.round(128 * metrics.density);
    }

    /** The largest square thumbnail that fits the screen: its shorter side. */
    public static int getMaxThumbSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

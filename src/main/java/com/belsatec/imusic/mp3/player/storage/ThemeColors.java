package com.belsatec.imusic.mp3.player.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.belsatec.imusic.mp3.player.R;

/**
 * The app's theme state, from Settings2's theme mode (0 night, 1 day) and colour index.
 * isLightForeground is true for the night theme. The accent colours here
 * match the colorAccent of the styles that getThemeStyle returns (res/values/styles.xml).
 */
public class ThemeColors {

    public static final int[] themeColorValues = {
            0xFF2196F3, 0xFFE91E63, 0xFF4CAF50, 0xFFFF9800, 0xFF9C27B0, 0xFF009688, 0xFFF44336, 0xFFFFC107
    };

    private static final int[] themeStyles = {
            R.style.AppTheme_C0, R.style.AppTheme_C1, R.style.AppTheme_C2, R.style.AppTheme_C3,
            R.style.AppTheme_C4, R.style.AppTheme_C5, R.style.AppTheme_C6, R.style.AppTheme_C7,
            R.style.AppTheme_Light_C0, R.style.AppTheme_Light_C1, R.style.AppTheme_Light_C2, R.style.AppTheme_Light_C3,
            R.style.AppTheme_Light_C4, R.style.AppTheme_Light_C5, R.style.AppTheme_Light_C6, R.style.AppTheme_Light_C7
    };

    public static boolean isLightForeground = true;
    public static int themeColor = themeColorValues[0];
    /** Translucent tints of themeColor for selected rows (alpha below 0x80, see DBFrameLayout). */
    public static int themeTintLow = tint(0x22);
    public static int themeTintHigh = tint(0x44);

    /** Loads the saved theme if not yet loaded, then takes the current mode and colour. */
    public static void refreshTheme(Context context) {
        Settings2.loadTheme(context);
        isLightForeground = Settings2.themeMode == 0;
        themeColor = themeColorValues[Settings2.themeIndex];
        themeTintLow = tint(0x22);
        themeTintHigh = tint(0x44);
    }

    private static int tint(int alpha) {
        return alpha << 24 | themeColor & 0xFFFFFF;
    }

    public static int getThemeStyle() {
        return themeStyles[(isLightForeground ? 0 : themeColorValues.length) + Settings2.themeIndex];
    }

    /** Replaces each attribute id in the array with the colour the context's theme gives it. */
    public static void resolveThemeAttributes(Context context, int[] attrs) {
        TypedValue value = new TypedValue();
        for (int i = 0; i < attrs.length; i++) {
            context.getTheme().resolveAttribute(attrs[i], value, true);
            attrs[i] = value.data;
        }
    }

    /** The drawable in the accent colour, as a bitmap (for RemoteViews). */
    public static Bitmap getTintedBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        return BitmapUtils.drawableToBitmap(drawable, true);
    }
}

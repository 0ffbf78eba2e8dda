/*
 * Draws the 4x1 home-screen widget from stored look settings and the current track. onUpdate first
 * loads the colour, corner and line settings into instance fields, then calls updateWidget once
 * per widget id. updateWidget reads those fields, so it must run after they are set. Resizing a
 * widget on Jelly Bean or later reruns the same path for that one id.
 */
package com.belsatec.imusic.mp3.player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.ServiceMusic;
import com.belsatec.imusic.mp3.player.storage.Settings2;

public class WProvider extends AppWidgetProvider {
    /**
     * Appearance state shared between onUpdate and updateWidget; onUpdate overwrites all four
     * before any widget is drawn.
     */
    private int backgroundColor = 0x00000000;
    private boolean roundedCorners = true;
    private boolean showTopLine = true;
    private boolean showBottomLine = true;

    /**
     * The default colour has a zero alpha byte, so until a colour is saved the widget falls back
     * to the theme background.
     */
    public static int readBackgroundColor(final SharedPreferences settings) {
        return settings.getInt("wi_c_back", 0x00FFB600);
    }

    /**
     * Stored as an int flag, so callers treat any value above zero as on; a missing value means
     * rounded corners.
     */
    public static int readRoundedCorners(final SharedPreferences sp) {
        return sp.getInt("wi_rounded", 1);
    }

    /**
     * A missing value hides the top line.
     */
    public static int readTopLineVisible(final SharedPreferences sp) {
        return sp.getInt("wi_line_top", 0);
    }

    public static int readBottomLineVisible(final SharedPreferences sp) {
        return sp.getInt("wi_line_bottom", 0);
    }


    /**
     * Settings are read once per broadcast, and every id in the batch is drawn with the same look.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        SharedPreferences settings = Settings2.getPrefs(context);
        backgroundColor = readBackgroundColor(settings);
        roundedCorners = readRoundedCorners(settings) > 0;
        showTopLine = readTopLineVisible(settings) > 0;
        showBottomLine = readBottomLineVisible(settings) > 0;

        for (final int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }


    /**
     * Any size or option change simply redraws this one widget with fresh settings.
     */
    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager,
                                          final int appWidgetId, final Bundle newOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            onUpdate(context, appWidgetManager, new int[]{appWidgetId});
        }
    }


    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The unsigned shift takes the top byte, so for 0x80FF0000 alpha is 128, and for the
        // default 0x00FFB600 it is 0.
        int alpha = backgroundColor >>> 24;
        // a fully transparent colour falls back to the theme background
        if (alpha == 0) backgroundColor = 0;
        // The top and bottom lines are only shown over the theme background, never over a custom
        // colour.
        final boolean themeColor = backgroundColor == 0;
        boolean lTop = themeColor && showTopLine;
        boolean lBottom = themeColor && showBottomLine;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.l_widget_4x1_2);
        // Fills the title, album and artist labels before the layout-specific parts are set.
        WidgetUpdater.bindTrackInfo(context, views);

        final Intent launchApp = new Intent(context, ActivityMain.class);
        views.setOnClickPendingIntent(R.id.wi_back, PendingIntent.getActivity(context, 0, launchApp, PendingIntent.FLAG_UPDATE_CURRENT));

        views.setViewVisibility(R.id.wi_line_t, lTop ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.wi_line_b, lBottom ? View.VISIBLE : View.GONE);

        // By default the background is cleared: a resource id of 0 removes any background
        // drawable.
        String backColorMethod = "setBackgroundResource";
        int backColorResource = 0;
        int imageRoundedVisibility = View.GONE;
        if (alpha > 0) {
            // Square corners paint the colour, alpha included, straight onto the root view.
            if (!roundedCorners) {
                backColorResource = backgroundColor;
                backColorMethod = "setBackgroundColor";
            } else {
                // Rounded corners tint the background image with the opaque colour and set its
                // alpha separately; for 0x80FF0000 the filter is 0xFFFF0000 and the image alpha is
                // 128.
                views.setInt(R.id.widget_background_image, "setColorFilter", 0xff000000 | backgroundColor);
                // The older API uses setAlpha where newer ones use setImageAlpha.
                views.setInt(R.id.widget_background_image, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "setImageAlpha" : "setAlpha", alpha);
                imageRoundedVisibility = View.VISIBLE;
            }
        }
        views.setInt(R.id.wi_back, backColorMethod, backColorResource);
        views.setViewVisibility(R.id.widget_background_image, imageRoundedVisibility);

        Bitmap bmpArt = ServiceMusic.getArtBitmap(context, ServiceMusic.currentDataPath, ServiceMusic.currentAlbumId);
        views.setBitmap(R.id.wi_art, "setImageBitmap", bmpArt);

        // The track buttons and labels are made visible only on Jelly Bean or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            views.setViewVisibility(R.id.wi_btn_prev, View.VISIBLE);
            views.setViewVisibility(R.id.wi_btn_next, View.VISIBLE);
            views.setViewVisibility(R.id.wi_label_title, View.VISIBLE);
            views.setViewVisibility(R.id.wi_label_artist, View.VISIBLE);
        }

        WidgetUpdater.bindPlayControls(context, views, true);

        // Pushes the finished views for this id; nothing reaches the screen until this call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


}

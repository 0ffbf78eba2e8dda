/*
 * Holds the view-binding helpers shared by the widget providers and the code that triggers
 * redraws. updateAll sends each provider class an update broadcast listing its placed widgets,
 * which runs that provider's onUpdate. Inside onUpdate the providers call bindTrackInfo and
 * bindPlayControls to fill labels and buttons from the static fields of the music service.
 */
package com.belsatec.imusic.mp3.player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.ServiceMusic;
import com.belsatec.imusic.mp3.player.storage.ThemeColors;

public class WidgetUpdater {

    /**
     * updateAll only refreshes the providers listed here.
     */
    private static final Class[] providerClasses = new Class[]{WProvider.class, WidgetOneProvider.class, WProvider_4x4.class};


    public static void updateAll(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Class c : providerClasses) {
            sendUpdateBroadcast(context, appWidgetManager, c);
        }
    }

    public static void sendUpdateBroadcast(final Context context, final AppWidgetManager awm, final Class providerClass) {
        final int[] ids = awm.getAppWidgetIds(new ComponentName(context, providerClass));
        // No broadcast is sent when no widget of that provider is placed.
        if (ids.length >= 1) {
            final Intent updIntent = new Intent(context, providerClass);
            updIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(updIntent);
        }
    }

    /**
     * Reports whether at least one widget of the given provider is on the home screen.
     */
    public static boolean hasWidgets(final Context context, final Class providerClass) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        int[] ids = awm.getAppWidgetIds(new ComponentName(context, providerClass));
        return ids.length > 0;
    }

    public static void bindTrackInfo(final Context context, final RemoteViews views) {
        // Refreshes the stored last-song fields before they are read below.
        ServiceMusic.loadLastSongInfo(context);
        // An empty title shows the app name in its place.
        views.setTextViewText(R.id.wi_label_title, ServiceMusic.currentTitle.isEmpty() ? context.getString(R.string.app_name) : ServiceMusic.currentTitle);

        final String album = ServiceMusic.currentAlbum.trim();
        // A blank album or artist, after trimming, hides its label instead of leaving an empty
        // line.
        views.setViewVisibility(R.id.wi_label_album, album.length() > 0 ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.wi_label_album, album);

        final String artist = ServiceMusic.currentArtist.trim();
        views.setViewVisibility(R.id.wi_label_artist, artist.length() > 0 ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.wi_label_artist, artist);
    }

    public static void bindPlayControls(final Context context, final RemoteViews views, final boolean gradientHasShadow) {
        final int pauseImageResource = gradientHasShadow ? R.drawable.g_pause_42_sh : R.drawable.g_pause_42;
        final int playImageResource = gradientHasShadow ? R.drawable.g_play_42_sh : R.drawable.g_play_42;
        // While playing, the pause icon is drawn as a tinted bitmap; when stopped, the plain play
        // resource is used.
        if (ServiceMusic.isPlaying()) {
            views.setImageViewBitmap(R.id.wi_btn_play, ThemeColors.getTintedBitmap(context, pauseImageResource));
        } else {
            views.setImageViewResource(R.id.wi_btn_play, playImageResource);
        }

        // Each button sends its own action string to the music service.
        views.setOnClickPendingIntent(R.id.wi_btn_play, createServiceIntent(context, "_extra_play_pause"));
        views.setOnClickPendingIntent(R.id.wi_btn_prev,  createServiceIntent(context, "_extra_prev_"));
        views.setOnClickPendingIntent(R.id.wi_btn_next,  createServiceIntent(context, "_extra_next_"));
    }

    private static PendingIntent createServiceIntent(final Context context, final String action) {
        final Intent intent = new Intent(context, ServiceMusic.class);
        intent.setAction(action);
        intent.putExtra("updimdt", true);
        // All three share request code 0 but differ by action, so each button gets its own pending
        // intent.
        return PendingIntent.getService(context, 0, intent, 0);
    }

}

/*
 * Draws the 4x4 widget with the track labels, large album art and play controls. For each widget
 * id it builds fresh views, binds the shared track info, and uses the current track art or a
 * cached default image. The default is decoded and shrunk only once, then kept in a static field
 * and reused by later updates.
 */
package com.belsatec.imusic.mp3.player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.belsatec.imusic.mp3.player.ActivityMain;
import com.belsatec.imusic.mp3.player.R;
import com.belsatec.imusic.mp3.player.ServiceMusic;
import com.belsatec.imusic.mp3.player.storage.BitmapScaler;
import com.belsatec.imusic.mp3.player.storage.ScreenSize;

public class WProvider_4x4 extends AppWidgetProvider {

    /**
     * Holds the fallback art across updates, so the resource is decoded at most once while it
     * succeeds.
     */
    private static Bitmap defaultArtwork;


    static {
        defaultArtwork = null;
    }


    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        for (final int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.l_widget_4x4);
            WidgetUpdater.bindTrackInfo(context, views);

            final Intent launchApp = new Intent(context, ActivityMain.class);
            // Tapping the art opens the main activity.
            views.setOnClickPendingIntent(R.id.wi_art, PendingIntent.getActivity(context, 0, launchApp, PendingIntent.FLAG_UPDATE_CURRENT));

            Bitmap bmpArt = ServiceMusic.getScaledArt(context, ServiceMusic.currentDataPath, ServiceMusic.currentAlbumId);
            if (bmpArt == null) {
                // Decoded only the first time art is missing; if decoding fails the field stays
                // null and is tried again next time.
                if (defaultArtwork == null) {
                    defaultArtwork = BitmapFactory.decodeResource(context.getResources(), R.drawable.mezzo_512_21);
                    if (defaultArtwork != null) {
                        int maxDimen = ScreenSize.getMaxThumbSize(context);
                        // The image is scaled only when one side is larger than the device
                        // thumbnail limit; smaller images are kept as is.
                        if(defaultArtwork.getWidth() > maxDimen || defaultArtwork.getHeight() > maxDimen) {
                            defaultArtwork = BitmapScaler.scaleToFill(defaultArtwork, maxDimen, true);
                        }
                    }
                }
                bmpArt = defaultArtwork;
            }
            // If both the track art and the fallback are null, the art view keeps whatever the
            // layout shows.
            if (bmpArt != null) views.setBitmap(R.id.wi_art, "setImageBitmap", bmpArt);

            WidgetUpdater.bindPlayControls(context, views, true);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


}

/*
 * Updates the small widget layout, which has only the play controls and no track labels or art,
 * once for each widget id.
 */
package com.belsatec.imusic.mp3.player.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.belsatec.imusic.mp3.player.R;

public class WidgetOneProvider extends AppWidgetProvider {

  public WidgetOneProvider() {
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (final int appWidgetId : appWidgetIds) {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_one);

      // Passing false picks the play and pause icons without the shadow.
      WidgetUpdater.bindPlayControls(context, remoteViews, false);

      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
  }


}

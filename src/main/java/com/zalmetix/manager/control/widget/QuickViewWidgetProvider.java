package com.zalmetix.manager.control.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zalmetix.library.common.widget.CommonWidgetProvider;
import com.zalmetix.manager.control.activity.IntentCatcher;
import com.zalmetix.manager.oem.avitice.R;

/**
 * Home-screen widget for one saved connection (see CreateWidgetFragment): it shows the client name
 * and a tap opens avitice://client/view?query through IntentCatcher.
 */
public class QuickViewWidgetProvider extends CommonWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each widget is rebuilt from its own stored query.
        for (int appWidgetId : appWidgetIds)
            updateAppWidget(context, appWidgetId);
    }

    public static void updateAppWidget(Context context, int appWidgetId)
    {
        Uri uri = Uri.parse("avitice://client/view?" + CreateWidgetFragment.getDataUri(context, appWidgetId));
        // The name is optional when the widget is created, so the address stands in for it.
        String name = uri.getQueryParameter("cn");
        if (name == null || name.equals(""))
            name = uri.getQueryParameter("cl");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, IntentCatcher.class);
        // The widget id as request code gives every widget its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_view);
        views.setTextViewText(R.id.widgetName, name);
        views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);
        // Uses its own manager instance, so this static method also works outside onUpdate.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }
}

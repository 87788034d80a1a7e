/*
 * Widget provider whose six callbacks each run the AppWidgetProvider default first and then write
 * a debug line when logging is enabled. It adds no widget behaviour of its own.
 */
package com.zalmetix.library.common.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalmetix.decatur.log.Log;

public class CommonWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		
		if (Log.isLoggingEnabled())
			Log.d("WidgetProvider", "onAppWidgetOptionsChanged()"); 
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		
		if (Log.isLoggingEnabled())
			Log.d("WidgetProvider", "onDeleted()"); 
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);

		if (Log.isLoggingEnabled())
			Log.d("WidgetProvider", "onDisabled()"); 
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);

		if (Log.isLoggingEnabled())
			Log.d("WidgetProvider", "onEnabled()"); 
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base onReceive dispatches update, delete, enable, disable and options broadcasts to
		// the matching callbacks. For those broadcasts the callback's log line therefore comes
		// before the onReceive line.
		super.onReceive(context, intent);
		
		if (Log.isLoggingEnabled())
			Log.d("WidgetProvider", "onReceive()"); 
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		if (Log.isLoggingEnabled())
			Log.d("WidgetProvider", "onUpdate()"); 
	}
}

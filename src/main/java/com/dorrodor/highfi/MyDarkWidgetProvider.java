package com.dorrodor.highfi;

import android.content.Context;
import android.widget.RemoteViews;

/**
 * The dark list widget: the same as MyWidgetProvider with dark layouts and no stripes.
 */
public class MyDarkWidgetProvider extends MyWidgetProvider {
	@Override
	protected RemoteViews buildViews(Context context, int appWidgetId) {
		return buildRemoteViews(context, appWidgetId);
	}

	public static RemoteViews buildRemoteViews(Context context, int appWidgetId) {
		return buildRemoteViews(context, appWidgetId, LayoutIds.widgetDark, false);
	}
}

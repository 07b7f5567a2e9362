package com.dorrodor.highfi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The light list widget. Each update redraws the widgets and queues WidgetRemoteFetchService to
 * refetch them at the stored interval.
 */
public class MyWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
		}
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WidgetRemoteFetchService.class,
				SettingsStore.getInstance(context).getWidgetUpdateInterval(), TimeUnit.MINUTES)
				.setConstraints(WidgetRemoteFetchService.buildNetworkConstraints())
				.addTag(WidgetRemoteFetchService.WORK_NAME)
				.build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(WidgetRemoteFetchService.WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
	}

	/** Deleted widgets leave the stored widget ids, so no later refresh fetches them. */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SettingsStore settings = SettingsStore.getInstance(context);
		int[] ids = settings.getWidgetIds();
		int kept = 0;
		for (int id : ids) {
			boolean deleted = false;
			for (int appWidgetId : appWidgetIds) {
				deleted |= id == appWidgetId;
			}
			if (!deleted) {
				ids[kept++] = id;
			}
		}
		settings.setWidgetIds(Arrays.copyOf(ids, kept));
	}

	protected RemoteViews buildViews(Context context, int appWidgetId) {
		return buildRemoteViews(context, appWidgetId);
	}

	public static RemoteViews buildRemoteViews(Context context, int appWidgetId) {
		return buildRemoteViews(context, appWidgetId, LayoutIds.widget, true);
	}

	/**
	 * The list rows come from WidgetService; a row tap fills the BrowserActivity template with the
	 * row's URL.
	 */
	static RemoteViews buildRemoteViews(Context context, int appWidgetId, int layoutId, boolean light) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		views.setTextViewText(ViewIds.widgetHeader, SettingsStore.getInstance(context).getWidgetCategoryName(appWidgetId));
		Intent service = new Intent(context, WidgetService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		service.putExtra("com.dorrodor.highfi.IS_LIGHT_WIDGET", light);
		// The data makes each widget's intent distinct, so each gets its own factory.
		service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(ViewIds.widgetList, service);
		PendingIntent template = PendingIntent.getActivity(context, appWidgetId, new Intent(context, BrowserActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		views.setPendingIntentTemplate(ViewIds.widgetList, template);
		return views;
	}
}

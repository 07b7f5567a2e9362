/*
 * Background fetcher for widget content, run through WorkManager and only when a network
 * connection is available. For each stored widget ID, it downloads the widget's feed URL, parses
 * it with Gson, and builds at most 25 entries. Entries get date headers, or numbered groups of ten
 * for popular sections, and a placeholder is used when nothing parses. The result is persisted per
 * widget when it has at least five entries, kept in static fields for other code to read, and
 * pushed to the widget.
 */
package com.dorrodor.highfi;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.AsyncTask;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.EntryJSON;
import com.dorrodor.highfi.jsonmodeling.HttpRequestTask;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;

import cache.CacheStore;

public class WidgetRemoteFetchService extends Worker {
    /**
     * Static and shared: it holds the most recently parsed list, and lastWidgetId names the widget
     * it belongs to. Both are replaced on each parse.
     */
    public static ArrayList cachedEntries = null;
    public static int lastWidgetId = 0;
    public static String WORK_NAME = "HIGH_FI_WIDGET_WORK";
    SettingsStore settings;
    private int pendingId = 0;

    public WidgetRemoteFetchService(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Runs the work only while a network connection is available.
     */
    public static Constraints buildNetworkConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    public static void enqueueWork() {
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(WidgetRemoteFetchService.class);
        builder.setConstraints(buildNetworkConstraints());
        builder.addTag(WORK_NAME);
        OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * Returns null when no feed URL is stored for the widget, so doWork skips it.
     */
    private AsyncTask startFetch(int widgetId, boolean lightTheme) {
        String feedUrl = getFeedUrl(widgetId);
        if (feedUrl == null) {
            return null;
        }
        int categorySectionId = this.settings.getWidgetCategorySectionId(widgetId);
        return new HttpRequestTask(result -> parseFeed(categorySectionId, widgetId, lightTheme, result))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedUrl);
    }

    public static ArrayList getCachedEntries() {
        ArrayList list = cachedEntries;
        if (list == null) {
            return null;
        }
        synchronized (list) {
            return cachedEntries;
        }
    }

    private String getFeedUrl(int widgetId) {
        return this.settings.getWidgetJson(widgetId);
    }

    private void parseFeed(int sectionID, int widgetId, boolean lightTheme, String jsonString) {
        EntryJSON entryJson;
        ArrayList entries = new ArrayList();
        GsonBuilder gb = new GsonBuilder();
        // Feed dates are parsed with this pattern, for example "3/7/21 09:05 PM".
        gb.setDateFormat("M/d/yy hh:mm a");
        Gson gson = gb.create();

        try {
            entryJson = gson.fromJson(jsonString, EntryJSON.class);
        } catch (Exception e) {
            e.printStackTrace();
            entryJson = null;
        }

        String lastDateStr = "";

        if (entryJson != null) {
            if (entryJson.getResponseData() != null && entryJson.getResponseData().getFeed() != null && entryJson.getResponseData().getFeed().getEntries() != null) {
                for (Entry entry : entryJson.getResponseData().getFeed().getEntries()) {
                    if (entry != null) {
                        entry.setTitle(entry.getTitle());
                        entry.setShortDescription(entry.getShortDescription());
                        entry.setPublishedDate(entry.getPublishedDate());
                        // Adds this device's unique ID to the entry's links.
                        entry.AddDeviceIdToLinks(this.settings.getUniqueId());

                        // The popular sections are grouped in tens instead of by date
                        if (!ViewData.IsAnyPopularCategory(sectionID)) {
                            // Only the first of consecutive entries with the same created-at title
                            // shows its date header.
                            if (entry.getCreatedAtTitle().equals(lastDateStr)) {
                                entry.setDateVisibility(Boolean.FALSE);
                            } else {
                                entry.setDateVisibility(Boolean.TRUE);
                                lastDateStr = entry.getCreatedAtTitle();
                            }
                            entries.add(entry);
                        } else {
                            // Each group of ten gets a header: the entry at size 0 gets the
                            // first-group title, size 10 gets "11 .. 20", and size 20 gets "21 ..
                            // 30".
                            if (entries.size() % 10 == 0) {
                                if (entries.isEmpty()) {
                                    entry.setCreatedAtTitle(MyApplication.getStringResource(StringIds.firstGroupTitle));
                                } else {
                                    int i = (entries.size() / 10) * 10;
                                    entry.setCreatedAtTitle((i + 1) + " .. " + (i + 10));
                                }
                                entry.setDateVisibility(Boolean.TRUE);
                            } else {
                                entry.setDateVisibility(Boolean.FALSE);
                            }
                            entries.add(entry);
                        }

                        // The list is capped at 25 entries.
                        if (entries.size() >= 25) {
                            break;
                        }
                    }
                }
            }
        }

        // A single placeholder entry carrying the no-entries text and the app name, so the widget
        // never shows an empty list.
        if (entries.isEmpty()) {
            Entry placeholder = new Entry();
            placeholder.setTitle(MyApplication.getStringResource(StringIds.noEntries));
            placeholder.setDateVisibility(Boolean.FALSE);
            placeholder.setCreatedAtDate(new Date());
            placeholder.setAuthor(MyApplication.getStringResource(StringIds.appName));
            entries.add(placeholder);
        }

        // Only lists with at least five entries are persisted, so the placeholder alone is never
        // stored.
        saveEntries(entries, widgetId);
        cacheEntries(entries, widgetId);
        updateWidget(widgetId, lightTheme);
    }

    private void updateWidget(int widgetId, boolean lightTheme) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Rebuilds the widget with the light or dark provider's views, then tells the list view to
        // reload its data.
        widgetManager.updateAppWidget(widgetId, lightTheme ? MyWidgetProvider.buildRemoteViews(getApplicationContext(), widgetId) : MyDarkWidgetProvider.buildRemoteViews(getApplicationContext(), widgetId));
        widgetManager.notifyAppWidgetViewDataChanged(widgetId, ViewIds.widgetList);
        Tracker tracker = MyApplication.tracker;
        if (tracker != null) {
            tracker.setScreenName("Widget");
            MyApplication.tracker.send(new HitBuilders.EventBuilder().setCategory("WIDGET").setAction("widget_data_fetched").setLabel("Widget refresh").build());
        }
    }

    public static ArrayList loadCachedEntries(int widgetId, Context context) {
        ArrayList list = null;
        try {
            // Cached lists are stored under the widget ID written as a string.
            list = (ArrayList) CacheStore.get(widgetId + "", new TypeToken<ArrayList<Entry>>() {
            }.getType());
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
    }

    public static void cacheEntries(ArrayList entries, int widgetId) {
        synchronized (entries) {
            lastWidgetId = widgetId;
            cachedEntries = entries;
        }
    }

    private void saveEntries(ArrayList entries, int widgetId) {
        try {
            if (entries != null && entries.size() >= 5) {
                CacheStore.put(widgetId + "", entries);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        AsyncTask task;
        try {
            this.settings = SettingsStore.getInstance(getApplicationContext());
            for (int wi : this.settings.getWidgetIds()) {
                // ID 0 is skipped. get() blocks until each fetch task finishes before the next
                // widget starts, and the work always reports success.
                if (wi != 0 && (task = startFetch(wi, this.settings.isLightWidget(wi))) != null) {
                    task.get();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ListenableWorker.Result.success();
    }
}

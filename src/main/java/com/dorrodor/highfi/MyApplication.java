package com.dorrodor.highfi;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orm.SugarContext;

import cache.CacheStore;

/**
 * Sets up the favourites database, the cache store, analytics, the image loader and WorkManager
 * once per process.
 */
public class MyApplication extends Application {
    public static Tracker tracker;
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SugarContext.init(this);
        CacheStore.init(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        initImageLoader(this);
        // The widget worker needs WorkManager; the process name lets it run work in this process.
        WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
    }

    public static String getStringResource(int id) {
        return instance.getString(id);
    }

    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public Tracker getTracker() {
        return tracker;
    }
}

/*
 * Static helpers for converting screen measurements, sorting URLs into media or placeholder pages,
 * and sending a background HTTP request whose response is ignored.
 */
package com.dorrodor.highfi;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.dorrodor.highfi.jsonmodeling.HttpRequestTask;

import java.util.Locale;

public abstract class AppUtils {
    public static int getActionBarHeight(Activity activity) {
        int height = 0;
        TypedValue typedValue = new TypedValue();
        // Returns 0 when the theme does not resolve actionBarSize.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            height = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        return height;
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline; for example, 10 dp at 480 dpi gives 10 ×
        // 3 = 30 px.
        return dp * (((float) context.getResources().getDisplayMetrics().densityDpi) / 160.0f);
    }

    public static boolean isMediaUrl(String url) {
        url = url.toLowerCase(Locale.getDefault());
        // Only suffixes are checked, so a media URL followed by a query string returns false; the
        // last two checks match anywhere in the lowercased URL.
        return url.endsWith(".mpg") ? true : url.endsWith(".mp4") ? true : url.endsWith(".avi") ? true : url.endsWith(".mov") ? true : url.endsWith(".wmv") ? true : url.endsWith(".divx") ? true : url.endsWith(".3gp") ? true : url.endsWith(".moov") ? true : url.endsWith(".swf") ? true : url.endsWith(".3g2") ? true : url.endsWith(".flv") ? true : url.contains("pixel.png") ? true : url.contains("404.html") ? true : false;
    }

    public static void fetchUrlInBackground(String url) {
        // Runs on the shared thread pool instead of the serial AsyncTask queue; the response goes
        // to discardMessage, which does nothing with it.
        new HttpRequestTask(response -> discardMessage(response)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private static void discardMessage(String message){

    }
}

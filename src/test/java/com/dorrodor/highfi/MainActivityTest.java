/*
 * Checks the main screen's start-up: the tabs built from the server's categories, a lone favourite
 * that keeps the latest tab, concurrent loads that fill the category list only once, and reuse of
 * the cached category list on a later start or when the server can't be reached. Each test builds
 * MainActivity with Robolectric and polls until ViewData's loading flag clears. The cache tests
 * mimic a restart in firstStartThenNewProcess. It replaces the ViewData and EventBus singletons
 * and clears SettingsStore's instance while preferences and cache files stay, so the second start
 * has to read from them. ItemListTest also imports tab.
 */
package com.dorrodor.highfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.TabItem;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.ui.categories.ItemListFragment;
import cache.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    @Test
    public void firstStartShowsServerCategoriesAsTabsWithTheirEntries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("tabs to load", () -> !ViewData.getInstance().isLoading());

        List<String> titles = new ArrayList<>();
        for (TabItem item : ViewData.getInstance().getTabItems()) {
            titles.add(item.getTitle());
        }
        // Latest and popular of the region's language, then its highlight category.
        assertEquals(List.of("Latest News", "Most Popular", "Election Special"), titles);
        // Four pager pages for three tabs: page 0 is the category list, so tab i sits on page i +
        // 1.
        assertEquals(4, activity.getViewPager().getAdapter().getCount());
        assertEquals("Latest News", activity.getViewPager().getAdapter().getPageTitle(1));

        ItemListFragment firstTab = tab(activity, 1);
        ListAdapter rows = firstTab.getListAdapter();
        assertEquals("Chipmaker unveils faster processor", ((Entry) rows.getItem(0)).getTitle());
        // The first entry's date line is shown.
        assertTrue(((Entry) rows.getItem(0)).getDateVisibility());
        // The latest list was fetched from the English host's private JSON endpoint.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("en.news.example/news/json-private")));
    }

    @Test
    public void aSingleFavouriteThatIsTheLatestSectionKeepsItsTab() {
        // Pivot 10, the latest section, is saved as the only favourite before the screen starts.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setPivotsFromIds(List.of(10));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("tabs to load", () -> !ViewData.getInstance().isLoading());
        assertEquals("Latest News", activity.getViewPager().getAdapter().getPageTitle(1));
    }

    @Test
    public void loadsStartedAtOnceFillTheCategoryListOnce() throws Exception {
        ViewData data = ViewData.getInstance();
        // Two load tasks on the same ViewData run in parallel on the thread pool. get() waits for
        // each one and rethrows any failure from its background work.
        List<ViewData.LoadDataTask> tasks = List.of(data.new LoadDataTask(null), data.new LoadDataTask(null));
        tasks.forEach(t -> t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ViewData.TabInfo(-1, 0)));
        for (ViewData.LoadDataTask task : tasks) {
            task.get();
        }
        // 24 rather than 48 shows the second load did not append another copy of the categories.
        assertEquals(24, data.getCategories().size());
    }

    @Test
    public void secondStartWithinTenMinutesTakesTheCategoriesFromTheCache() throws Exception {
        firstStartThenNewProcess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("second start", () -> !ViewData.getInstance().isLoading());

        // No act=list request went out, so the category list was read from the cache that the
        // first start wrote.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("act=list")));
        assertEquals("Election Special", activity.getViewPager().getAdapter().getPageTitle(3));
        // Tab 0 (even) has the ad row after its fifth entry; the popular tab 1 (odd) none, but rank headers.
        assertTrue(row(activity, 1, 5).isAd());
        // Index 10 of the popular tab is the rank header for ranks 11 to 20, and its date line is
        // visible.
        Entry eleventh = row(activity, 2, 10);
        assertEquals("11 .. 20", eleventh.getCreatedAtTitle());
        assertTrue(eleventh.getDateVisibility());
        // No row of the popular tab is an ad.
        ListAdapter popular = tab(activity, 2).getListAdapter();
        for (int i = 0; i < popular.getCount(); i++) {
            assertFalse(((Entry) popular.getItem(i)).isAd());
        }
    }

    @Test
    public void categoriesComeFromTheCacheWhenTheirFetchFails() throws Exception {
        firstStartThenNewProcess();
        // Eleven minutes later, the server can't be reached: no TLS connection is trusted.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication())
                .setCategoriesFetchedDate(new Date(System.currentTimeMillis() - 11 * 60000));
        SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Initialised with an empty trust manager array, this context accepts no server
        // certificate, so HTTPS requests cannot complete.
        SSLContext offline = SSLContext.getInstance("TLS", "SunJSSE");
        offline.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(offline.getSocketFactory());
        MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("start without server", () -> !ViewData.getInstance().isLoading());
        } finally {
            // Restored in finally, so a failed start can't leave later tests without a working
            // connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(online);
        }
        // The full category list still comes from the cache.
        assertEquals(24, ViewData.getInstance().getCategories().size());
        assertEquals("Election Special", activity.getViewPager().getAdapter().getPageTitle(3));

        // With no server, the latest tab shows only the placeholder entry.
        assertEquals("No news found", row(activity, 1, 0).getTitle());
        // Back online, a refresh replaces the short "no news" list rather than merging into it.
        shadowOf(activity).clickMenuItem(DrawableIds.actionRefresh);
        waitFor("refresh", () -> !ViewData.getInstance().isLoading());
        assertEquals("Chipmaker unveils faster processor", row(activity, 1, 0).getTitle());
    }

    /** A later start is a new process: fresh singletons, but the same preferences and cache files. */
    private void firstStartThenNewProcess() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits both for the load and for the category cache entry, since that entry is what the
        // next start must read.
        waitFor("first start and its cache", () -> !ViewData.getInstance().isLoading()
                && CacheStore.contains(ViewData.CATEGORIES_CACHE));
        Field data = ViewData.class.getDeclaredField("instance");
        data.setAccessible(true);
        // A new ViewData replaces the static instance, dropping the categories and tabs held in
        // memory.
        data.set(null, new ViewData());
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the default bus set to null, the next EventBus.getDefault() builds a new bus that
        // has none of the old subscribers or sticky events.
        bus.set(null, null);
        // Drops the settings singleton, so the next getInstance call has to create another.
        SettingsStore.instance = null;
        // Cleared so the checks after the restart see only the second start's requests.
        server.clearRequests();
    }

    /**
     * Finds a pager page's fragment by its switcher tag. Page 0 holds the category list, so this
     * cast fits pages from 1 on.
     */
    static ItemListFragment tab(MainActivity activity, int page) {
        return (ItemListFragment) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + ViewIds.pager + ":" + page);
    }

    static Entry row(MainActivity activity, int page, int position) {
        return (Entry) tab(activity, page).getListAdapter().getItem(position);
    }
}

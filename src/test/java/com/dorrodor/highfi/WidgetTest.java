/*
 * Robolectric tests of the home-screen widgets. They cover the configuration activity that stores
 * a widget's choices in SettingsStore, the providers that draw each widget and queue one periodic
 * WorkManager refresh, and that refresh, which fetches every stored widget's feed into the cache.
 * They also check the rows WidgetService's factory builds from that cache and that deleting a
 * widget removes its id. Each test gets a fresh settings store and widget-manager shadow from
 * freshWidgets. Three tests share the three-widget setup of bindAndUpdate and wait on
 * WidgetRemoteFetchService.lastWidgetId to know a refresh pass has reached its last widget.
 */
package com.dorrodor.highfi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SettingsStore settings;
    /**
     * Robolectric's AppWidgetManager shadow; getViewFor gives the view a provider last drew for an
     * id, which the tests read back.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void freshWidgets() {
        settings = SettingsStore.getInstance(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Cancels the queued refreshes and waits for the running ones, which WorkManager may start
     * more than once after the providers' updates, so that none fetches during a later step.
     */
    @After
    public void stopRefreshes() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // Blocking on the operation's result makes sure the cancellation is recorded before the
        // executor is checked.
        workManager.cancelAllWork().getResult().get();
        // The cast assumes the WorkManager configuration uses a ThreadPoolExecutor and fails with
        // a ClassCastException otherwise.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) workManager.getConfiguration().getExecutor();
        // Equal completed and scheduled task counts mean no refresh is running or queued on that
        // pool.
        waitFor("running refreshes", () -> executor.getCompletedTaskCount() == executor.getTaskCount());
    }

    @Test
    public void configListsCachedCategoriesAndStoresTheChoice() throws Exception {
        // Launching MainActivity loads the categories, and configuration can only list them once
        // they are cached under "Categories_cache".
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("categories cache", () -> !ViewData.getInstance().isLoading() && CacheStore.contains("Categories_cache"));
        // Storing section 105 for widget 5 first is what the assertion on the selected item
        // expects to turn into the preselected Technology category.
        settings.setWidgetCategorySectionId(5, 105);
        // The dark configuration activity is a WidgetConfigActivity, and saving from it stores the
        // widget as not light, as checked further down.
        WidgetConfigActivity config = Robolectric.buildActivity(DarkWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
        // The spinner's adapter is set after an asynchronous load, so the test waits for it rather
        // than reading it at once.
        waitFor("categories", () -> config.categorySpinner.getAdapter() != null);
        // English and Finnish without their highlight categories (24 cached)
        assertEquals(22, config.categorySpinner.getAdapter().getCount());
        assertEquals("Technology", ((Category) config.categorySpinner.getSelectedItem()).getTitle());

        config.thumbnailsCheckBox.setChecked(true);
        // The picker value is not stored as is: 3 here becomes an interval of 60 minutes, as
        // asserted below.
        config.intervalPicker.setValue(3);
        config.findViewById(ViewIds.saveButton).performClick();
        assertEquals("TECHNOLOGY", settings.getWidgetCategoryName(5));
        assertEquals(105, settings.getWidgetCategorySectionId(5));
        // The stored feed URL must equal what FeedUrls builds for the same selected category and
        // settings.
        assertEquals(api.FeedUrls.forCategory((Category) config.categorySpinner.getSelectedItem(), settings), settings.getWidgetJson(5));
        assertTrue(settings.getWidgetJson(5).startsWith("https://en.news.example/technology/json-private?"));
        assertTrue(settings.isShowThumbnailsInWidget(5));
        assertEquals(60, settings.getWidgetUpdateInterval());
        assertFalse(settings.isLightWidget(5));
        assertEquals(5, settings.getWidgetIds()[0]);
        // The activity hands the widget id back with RESULT_OK, which a launcher needs to keep the
        // new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(5, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
        // Saving queues exactly one refresh under the shared work tag.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(WidgetRemoteFetchService.WORK_NAME).get().size());

        // Without a widget id there is nothing to configure.
        assertTrue(Robolectric.buildActivity(WidgetConfigActivity.class).setup().get().isFinishing());
    }

    @Test
    public void configWithoutCachedCategoriesSaysSoAndCloses() {
        // This test never launches MainActivity, so no categories are cached and the activity is
        // expected to toast and finish by itself.
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
        waitFor("finish", config::isFinishing);
        assertEquals(app.getString(StringIds.noCategories), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDrawsWidgetsAndTheQueuedRefreshFetchesTheirFeeds() throws Exception {
        // With lightLast false the stored order is light, dark, unreadable, so a refresh pass ends
        // on ids[2].
        int[] ids = bindAndUpdate(false);
        assertEquals("TECHNOLOGY", ((TextView) widgets.getViewFor(ids[0]).findViewById(ViewIds.widgetHeader)).getText());
        assertEquals("MOST POPULAR", ((TextView) widgets.getViewFor(ids[1]).findViewById(ViewIds.widgetHeader)).getText());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WidgetRemoteFetchService.WORK_NAME).get();
        assertEquals(1, work.size());
        String workId = work.get(0).getId().toString();
        // The interval comes from setWidgetUpdateInterval(45) in bindAndUpdate: 45 minutes is
        // 2,700,000 ms. The WorkSpec is read through supplyAsync so the database query runs on a
        // pool thread, not the test thread.
        assertEquals(TimeUnit.MINUTES.toMillis(45), (long) CompletableFuture.supplyAsync(() ->
                WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(workId).intervalDuration).get());

        // lastWidgetId reaching the last stored widget means the pass has fetched all three feeds.
        waitFor("refresh", () -> WidgetRemoteFetchService.lastWidgetId == ids[2]);
        ArrayList<Entry> technology = WidgetRemoteFetchService.loadCachedEntries(ids[0], app);
        assertEquals(10, technology.size());
        assertEquals("Chipmaker unveils faster processor", technology.get(0).getTitle());
        for (int i = 0; i < technology.size(); i++) {
            // A date header shows on the first row and wherever the created-at title changes. For
            // example, titles A, A, B give visibilities true, false, true.
            assertEquals(i == 0 || !technology.get(i).getCreatedAtTitle().equals(technology.get(i - 1).getCreatedAtTitle()),
                    technology.get(i).getDateVisibility());
        }
        ArrayList<Entry> popular = WidgetRemoteFetchService.loadCachedEntries(ids[1], app);
        assertEquals(25, popular.size());
        List<String> ranks = new ArrayList<>();
        for (Entry entry : popular) {
            // Only rows that show their header are collected, giving one title per rank group of
            // the 25 popular entries.
            if (entry.getDateVisibility()) {
                ranks.add(entry.getCreatedAtTitle());
            }
        }
        assertEquals(List.of("TOP 10", "11 .. 20", "21 .. 30"), ranks);
        // Redrawn: the lists now hold the fetched rows.
        assertEquals(10, list(ids[0]).getAdapter().getCount());
        assertEquals(25, list(ids[1]).getAdapter().getCount());

        // The last widget handled was the unreadable one: the entries come back as a single
        // placeholder row, and nothing was cached under its id.
        ArrayList<Entry> unreadable = WidgetRemoteFetchService.getCachedEntries();
        assertEquals(1, unreadable.size());
        assertEquals(app.getString(StringIds.noEntries), unreadable.get(0).getTitle());
        assertFalse(CacheStore.contains(ids[2] + ""));
    }

    @Test
    public void rowsShowCachedEntriesWithoutHiddenSourcesAndOpenTheArticle() throws Exception {
        // With lightLast true the stored order is dark, unreadable, light, so the wait below is on
        // ids[0].
        int[] ids = bindAndUpdate(true);
        waitFor("refresh", () -> WidgetRemoteFetchService.lastWidgetId == ids[0]);
        // Source 1004 is hidden and favicons are turned on for the dark widget by writing the raw
        // preference keys, which the rows factory then reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("Filtered_news_sources", Set.of("1004"))
                .putBoolean("ShowFaviconsInWidget" + ids[1], true).commit();
        settings.setShowThumbnailsInWidget(ids[0], true);

        List<String> expected = new ArrayList<>();
        // The expected titles keep the cache's order and drop source 1004, as the factory is
        // expected to.
        ArrayList<Entry> cached = WidgetRemoteFetchService.loadCachedEntries(ids[0], app);
        for (Entry entry : cached) {
            if (entry.getSourceID() != 1004) {
                expected.add(entry.getTitle());
            }
        }
        // The category's 10 entries, fetched last, less the hidden source's 2
        List<RemoteViews> rows = rows(ids[0]);
        List<String> titles = new ArrayList<>();
        for (RemoteViews row : rows) {
            titles.add(((TextView) apply(row).findViewById(DrawableIds.widgetTitle)).getText().toString());
        }
        // 10 cached entries less the 2 from source 1004 gives 8.
        assertEquals(8, titles.size());
        assertEquals(expected, titles);

        View first = apply(rows.get(0));
        View second = apply(rows.get(1));
        // The author text starts with the entry's author and ", ", followed by further text that
        // is not checked here.
        assertTrue(((TextView) first.findViewById(DrawableIds.widgetAuthor)).getText().toString().startsWith(cached.get(0).getAuthor() + ", "));
        assertEquals("JUST NOW", ((TextView) first.findViewById(DrawableIds.widgetDateTitle)).getText());
        // The first two light rows differ in background, off-white then white.
        assertEquals(0xfff4f4ef, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(0xffffffff, ((ColorDrawable) second.getBackground()).getColor());
        assertEquals(-1, thumbnailResource(first)); // the loaded picture

        // The row keeps its fill-in intent as a RemoteResponse tag, and the list's tag holds the
        // template PendingIntent. Sending the template with the fill-in intent does what a host's
        // click on the row would.
        RemoteViews.RemoteResponse click = (RemoteViews.RemoteResponse) first.getTag(com.android.internal.R.id.fillInIntent);
        ((PendingIntent) list(ids[0]).getTag()).send(app, 0, click.getLaunchOptions(first).first);
        // The started activity is read from the application's shadow, since the PendingIntent is
        // sent with the application context.
        Intent opened = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        // "Chipmaker unveils faster processor"; the mobile setting is on by default: the mobile
        // page, and the AMP page as data.
        assertEquals("https://en.news.example/m/article/10027", opened.getStringExtra("com.dorrodor.highfi.EXTRA_LIST_VIEW_ROW_URL"));
        assertEquals("https://en.news.example/amp/article/10027", opened.getDataString());

        // The dark widget: no stripes; with favicons on, the favicon service (out of reach here)
        // instead of the entry's picture, so the placeholder; a header only where it changes.
        List<RemoteViews> darkRows = rows(ids[1]);
        View dark = apply(darkRows.get(0));
        assertNull(dark.getBackground());
        assertEquals(DimenIds.placeholderImage, thumbnailResource(dark));
        assertEquals("TOP 10", ((TextView) dark.findViewById(DrawableIds.widgetDateTitle)).getText());
        // The second dark row shares the first row's rank group, so its header is hidden.
        assertEquals(View.GONE, apply(darkRows.get(1)).findViewById(DrawableIds.widgetDateTitle).getVisibility());
    }

    @Test
    public void aDeletedWidgetLeavesTheStoredIdsAndIsNotFetchedAgain() throws Exception {
        int[] ids = bindAndUpdate(false);
        waitFor("refresh", () -> WidgetRemoteFetchService.lastWidgetId == ids[2]);
        // Stopping the periodic refresh here, and draining any running fetch, leaves only the
        // explicit enqueue below to make requests; the @After call runs again at the end.
        stopRefreshes();
        // As the AppWidgetManager tells the provider when the dark widget is removed from the home screen.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, MyDarkWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
        // Idling the main looper delivers the broadcast, so the provider's deletion handling runs
        // before the ids are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The remaining ids keep their stored order with the dark widget's id taken out.
        assertArrayEquals(new int[]{ids[0], ids[2]}, settings.getWidgetIds());

        // Clearing the log and resetting lastWidgetId makes the wait and the request checks below
        // see only the next pass.
        server.clearRequests();
        WidgetRemoteFetchService.lastWidgetId = 0;
        WidgetRemoteFetchService.enqueueWork();
        waitFor("next refresh", () -> WidgetRemoteFetchService.lastWidgetId == ids[2]);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("en.news.example/technology/json-private")));
        // The dark widget's feed was the only one under top/, so no such request shows its id is
        // no longer fetched.
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("en.news.example/top/")));
    }

    /**
     * Binds a light, a dark and a widget with an unreadable feed, stored as WidgetConfigActivity
     * stores them (the light one fetched first or last), and updates them through their providers.
     */
    private int[] bindAndUpdate(boolean lightLast) {
        // WorkManager's CONNECTED constraint needs a validated network.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        widgets.setAlwaysRecreateViewsDuringUpdate(true); // a redraw rebinds the list as a host does
        // Two widgets use the light provider and layout and one uses the dark ones; the ids come
        // from the shadow in creation order.
        int[] ids = {widgets.createWidget(MyWidgetProvider.class, LayoutIds.widget),
                widgets.createWidget(MyDarkWidgetProvider.class, LayoutIds.widgetDark),
                widgets.createWidget(MyWidgetProvider.class, LayoutIds.widget)};
        String[] names = {"TECHNOLOGY", "MOST POPULAR", "NOWHERE"};
        // The "nowhere" feed gives the third widget a URL that yields no readable list.
        String[] feeds = {"technology/json-private?t=123", "top/json-private?t=123", "nowhere"};
        int[] sections = {105, 11, 100};
        for (int i = 0; i < 3; i++) {
            settings.setWidgetCategoryName(ids[i], names[i]);
            settings.setWidgetCategorySectionId(ids[i], sections[i]);
            settings.setWidgetJson(ids[i], "https://en.news.example/" + feeds[i]);
        }
        // Only the dark widget is marked not light; the others are left to the stored default.
        settings.setLightWidget(ids[1], false);
        // The stored order is the order a refresh pass fetches in, which decides which id the
        // tests wait on.
        settings.setWidgetIds(lightLast ? new int[]{ids[1], ids[2], ids[0]} : ids);
        settings.setWidgetUpdateInterval(45);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // onUpdate is called directly on each provider with the ids it owns, as AppWidgetManager
        // would, which draws the widgets and queues the refresh.
        widgets.getAppWidgetProviderFor(ids[0]).onUpdate(app, manager, new int[]{ids[0], ids[2]});
        widgets.getAppWidgetProviderFor(ids[1]).onUpdate(app, manager, new int[]{ids[1]});
        return ids;
    }

    private ListView list(int id) {
        return widgets.getViewFor(id).findViewById(ViewIds.widgetList);
    }

    /** The rows of the widget's list, asked for off the main thread as a host asks. */
    private List<RemoteViews> rows(int id) throws Exception {
        // The service intent the drawn list was bound with is read from the ListView's private
        // remote adapter field and method through reflection.
        Intent bound = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(list(id), "mRemoteAdapter"),
                "getRemoteViewsServiceIntent");
        // WidgetService is built with that same intent, so the factory reads the settings of the
        // widget the intent names.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, bound).create().get()
                .onGetViewFactory(bound);
        return CompletableFuture.supplyAsync(() -> {
            List<RemoteViews> rows = new ArrayList<>();
            // getCount is asked again on each pass of the loop, as a host may, so a count that
            // changes mid-loop changes the number of rows.
            for (int i = 0; i < factory.getCount(); i++) {
                rows.add(factory.getViewAt(i));
            }
            return rows;
        }).get();
    }

    private View apply(RemoteViews row) {
        // Without this flag a row's fill-in click response is not kept as a view tag, and the
        // click test would find no tag to read.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        // A parent FrameLayout supplies layout params while the row is inflated.
        return row.apply(app, new FrameLayout(app));
    }

    private static int thumbnailResource(View row) {
        // Robolectric gives -1 here for a drawable that was not created from a resource id, such
        // as a loaded bitmap.
        return shadowOf(((ImageView) row.findViewById(DrawableIds.widgetThumbnail)).getDrawable()).getCreatedFromResId();
    }
}

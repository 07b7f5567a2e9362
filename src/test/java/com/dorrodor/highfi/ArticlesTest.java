/*
 * Tests the article list, the in-app browser, favourites, the custom-tab share button and Entry's
 * URL and date helpers, against the news server that AppTest starts. firstTab() builds
 * MainActivity and waits for loading, tap() and longPress() act on its first tab's list, and
 * shared() reads the Intent held by the browser's share provider. Settings are changed through
 * setPref, the same preferences the settings screen writes. The favourites tests also count
 * view-pager pages: four normally and five once a favourite exists.
 */
package com.dorrodor.highfi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;

import app.ui.categories.ItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Opening articles (J6), the in-app browser (J7), favourites (J8), custom-tab share (J15). */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by firstTab(); tests that skip it leave it null.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /** The first tab's list once loaded; row 0 is the toolbar placeholder, row 1 the newest entry. */
    private ListView firstTab() {
        // setup() runs the activity through create, start and resume; the wait drives the main
        // looper until ViewData stops loading.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        waitFor("tabs", () -> !ViewData.getInstance().isLoading());
        return tab().getListView();
    }

    private ItemListFragment tab() {
        return MainActivityTest.tab(main, 1);
    }

    /** As the settings screen leaves it. */
    private void setPref(String key, boolean on) {
        // commit() writes before returning, and loadCache then makes the store read the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
        SettingsStore.getInstance(app).loadCache();
    }

    private Intent tap(ListView list, int row) {
        // Position and id are both the row; the result is the next activity started, or null if
        // none.
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(main).getNextStartedActivity();
    }

    private ActionMode longPress(ListView list) throws Exception {
        // The long-click listener is called directly on row 1; the action mode it opens is a
        // private field, read by reflection.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        Field mode = ItemListFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(tab());
    }

    private static boolean shown(Menu menu, int id) {
        return menu.findItem(id).isVisible();
    }

    private static Menu menu(BrowserActivity browser) {
        // The browser's toolbar carries the app-bar id, and its menu holds the favourite and share
        // items.
        return ((Toolbar) browser.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The Intent that the browser's ShareActionProvider holds. */
    private Intent shared() throws Exception {
        // ActivityChooserModel is not public, so its static get is reached by reflection with the
        // history file ShareActionProvider uses by default.
        Method get = Class.forName("androidx.appcompat.widget.ActivityChooserModel")
                .getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, app, "share_history.xml");
        Method intent = model.getClass().getMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(model);
    }

    private int pages() {
        // Four pages normally, five once a Favourites tab exists.
        return main.getViewPager().getAdapter().getCount();
    }

    @Test
    public void rowTapMarksVisitedTracksAndOpensBySettings() {
        ListView list = firstTab();
        Entry entry = (Entry) list.getItemAtPosition(1);
        String id = "" + entry.getArticleID();
        // JavaScript on, no custom-tab browser here: the custom tab falls back to the in-app browser.
        assertEquals(BrowserActivity.class.getName(), tap(list, 1).getComponent().getClassName());
        // A tap marks the entry visited and makes it the selected item.
        assertTrue(entry.isVisited());
        assertSame(entry, ViewData.getInstance().getSelectedItem());
        // The click tracker goes out on another thread, so the test waits for a request carrying
        // the article id, mobile=1 and a device id.
        waitFor("tracker", () -> server.requests().stream()
                .anyMatch(r -> r.startsWith("en.news.example/click?article=" + id + "&mobile=1&deviceID=")));

        setPref("Use_exbrowser", true);
        Intent view = tap(list, 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // With the external browser on, the tap views the amp URL.
        assertEquals("https://en.news.example/amp/article/" + id, view.getDataString());

        setPref("Use_exbrowser", false);
        setPref("Use_javascript", false);
        // With JavaScript off the in-app browser is still used.
        assertEquals(BrowserActivity.class.getName(), tap(list, 1).getComponent().getClassName());

        // Scans from row 1 to the first ad; the loaded list must hold one, or the scan runs off
        // its end.
        int ad = 1;
        while (!((Entry) list.getItemAtPosition(ad)).isAd()) ad++;
        // Tapping an ad starts nothing and leaves it unvisited.
        assertNull(tap(list, ad));
        assertFalse(((Entry) list.getItemAtPosition(ad)).isVisited());
    }

    @Test
    public void browserLoadsSharesNavigatesAndKeepsFavourites() throws Exception {
        ListView list = firstTab();
        String id = "" + ((Entry) list.getItemAtPosition(1)).getArticleID();
        // The title extra is added to test the browser's heading.
        Intent open = tap(list, 1).putExtra("Activity_title", "News - World");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        WebView web = browser.findViewById(DrawableIds.webView);
        ShadowWebView page = shadowOf(web);
        String article = "https://en.news.example/m/article/" + id;
        // The mobile article URL is loaded, with a Referer header.
        assertEquals(article, page.getLastLoadedUrl());
        assertEquals("http://news.example/app", page.getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("News - World", browser.getTitle());
        // The share Intent carries the title as subject and the mobile share URL as text.
        assertEquals("Chipmaker unveils faster processor", shared().getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://en.news.example/m/s/" + id, shared().getStringExtra(Intent.EXTRA_TEXT));

        // Favourites from the browser menu; MainActivity shows the tab when it resumes.
        assertTrue(shown(menu(browser), DrawableIds.actionAddFavorite));
        assertFalse(shown(menu(browser), DrawableIds.actionRemoveFavorite));
        shadowOf(browser).clickMenuItem(DrawableIds.actionAddFavorite);
        // The menu action posts work, so the looper runs before the database is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, "" + Entry.listAll(Entry.class).get(0).getArticleID());
        assertTrue(shown(menu(browser), DrawableIds.actionRemoveFavorite));
        assertFalse(shown(menu(browser), DrawableIds.actionAddFavorite));
        // Pausing and resuming MainActivity makes it rebuild its pages, now five.
        mainController.pause().resume();
        assertEquals(5, pages());
        shadowOf(browser).clickMenuItem(DrawableIds.actionRemoveFavorite);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Entry.listAll(Entry.class).size());
        assertTrue(shown(menu(browser), DrawableIds.actionAddFavorite));
        mainController.pause().resume();
        // Removing the favourite brings the pages back to four.
        assertEquals(4, pages());

        // A link followed inside the page.
        String other = "https://en.news.example/article/10001";
        page.pushEntryToHistory(article);
        page.pushEntryToHistory(other);
        // Once the page reports finishing the other URL, the share Intent switches to that URL and
        // drops the subject.
        page.getWebViewClient().onPageFinished(web, other);
        assertEquals(other, shared().getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shared().getStringExtra(Intent.EXTRA_SUBJECT));
        // Open in browser views the current page, not the first article.
        shadowOf(browser).clickMenuItem(DrawableIds.actionOpenInBrowser);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());

        browser.onBackPressed();
        // Back steps to the previous history entry instead of finishing.
        assertEquals(article, web.getUrl());
        assertFalse(browser.isFinishing());
        shadowOf(browser).clickMenuItem(android.R.id.home);
        // Home finishes the browser and starts MainActivity.
        assertTrue(browser.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browserFromWidgetRowLoadsItsUrlWithoutFavourites() throws Exception {
        String url = "https://en.news.example/m/article/10002";
        // Built from a widget row's URL extra, so no entry is selected and both favourite items
        // stay hidden.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class)
                        .putExtra("com.dorrodor.highfi.EXTRA_LIST_VIEW_ROW_URL", url)).setup().get();
        assertEquals(url, shadowOf((WebView) browser.findViewById(DrawableIds.webView)).getLastLoadedUrl());
        assertNull(ViewData.getInstance().getSelectedItem());
        assertFalse(shown(menu(browser), DrawableIds.actionAddFavorite));
        assertFalse(shown(menu(browser), DrawableIds.actionRemoveFavorite));
        assertEquals(url, shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressSavesAndDeletesFavouritesKeptOverARestart() throws Exception {
        ListView list = firstTab();
        Menu menu = longPress(list).getMenu();
        assertTrue(shown(menu, DrawableIds.actionSaveFavorite));
        assertFalse(shown(menu, DrawableIds.actionDeleteFavorite));
        ((MenuBuilder) menu).performIdentifierAction(DrawableIds.actionSaveFavorite, 0);
        // The saved favourite is the first row's entry.
        assertEquals("Chipmaker unveils faster processor", Entry.listAll(Entry.class).get(0).getTitle());
        assertEquals(5, pages());
        // The favourites tab appears as the fifth page.
        assertEquals("Favourites", main.getViewPager().getAdapter().getPageTitle(4));

        menu = longPress(list).getMenu();
        // The same row, now a favourite, offers delete instead of save.
        assertTrue(shown(menu, DrawableIds.actionDeleteFavorite));
        assertFalse(shown(menu, DrawableIds.actionSaveFavorite));
        ((MenuBuilder) menu).performIdentifierAction(DrawableIds.actionDeleteFavorite, 0);
        assertEquals(0, Entry.listAll(Entry.class).size());
        assertEquals(4, pages());

        ((MenuBuilder) longPress(list).getMenu()).performIdentifierAction(DrawableIds.actionSaveFavorite, 0);
        // A restart: fresh app singletons over the same database.
        Field data = ViewData.class.getDeclaredField("instance");
        // These resets repeat the ones in AppTest.freshApp, but the database is kept.
        data.setAccessible(true);
        data.set(null, new ViewData());
        Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        SettingsStore.instance = null;
        // firstTab() rebuilds the app state; the favourite comes back from the database.
        firstTab();
        assertEquals(5, pages());
        assertEquals("Favourites", main.getViewPager().getAdapter().getPageTitle(4));
        assertEquals("Chipmaker unveils faster processor",
                ViewData.getInstance().getTabItems().get(3).getItems().get(0).getTitle());
    }

    @Test
    public void customTabShareActionSharesThePageUrl() throws Exception {
        firstTab();
        // The prepared custom-tab Intent is a private field, read by reflection.
        Field built = ItemListFragment.class.getDeclaredField("customTabsIntent");
        built.setAccessible(true);
        // The action button's PendingIntent sits in the Intent's action-button bundle.
        PendingIntent button = ((CustomTabsIntent) built.get(tab())).intent
                .getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE)
                .getParcelable(CustomTabsIntent.KEY_PENDING_INTENT);
        String url = "https://en.news.example/m/article/10027";
        // As a browser sends it: the page URL filled in as the data.
        button.send(app, 0, new Intent().setData(Uri.parse(url)));
        // Sending is delivered through the looper, so it runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The button opens a chooser wrapping ACTION_SEND with the page URL as text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void entryUrlsFallBackAndDeviceIdIsAddedOnce() {
        Entry e = new Entry();
        e.setOriginalURL("https://x/a/1");
        e.setOriginalMobileURL("https://x/m/a/1");
        e.setAmpURL("https://x/amp/a/1");
        e.setLink("x/click?a=1");
        e.setMobileLink("https://x/click?a=1&m=1");
        e.setShareURL("https://x/s/1");
        e.setMobileShareURL("https://x/m/s/1");
        SettingsStore settings = SettingsStore.getInstance(app); // mobile URLs on by default
        // With both flags the amp URL wins; the first flag alone gives the mobile original, the
        // second alone the desktop original.
        assertEquals("https://x/amp/a/1", e.getPreferredUrl(true, true));
        assertEquals("https://x/m/a/1", e.getPreferredUrl(true, false));
        assertEquals("https://x/a/1", e.getPreferredUrl(false, true));
        assertEquals("https://x/m/s/1", e.getPreferredShareUrl(settings));
        // With no click-tracking link the tracker is the mobile link; a set one overrides it.
        assertEquals("https://x/click?a=1&m=1", e.getTrackerUrl(settings));
        e.setClickTrackingLink("https://x/t/1");
        assertEquals("https://x/t/1", e.getTrackerUrl(settings));
        e.setClickTrackingLink(null);
        e.AddDeviceIdToLinks("a b/c");
        e.AddDeviceIdToLinks("a b/c");
        // The device id is URL-encoded (space as +, slash as %2F) and added only once though
        // called twice.
        assertEquals("https://x/click?a=1&m=1&deviceID=a+b%2Fc", e.getMobileLink());

        setPref("Use_mobile_URL", false);
        // With mobile URLs off the tracker is the plain link, given an http scheme and the same
        // device id.
        assertEquals("http://x/click?a=1&deviceID=a+b%2Fc", e.getTrackerUrl(settings));
        assertEquals("https://x/s/1", e.getPreferredShareUrl(settings));
        e.setShareURL(null);
        e.setOriginalMobileURL("x/m/a/1");
        // With no share URL the mobile original is used, also given an http scheme.
        assertEquals("http://x/m/a/1", e.getPreferredShareUrl(settings));
        e.setOriginalMobileURL("");
        // An empty mobile original counts as absent, so the desktop original is used.
        assertEquals("https://x/a/1", e.getPreferredShareUrl(settings));
        e.setOriginalURL(null);
        // With no original the plain link is the last fallback.
        assertEquals("http://x/click?a=1&deviceID=a+b%2Fc", e.getPreferredUrl(false, false));
        e.setLink(null);
        assertNull(e.getPreferredUrl(false, false));
        // With no link at all both lookups give null.
        assertNull(e.getTrackerUrl(settings));
    }

    @Test
    public void dateTitlesFallIntoBuckets() {
        long now = System.currentTimeMillis();
        Entry e = new Entry();
        assertEquals("JUST NOW", e.getDateTitleString(new Date(now)));
        // Ten minutes ago falls in the 15-minute bucket and seventy minutes in the 2-hour bucket.
        assertEquals("< 15 MINUTES", e.getDateTitleString(new Date(now - 10 * 60000)));
        assertEquals("< 2 HOURS", e.getDateTitleString(new Date(now - 70 * 60000)));
        Date old = new Date(now - 3 * 24 * 3600000L);
        // Three days back is past the buckets and shows the locale's date format.
        assertEquals(DateFormat.getDateInstance().format(old), e.getDateTitleString(old));
    }
}

package com.dorrodor.highfi;

import static com.dorrodor.highfi.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tab of the main screen: refresh, paging and the rules of merging their entries. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest extends AppTest {
    private MainActivity activity;

    @Before
    public void startMainScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("tabs", () -> !ViewData.getInstance().isLoading());
    }

    @Test
    public void refreshByMenuAndByPullPutsNewerEntriesOnTop() throws Exception {
        List<String> shown = titles(tab(activity, 1).getListAdapter());
        server.clearRequests();
        // As if the tab was loaded before its two newest entries were published (a newer entry added
        // to the shared server would top the English latest list for every later test).
        dropTopTwo();
        shadowOf(activity).clickMenuItem(DrawableIds.actionRefresh);
        waitFor("menu refresh", () -> !ViewData.getInstance().isLoading());
        assertEquals(shown, titles(tab(activity, 1).getListAdapter()));

        dropTopTwo();
        // The listener that the pull gesture ends in (Robolectric runs no spinner animation to call it).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab(activity, 1).getView())).onRefresh();
        waitFor("pull refresh", () -> !ViewData.getInstance().isLoading());
        assertEquals(shown, titles(tab(activity, 1).getListAdapter()));
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("en.news.example/news/json")).count());
    }

    @Test
    public void scrollingToTheEndAppendsTheOlderNextPageExceptOnPopular() {
        ListAdapter rows = tab(activity, 1).getListAdapter();
        Entry last = (Entry) rows.getItem(rows.getCount() - 1);
        server.clearRequests();
        scrollToEnd(1);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("en.news.example/news/2/json-private")));
        assertEquals(41, rows.getCount());
        for (int i = 21; i < 41; i++) {
            assertTrue(((Entry) rows.getItem(i)).getCreatedAtDate().before(last.getCreatedAtDate()));
        }

        server.clearRequests();
        scrollToEnd(2);
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("/top/")));
        assertEquals(30, tab(activity, 2).getListAdapter().getCount());
    }

    @Test
    public void refreshReplacesThePopularListInsteadOfMergingIntoIt() {
        activity.getViewPager().setCurrentItem(2);
        List<String> shown = titles(tab(activity, 2).getListAdapter());
        shadowOf(activity).clickMenuItem(DrawableIds.actionRefresh);
        waitFor("refresh", () -> !ViewData.getInstance().isLoading());
        assertEquals(shown, titles(tab(activity, 2).getListAdapter()));
    }

    @Test
    public void nextPageDropsEntriesNotOlderThanTheLastShown() {
        ListAdapter rows = tab(activity, 1).getListAdapter();
        String last = ((Entry) rows.getItem(rows.getCount() - 1)).getTitle();
        // Published meanwhile just above the last shown entry (section 0: in no category list), which
        // pushes that entry onto page 2.
        server.addEntry("en.news.example", 0, 1001, "Late wire story", 200);
        scrollToEnd(1);
        List<String> titles = titles(rows);
        assertEquals(titles.indexOf(last), titles.lastIndexOf(last));
        assertEquals(40, titles.size());
    }

    private void dropTopTwo() {
        List<Entry> items = ViewData.getInstance().getTabItems().get(0).getItems();
        items.remove(0);
        items.remove(0);
    }

    private void scrollToEnd(int page) {
        ListView list = tab(activity, page).getListView();
        list.setSelection(list.getCount() - 1);
        waitFor("next page", () -> !ViewData.getInstance().isLoading());
    }

    static List<String> titles(ListAdapter rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(((Entry) rows.getItem(i)).getTitle());
        }
        return titles;
    }
}

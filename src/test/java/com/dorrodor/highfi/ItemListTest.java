package com.dorrodor.highfi;

import static com.dorrodor.highfi.MainActivityTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorrodor.highfi.events.Events;
import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import app.ui.categories.ItemListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tab of the main screen: refresh, paging and the rules of merging their entries. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest extends AppTest {
    private MainActivity activity;

    /** Entries that a test adds to the news server, which every later test shares. */
    private final List<Integer> added = new ArrayList<>();

    @Before
    public void startMainScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("tabs", () -> !ViewData.getInstance().isLoading());
    }

    @After
    public void removeAddedEntries() {
        added.forEach(id -> server.removeEntry("en.news.example", id));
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
        pull();
        waitFor("pull refresh", () -> !ViewData.getInstance().isLoading());
        assertEquals(shown, titles(tab(activity, 1).getListAdapter()));
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("en.news.example/news/json")).count());
    }

    @Test
    public void pullsWhileARefreshRunsStartNoSecondLoadAndItsEndStopsTheSpinner() throws Exception {
        server.clearRequests();
        shadowOf(activity).clickMenuItem(DrawableIds.actionRefresh);
        pull();
        pull();
        waitFor("refresh", () -> !ViewData.getInstance().isLoading());
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("en.news.example/news/json")).count());
        assertFalse(((SwipeRefreshLayout) tab(activity, 1).getView()).isRefreshing());
    }

    @Test
    public void aTouchOnTheAdRowThatNothingTakesLeavesThePagerSwiping() {
        ItemListFragment tab = tab(activity, 1);
        View adRow = tab.getListAdapter().getView(5, null, tab.getListView());
        // On the row's padding, where no child lies.
        assertFalse(adRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.getViewPager().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0)));
    }

    @Test
    public void aListWithoutASectionTakesNoRowsFromTheTabs() {
        ItemListFragment none = ItemListFragment.newInstance(0);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, none).commitNow();
        none.onEventMainThread(new Events.TabItemsStickyEvent(ViewData.getInstance().getTabItems()));
        assertEquals(0, none.getListAdapter().getCount());
    }

    @Test
    public void afterARefreshScrollingToTheEndAppendsEachOlderPageOnceExceptOnPopular() {
        // Published after the tab loaded (section 0: in no category list).
        added.add(server.addEntry("en.news.example", 0, 1001, "Newer wire story", 1));
        added.add(server.addEntry("en.news.example", 0, 1001, "Newest wire story", 0));
        shadowOf(activity).clickMenuItem(DrawableIds.actionRefresh);
        waitFor("refresh", () -> !ViewData.getInstance().isLoading());
        ListAdapter rows = tab(activity, 1).getListAdapter();
        assertEquals("Newest wire story", ((Entry) rows.getItem(0)).getTitle());
        Entry last = (Entry) rows.getItem(rows.getCount() - 1);
        server.clearRequests();
        scrollToEnd(1);
        assertEquals(List.of("en.news.example/news/2/json-private"), pageRequests());
        // The two last rows of the refreshed first page are on page 2 now, and are not shown twice.
        assertEquals(41, rows.getCount());
        for (int i = 23; i < 41; i++) {
            assertTrue(((Entry) rows.getItem(i)).getCreatedAtDate().before(last.getCreatedAtDate()));
        }

        server.clearRequests();
        scrollToEnd(1);
        assertEquals(List.of("en.news.example/news/3/json-private"), pageRequests());
        // All 50 entries of the latest list and the ad row, each once.
        assertEquals(51, new HashSet<>(titles(rows)).size());
        assertEquals(51, rows.getCount());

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
        added.add(server.addEntry("en.news.example", 0, 1001, "Late wire story", 200));
        scrollToEnd(1);
        List<String> titles = titles(rows);
        assertEquals(titles.indexOf(last), titles.lastIndexOf(last));
        assertEquals(40, titles.size());
    }

    /** Ends a pull gesture on the first tab, in the listener that it calls (Robolectric runs no spinner animation). */
    private void pull() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab(activity, 1).getView())).onRefresh();
    }

    private void dropTopTwo() {
        List<Entry> items = ViewData.getInstance().getTabItems().get(0).getItems();
        items.remove(0);
        items.remove(0);
    }

    private List<String> pageRequests() {
        return server.requests().stream().filter(r -> r.startsWith("en.news.example/news/"))
                .map(r -> r.substring(0, r.indexOf('?'))).collect(Collectors.toList());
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

/*
 * Drives the category list page of the main screen and the single-category screen it opens,
 * against the news server that all the tests share. Each test first starts MainActivity and waits
 * until ViewData stops loading, because the category rows, tabs and entries all come from that
 * singleton after its background load. CategoryListActivity is then built with a section_id extra,
 * and it depends on that load having already filled ViewData's categories. The tests compare
 * adapter rows, built views and started intents, and they count the server's recorded requests
 * after clearing them.
 */
package com.dorrodor.highfi;

import static com.dorrodor.highfi.ItemListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.util.ArrayList;
import java.util.List;

import app.ui.categories.CategoryListFragment;
import app.ui.categories.ItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The category list page of the main screen and the one-category screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListTest extends AppTest {
    @Test
    public void categoryPageListsEveryCategoryIndentedByDepthAndOpensTheTappedOne() {
        MainActivity activity = startMainScreen();
        // The pager's first page is found by the tag that the pager adapter gives its fragments:
        // "android:switcher:", then the pager's view id, then the page index.
        CategoryListFragment page = (CategoryListFragment) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + ViewIds.pager + ":0");
        ListView list = page.getListView();
        ListAdapter rows = page.getListAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            shown.add(rows.getItem(i));
        }
        // English and Finnish: latest, popular and ten categories each.
        assertEquals(24, shown.size());
        // List equality checks that the adapter shows ViewData's categories exactly as they are,
        // in the same order, with nothing dropped or added.
        assertEquals(ViewData.getInstance().getCategories(), shown);
        // Rows 2-4: World (depth 1) > Europe (2) > Nordic Countries (3).
        int[] indent = new int[3];
        for (int i = 0; i < 3; i++) {
            // A null convertView makes each row get built fresh, and the title's left padding
            // serves as that row's indent.
            TextView title = rows.getView(2 + i, null, list).findViewById(DrawableIds.categoryTitle);
            assertEquals(((Category) rows.getItem(2 + i)).getTitle(), title.getText().toString());
            indent[i] = title.getPaddingLeft();
        }
        // Strictly rising padding shows that each deeper level is indented further; the exact
        // pixel amounts are not fixed by the test.
        assertTrue(indent[0] < indent[1] && indent[1] < indent[2]);

        // List position 3: the header row, then Latest News, Most Popular, World.
        shadowOf(list).performItemClick(3);
        // The click must start CategoryListActivity with the tapped category's id, 100 for World.
        // A missing extra would read as the default 0 and fail the check.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(100, started.getIntExtra("section_id", 0));
    }

    @Test
    public void categoryScreenShowsTheSectionUnderItsTitleAndRefreshes() {
        startMainScreen();
        // Cleared after the main screen's load, so the final count covers only this screen's first
        // load and its refresh.
        server.clearRequests();
        CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class,
                new Intent().putExtra("section_id", 100)).setup().get();
        waitFor("World", () -> !ViewData.getInstance().isLoading());
        ItemListFragment list = (ItemListFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
        // The fragment's title view carries the section's title.
        assertEquals("World", ((TextView) list.getView().findViewById(DrawableIds.listTitle)).getText().toString());
        List<String> shown = titles(list.getListAdapter());
        assertEquals("Italian museum reopens after long restoration", shown.get(0));
        // Index 5 is the ad row, placed after the fifth entry.
        assertTrue(((Entry) list.getListAdapter().getItem(5)).isAd());

        shadowOf(screen).clickMenuItem(DrawableIds.actionRefresh);
        waitFor("refresh", () -> !ViewData.getInstance().isLoading());
        // The server returns the same entries, so the refresh leaves the same titles in the same
        // order.
        assertEquals(shown, titles(list.getListAdapter()));
        // Two World requests in all: one from opening the screen and one from the refresh.
        assertEquals(2, server.requests().stream().filter(r -> r.startsWith("en.news.example/world/json")).count());
    }

    @Test
    public void unknownSectionLeavesTheScreenAsItIsAndNoCategoriesCloseIt() {
        // Built before any main screen load, so ViewData holds no categories yet and the screen
        // finishes itself at once.
        CategoryListActivity closed = Robolectric.buildActivity(CategoryListActivity.class,
                new Intent().putExtra("section_id", 100)).setup().get();
        assertTrue(closed.isFinishing());

        startMainScreen();
        // Categories are loaded now, but 4242 matches none of them: the screen stays open and no
        // list fragment is added.
        CategoryListActivity unknown = Robolectric.buildActivity(CategoryListActivity.class,
                new Intent().putExtra("section_id", 4242)).setup().get();
        assertFalse(unknown.isFinishing());
        assertNull(unknown.getFragmentManager().findFragmentById(android.R.id.content));
    }

    /**
     * Returns only after ViewData's load ends, so categories and tabs are ready for the caller.
     */
    private static MainActivity startMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("categories and tabs", () -> !ViewData.getInstance().isLoading());
        return activity;
    }
}

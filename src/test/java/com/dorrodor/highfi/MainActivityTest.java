package com.dorrodor.highfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.TabItem;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.util.ArrayList;
import java.util.List;

import app.ui.categories.ItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(4, activity.getViewPager().getAdapter().getCount());
        assertEquals("Latest News", activity.getViewPager().getAdapter().getPageTitle(1));

        ItemListFragment firstTab = (ItemListFragment) activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + ViewIds.pager + ":1");
        ListAdapter rows = firstTab.getListAdapter();
        assertEquals("Chipmaker unveils faster processor", ((Entry) rows.getItem(0)).getTitle());
        assertTrue(((Entry) rows.getItem(0)).getDateVisibility());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("en.news.example/news/json-private")));
    }
}

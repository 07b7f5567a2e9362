/*
 * Runs a search from the main screen's menu and checks the results screen it opens. The options
 * menu is built into a standalone MenuBuilder, so the test can reach the search item's SearchView
 * and submit a query, which must start SearchResultsActivity. That intent is then used to build
 * the results screen. Its list fragment must show the quoted query as its title, the server's four
 * matches in order, and a request to the search endpoint.
 */
package com.dorrodor.highfi;

import static com.dorrodor.highfi.ItemListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.util.List;

import app.ui.categories.ItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest extends AppTest {
    @Test
    public void searchFromTheMainScreenListsTheMatchesUnderTheQuotedText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("main screen", () -> !ViewData.getInstance().isLoading());
        // Building the options menu into a standalone MenuBuilder gives the test the search item
        // and its SearchView.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(ViewIds.actionSearch).getActionView()).setQuery("climate", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());

        // Cleared so the request list holds only what the results screen asks for.
        server.clearRequests();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        waitFor("results", () -> !ViewData.getInstance().isLoading());
        ItemListFragment list = (ItemListFragment) results.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("\"climate\"", ((TextView) list.getView().findViewById(DrawableIds.listTitle)).getText().toString());
        assertEquals(List.of("Climate pact signed by forty nations", "Climate protesters block Amsterdam canal bridge",
                "Insurance firms warn of climate costs", "Climate model predicts wetter winters"), titles(list.getListAdapter()));
        // The query went to the search endpoint with the private JSON output type.
        assertTrue(server.requests().contains("en.news.example/search.cfm?q=climate&outputtype=json-private"));
    }
}

/*
 * Exercises the settings screen and the effects of its preferences on the main screen.
 * openSettings starts MainActivity, waits for its tabs, opens settings from the menu and pauses
 * the main screen. backToMain resumes it and waits again, so each change is checked after the main
 * screen comes back. Dialog preferences are driven through open, click and ok, which tap list rows
 * and the positive button and then run the main looper. page and row reach pager fragments and
 * freshly built entry rows. The last test checks the region fallback for pivots by rebuilding
 * SettingsStore from cleared preferences.
 */
package com.dorrodor.highfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.TabItem;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.categories.CategoryListFragment;
import app.ui.categories.ItemListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTest {
    private ActivityController<MainActivity> main;
    private SettingsActivity settingsScreen;

    /** Starts the main screen, waits for its tabs and opens the settings from its menu. */
    private PreferenceFragment openSettings() {
        // Kept as a controller rather than the bare activity, so tests can later pause, resume or
        // fully destroy it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("tabs", () -> !ViewData.getInstance().isLoading());
        shadowOf(main.get()).clickMenuItem(ViewIds.actionSettings);
        // Paused as when another screen covers it; backToMain resumes it.
        main.pause();
        // The settings screen is built from the intent that the menu click started.
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        return (PreferenceFragment) settingsScreen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void backToMain() {
        main.resume();
        waitFor("tabs", () -> !ViewData.getInstance().isLoading());
    }

    private static AlertDialog open(PreferenceFragment f, String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        // performClick opens the preference's dialog, which the shadow records as the latest
        // dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d.getListView()).populateItems(); // the rows take their checked states when laid out
        return d;
    }

    private static void click(AlertDialog d, int... rows) {
        for (int row : rows) {
            // Taps a row by passing its index as both position and id: this toggles a multi-choice
            // row or picks a single-choice one.
            d.getListView().performItemClick(null, row, row);
        }
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main looper before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        for (TabItem item : ViewData.getInstance().getTabItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private <T> T page(int p) {
        // Unchecked cast: the caller's variable type picks the class, ItemListFragment for tab
        // pages or CategoryListFragment for page 0.
        return (T) main.get().getFragmentManager().findFragmentByTag("android:switcher:" + ViewIds.pager + ":" + p);
    }

    private View row(int position) {
        ItemListFragment tab = page(1);
        // A null convertView builds a fresh row, so it reflects the settings as they are now.
        return tab.getListAdapter().getView(position, null, tab.getListView());
    }

    private static int titleStyle(View row) {
        Typeface typeface = ((TextView) row.findViewById(DrawableIds.entryTitle)).getTypeface();
        // A TextView without a typeface counts as normal style.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    @Test
    public void settingsHoldEveryKeyAndRegionChoiceReloadsMainScreen() {
        PreferenceFragment f = openSettings();
        assertNotNull(f.findPreference("Fav_categories"));
        assertNotNull(f.findPreference("Filtered_categories"));
        SettingsStore s = SettingsStore.getInstance(null);
        // The expected switch states are read from SettingsStore itself, so the check holds
        // whatever the defaults are.
        Map<String, Boolean> defaults = Map.of("Use_dark_theme", s.isUseDarkTheme(), "Use_condensed_UI",
                s.isUseCondensedUi(), "Use_thumbnails", s.isUseThumbnails(), "Use_javascript", s.isUseJavascript(),
                "Use_exbrowser", s.isUseExbrowser(), "Use_mobile_URL", s.isUseMobileUrl(),
                "Highlight_news_titles", s.isHighlightNewsTitles());
        // The key is the failure message, which names the switch that differs.
        defaults.forEach((key, value) -> assertEquals(key, value, ((SwitchPreference) f.findPreference(key)).isChecked()));
        assertEquals("1.0", f.findPreference("version").getSummary());
        f.findPreference("review_app").performClick(f.getPreferenceScreen());
        // The review item starts a market link to the app's own package.
        assertEquals("market://details?id=com.dorrodor.highfi",
                shadowOf(settingsScreen).getNextStartedActivity().getDataString());
        // Without an app store, nothing takes the market link and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        f.findPreference("review_app").performClick(f.getPreferenceScreen());
        assertFalse(settingsScreen.isFinishing());

        AlertDialog regions = open(f, "Cat_region");
        // Row 1 of the region list is Suomi.
        assertEquals("[United States, Suomi, Deutschland]", Arrays.toString(shadowOf(regions).getItems()));
        click(regions, 1);
        // ListPreference dismisses through a post to the dialog's window, which Robolectric never attaches.
        regions.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        backToMain();
        // After the region change, the tabs and the pager title are Finnish, and the latest list
        // comes from the Finnish host.
        assertEquals(List.of("Uusimmat", "Luetuimmat", "Vaalit 2099"), tabTitles());
        assertEquals("Uusimmat", main.get().getViewPager().getAdapter().getPageTitle(1));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("fi.news.example/uutiset/json-private")));
    }

    @Test
    public void favouriteAndHiddenCategoriesBecomeTabsAndHiddenSections() {
        PreferenceFragment f = openSettings();
        AlertDialog d = open(f, "Fav_categories");
        click(d, 5); // Business
        ok(d);
        d = open(f, "Filtered_categories");
        click(d, 2); // World, and with it Europe and Nordic Countries
        ok(d);
        server.clearRequests();
        backToMain();
        // The two fixed tab ids, then the favourite Business at 103.
        assertEquals(List.of(10, 11, 103), SettingsStore.getInstance(null).getPivots());
        assertEquals(List.of("Latest News", "Most Popular", "Election Special", "Business"), tabTitles());
        // The first latest-list request carries jsonHideSections. The regex keeps only its
        // comma-separated value, and the set ignores order: World's 100 plus its two children.
        String latest = server.requests().stream().filter(r -> r.startsWith("en.news.example/news/")).findFirst().get();
        assertEquals(Set.of("100", "101", "102"),
                Set.of(latest.replaceAll(".*jsonHideSections=([0-9,]*).*", "$1").split(",")));
    }

    @Test
    public void hiddenNewsSourceDisappearsFromLists() {
        PreferenceFragment f = openSettings();
        InverseMultiSelectListPreference sources = (InverseMultiSelectListPreference) f.findPreference("Filtered_news_sources");
        // The sources preference is polled until enabled; the next line checks that the source
        // list was fetched for English.
        waitFor("news sources", sources::isEnabled);
        assertTrue(server.requests().contains("news.example/api/?act=listSources&usedLanguage=english"));
        AlertDialog d = open(f, "Filtered_news_sources");
        assertEquals("Morning Courier", shadowOf(d).getItems()[1]);
        click(d, 1);
        ok(d);
        ListAdapter rows = ((ItemListFragment) page(1)).getListAdapter();
        // This title must vanish, since its source is the one just hidden.
        String first = "Chipmaker unveils faster processor"; // from Morning Courier
        assertEquals(first, ((Entry) rows.getItem(0)).getTitle());
        server.clearRequests();
        backToMain();
        // The rows change in place after the return, so the same adapter is polled until its first
        // title differs.
        waitFor("filtered rows", () -> !first.equals(((Entry) rows.getItem(0)).getTitle()));
        for (int i = 0; i < rows.getCount(); i++) {
            assertNotEquals(Integer.valueOf(1002), ((Entry) rows.getItem(i)).getSourceID());
        }
        // Nothing else changed, so the tabs are not loaded again.
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("json-private")));
    }

    @Test
    public void switchesChangeListRowsAndHowArticlesOpen() {
        PreferenceFragment f = openSettings();
        ListAdapter rows = ((ItemListFragment) page(1)).getListAdapter();
        int h = 0;
        // Scans for the first entry whose highlight flag is TRUE; a null flag counts as not
        // highlighted.
        while (!Boolean.TRUE.equals(((Entry) rows.getItem(h)).getHighlight())) {
            h++;
        }
        View row = row(h);
        // Before the switches change, the highlighted row has no description view, shows its
        // thumbnail and has a bold title.
        assertNull(row.findViewById(DrawableIds.entryDescription));
        assertEquals(View.VISIBLE, row.findViewById(DrawableIds.entryImage).getVisibility());
        assertEquals(Typeface.BOLD, titleStyle(row));
        // Each click flips one switch from its current value.
        for (String key : new String[] {"Use_condensed_UI", "Use_thumbnails", "Highlight_news_titles", "Use_exbrowser", "Use_mobile_URL"}) {
            f.findPreference(key).performClick(f.getPreferenceScreen());
        }
        backToMain();
        Entry entry = (Entry) rows.getItem(h);
        row = row(h);
        // After the changes, the row shows the entry's short description, hides the thumbnail and
        // no longer bolds the title.
        assertEquals(entry.getShortDescription(), ((TextView) row.findViewById(DrawableIds.entryDescription)).getText().toString());
        assertEquals(View.GONE, row.findViewById(DrawableIds.entryImage).getVisibility());
        assertEquals(Typeface.NORMAL, titleStyle(row));
        ((ItemListFragment) page(1)).getListView().performItemClick(null, h + 1, h); // + the list's header row
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tap starts a VIEW intent for the article URL built from the entry's article id.
        assertEquals("https://en.news.example/article/" + entry.getArticleID(), opened.getDataString());
    }

    @Test
    public void feedbackOpensContactUsWhoseButtonOpensTheLanguageFeedbackPage() {
        PreferenceFragment f = openSettings();
        f.findPreference("give_feedback").performClick(f.getPreferenceScreen());
        Intent start = shadowOf(settingsScreen).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), start.getComponent().getClassName());
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, start).setup().get();
        contact.findViewById(ViewIds.feedbackButton).performClick();
        Intent page = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The feedback button opens the English feedback page.
        assertEquals("http://en.news.example/feedback", page.getDataString());
    }

    @Test
    public void darkThemeSwitchGivesDarkScreensAndRows() {
        PreferenceFragment f = openSettings();
        f.findPreference("Use_dark_theme").performClick(f.getPreferenceScreen());
        backToMain();
        // Taken all the way to destroyed, so the next openSettings builds another MainActivity.
        main.pause().stop().destroy();
        f = openSettings(); // a new main screen: the theme is set when a screen is created
        assertEquals(StyleIds.darkTheme, main.get().getThemeResId());
        assertEquals(StyleIds.darkTheme, settingsScreen.getThemeResId());
        // The dark theme shows on the main screen, the settings screen, the entry rows and the
        // category rows.
        assertNotNull(row(0).findViewById(DrawableIds.entryDivider)); // only the dark entry rows have it
        CategoryListFragment categories = page(0);
        View category = categories.getListAdapter().getView(0, null, categories.getListView());
        // Category rows get an opaque black background.
        assertEquals(0xff000000, ((ColorDrawable) category.getBackground()).getColor());
        f.findPreference("give_feedback").performClick(f.getPreferenceScreen());
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                shadowOf(settingsScreen).getNextStartedActivity()).setup().get();
        assertEquals(StyleIds.darkTheme, contact.getThemeResId());
        // The content frame's first child is the layout root, whose background is checked.
        View screen = ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xff000000, ((ColorDrawable) screen.getBackground()).getColor());
    }

    @Test
    public void hiddenCategoryListStoresUncheckedValuesCascadingToChildren() {
        PreferenceFragment f = openSettings();
        AlertDialog d = open(f, "Filtered_categories");
        // Finnish rows come after the English highlight category, which the list leaves out.
        click(d, 13, 14); // uncheck Kotimaa with Politiikka and Eduskunta, check Politiikka again
        assertTrue(d.getListView().isItemChecked(15)); // Eduskunta follows Politiikka
        ok(d);
        // The stored set holds the unchecked ids. Only Kotimaa's 200 remains, because Politiikka
        // was checked again and Eduskunta followed it.
        assertEquals(Set.of("200"), SettingsStore.getInstance(null).getFilteredCategories());
        d = open(f, "Filtered_categories");
        // On reopening, the dialog shows Kotimaa unchecked, taken from the stored set.
        assertFalse(d.getListView().isItemChecked(13));
        click(d, 2);
        // Cancelling after a change must leave the stored set as it was.
        d.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("200"), SettingsStore.getInstance(null).getFilteredCategories());
    }

    @Test
    public void pivotsWithoutSavedOnesFallBackByRegion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each region with the pivots expected when no favourites are saved.
        Map.of("en-US", List.of(10, 11), "nl-NL", List.of(88888, 99999), "da-DK", List.of(88888, 99999),
                "de-DE", List.of(1, 2)).forEach((region, pivots) -> {
            // Clears every preference except the region, then drops the settings singleton so
            // getInstance has to build another from these preferences.
            prefs.edit().clear().putString("Cat_region", region).commit();
            SettingsStore.instance = null;
            // The region is the failure message, naming the case that failed.
            assertEquals(region, pivots, SettingsStore.getInstance(RuntimeEnvironment.getApplication()).getPivots());
        });
    }
}

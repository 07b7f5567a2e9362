/*
 * Builds the settings screen: the activity applies the dark theme, action bar and analytics hooks,
 * and the nested fragment fills preference lists from shared ViewData and SettingsStore state.
 * Categories that are not highlights become parallel title and ID arrays, and both the favourite
 * and the filtered category lists are built from those arrays. Region choices come from the
 * supported languages, and news sources arrive later from an asynchronous API call. Changing
 * favourites writes sorted pivot IDs back to SettingsStore and flags ViewData for a refresh, and
 * changing the region disables the favourites list through a static field.
 */
package com.dorrodor.highfi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.ListSourcesDto;
import com.dorrodor.highfi.jsonmodeling.NewsSource;
import com.dorrodor.highfi.jsonmodeling.SupportedLanguage;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Static so the static change handlers can reach them; they are set only when the fragment's
     * setup methods run, and stay null before that.
     */
    static MultiSelectListPreference favCategoriesPreference;
    static InverseMultiSelectListPreference filteredCategoriesPreference;

    @Override
    public void onCreate(Bundle bundle) {
        // The theme has to be set before super.onCreate so that the views the activity creates use
        // it.
        SettingsStore settingsStore = SettingsStore.getInstance(this);
        if (settingsStore.isUseDarkTheme()) {
            setTheme(StyleIds.darkTheme);
        }
        super.onCreate(bundle);
        // The fragment replaces the whole content area, so the activity needs no layout of its
        // own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        // Moves the home icon 3 dp to the right through a negative right padding; if the view is
        // missing or is not an ImageView, the exception is only logged.
        try {
            ((ImageView) findViewById(android.R.id.home)).setPadding(0, 0, -((int) AppUtils.dpToPx(3.0f, this)), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(StringIds.appName));
            supportActionBar.setSubtitle(getString(StringIds.settingsSubtitle));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // In the dark theme, the content frame and the preference list get the dark background
        // colour, each only if the view is found with the expected type.
        if (settingsStore.isUseDarkTheme()) {
            try {
                View content = findViewById(android.R.id.content);
                if (content instanceof FrameLayout) {
                    content.setBackgroundResource(ColorIds.darkBackground);
                }
                View list = findViewById(android.R.id.list);
                if (list instanceof ListView) {
                    list.setBackgroundResource(ColorIds.darkBackground);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the home (up) button is handled here; every other item goes to the superclass.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        super.onBackPressed();
        // When settings is the only activity in the task, going back would leave no screen, so
        // MainActivity is started after the back press.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees this screen's visible
        // lifetime.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Parallel arrays: the entry at index i is a displayed title and the value at index i is
         * that category's section ID as a string. They stay null until loadCategoryEntries fills
         * them.
         */
        CharSequence[] categoryEntries;
        CharSequence[] categoryEntryValues;
        /**
         * Filled and enabled only after the sources request returns, so it keeps its XML state
         * until then.
         */
        private InverseMultiSelectListPreference newsSourcesPreference = null;

        private void showVersionName() {
            try {
                // Puts the installed package's versionName into the summary of the "version"
                // preference.
                String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                getPreferenceManager().findPreference("version").setSummary(versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        private void loadCategoryEntries() {
            try {
                ViewData viewData = ViewData.getInstance();
                ArrayList categories = new ArrayList();
                // Highlight categories are left out, so the indices in both arrays count only the
                // remaining categories.
                for (Category category : viewData.getCategories()) {
                    if (!category.isHighlight()) {
                        categories.add(category);
                    }
                }
                this.categoryEntries = new CharSequence[categories.size()];
                this.categoryEntryValues = new CharSequence[categories.size()];
                int i = 0;
                Iterator it = categories.iterator();
                while (it.hasNext()) {
                    Category category = (Category) it.next();
                    // Indent subcategories by their depth
                    String indent = "";
                    // A null depth or a depth of 0 or 1 gets no indent; depth d gets d−1 groups of
                    // three spaces, so depth 3 becomes six leading spaces.
                    if (!(category.getDepth() == null || category.getDepth().intValue() <= 1)) {
                        for (int j = 0; j < category.getDepth().intValue() - 1; j++) {
                            indent = indent + "   ";
                        }
                    }
                    this.categoryEntries[i] = indent + category.getTitle();
                    this.categoryEntryValues[i] = category.getSectionID().toString();
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Turns the selected string IDs into integers in a TreeSet, so they are stored sorted and
         * without duplicates; for example {"12","3"} becomes [3, 12].
         */
        private static boolean saveFavCategories(SettingsStore settingsStore, ViewData viewData, Preference preference, Object newValue) {
            try {
                TreeSet treeSet = new TreeSet();
                for (String id : (Set<String>) newValue) {
                    treeSet.add(Integer.parseInt(id));
                }
                settingsStore.setPivotsFromIds(treeSet);
                // Makes ViewData reload its content with the new pivots.
                viewData.setNeedToRefresh(true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // The method returns true on both paths, so the preference always keeps the value
                // the user chose, even when parsing fails.
                return true;
            }
        }

        private static boolean onRegionChanged(ListPreference listPreference, Preference preference, Object newValue) {
            try {
                // findIndexOfValue returns -1 for an unknown value; the array access then throws,
                // the exception is caught, and the change is still accepted.
                int index = listPreference.findIndexOfValue((String) newValue);
                listPreference.setSummary(listPreference.getEntries()[index]);
                // Turns off the favourite categories list once the region changes; the static
                // field is null if setupFavCategories never ran.
                MultiSelectListPreference multiSelectListPreference = favCategoriesPreference;
                if (multiSelectListPreference != null) {
                    multiSelectListPreference.setEnabled(false);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }

        private boolean onContactClicked(Preference preference) {
            startActivity(new Intent(getActivity(), ContactUsActivity.class));
            // Returning true marks the click as handled.
            return true;
        }

        private boolean onRateClicked(Preference preference) {
            // A device without an app store has no activity for the market link.
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.dorrodor.highfi")));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        private void setupFavCategories() {
            try {
                // Assigns the static field so that onRegionChanged can disable this preference
                // later.
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) getPreferenceManager().findPreference("Fav_categories");
                favCategoriesPreference = multiSelectListPreference;
                multiSelectListPreference.setEnabled(true);
                ViewData viewData = ViewData.getInstance();
                SettingsStore settings = SettingsStore.getInstance(getActivity());
                // The listener captures the SettingsStore and ViewData instances fetched here.
                favCategoriesPreference.setOnPreferenceChangeListener((preference, o) -> saveFavCategories(settings, viewData, preference, o));
                favCategoriesPreference.setEntries(this.categoryEntries);
                favCategoriesPreference.setEntryValues(this.categoryEntryValues);
                // Stored pivots are integers, but entry values are strings, so each one is
                // converted to a string before being checked.
                List<Integer> pivots = settings.getPivots();
                HashSet checked = new HashSet();
                for (Integer num : pivots) {
                    checked.add(num.toString());
                }
                favCategoriesPreference.setValues(checked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setupFilteredCategories() {
            try {
                InverseMultiSelectListPreference inverseMultiSelectListPreference = (InverseMultiSelectListPreference) getPreferenceManager().findPreference("Filtered_categories");
                filteredCategoriesPreference = inverseMultiSelectListPreference;
                inverseMultiSelectListPreference.setEnabled(true);
                // Category filtering uses cascading selection, unlike the news-source list, which
                // turns it off.
                filteredCategoriesPreference.setCascadeSelection(true);
                filteredCategoriesPreference.setEntries(this.categoryEntries);
                filteredCategoriesPreference.setEntryValues(this.categoryEntryValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void fillNewsSourceEntries(InverseMultiSelectListPreference inverseMultiSelectListPreference, List<NewsSource> list) {
            // Builds parallel arrays in the same order as the list: source names are shown, and
            // source IDs as strings are the values.
            CharSequence[] entries = new CharSequence[list.size()];
            CharSequence[] entryValues = new CharSequence[list.size()];
            int i = 0;
            for (NewsSource source : list) {
                entries[i] = source.getSourceName();
                entryValues[i] = source.getSourceID().toString();
                i++;
            }
            inverseMultiSelectListPreference.setEntries(entries);
            inverseMultiSelectListPreference.setEntryValues(entryValues);
        }

        private void loadNewsSources() {
            try {
                SupportedLanguage selectedLanguage = ViewData.getInstance().getSelectedLanguage();
                this.newsSourcesPreference = (InverseMultiSelectListPreference) getPreferenceManager().findPreference("Filtered_news_sources");
                this.newsSourcesPreference.setCascadeSelection(false);
                // The sources request uses the selected language's list key. The enqueue call
                // returns right away, and the callback fills the preference later.
                new ApiClient().createService().listSources(selectedLanguage.getUseToRetrieveLists()).enqueue(new Callback<ListSourcesDto>() {
                    @Override
                    public void onFailure(Call<ListSourcesDto> call, Throwable th) {
                        // On failure, the error is only logged and the preference keeps whatever
                        // state it had from XML.
                        th.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call<ListSourcesDto> call, Response<ListSourcesDto> response) {
                        try {
                            // A missing body or missing response data throws here and is caught
                            // below, which leaves the preference unfilled.
                            SettingsFragment.this.fillNewsSourceEntries(SettingsFragment.this.newsSourcesPreference, response.body().getResponseData().getNewsSources());
                            SettingsFragment.this.newsSourcesPreference.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Entries show the country and values are lower-cased language codes. storedIndex is the
         * index of the stored region and enUsIndex the index of en-us, each -1 if absent.
         */
        private void setupRegionPreference() {
            try {
                ListPreference listPreference = (ListPreference) getPreferenceManager().findPreference("Cat_region");
                ViewData viewData = ViewData.getInstance();
                listPreference.setOnPreferenceChangeListener((preference, o) -> onRegionChanged(listPreference, preference, o));
                // The stored region and every language code are lower-cased with the same locale,
                // so the match ignores case. For example, a stored "EN-US" matches "en-US".
                String storedRegion = SettingsStore.getInstance(getActivity()).getCacheRegion().toLowerCase(Locale.getDefault());
                int size = viewData.getSupportedLanguages().size();
                CharSequence[] entries = new CharSequence[size];
                CharSequence[] entryValues = new CharSequence[size];
                Iterator<SupportedLanguage> it = viewData.getSupportedLanguages().iterator();
                int i = 0;
                int storedIndex = -1;
                int enUsIndex = -1;
                while (it.hasNext()) {
                    SupportedLanguage language = it.next();
                    entries[i] = language.getCountry();
                    entryValues[i] = language.getLanguageCode().toLowerCase(Locale.getDefault());
                    String languageCode = language.getLanguageCode().toLowerCase(Locale.getDefault());
                    // If several languages lower-case to the stored region, the last one wins,
                    // because storedIndex is overwritten on each match.
                    if (storedRegion.equals(languageCode)) {
                        storedIndex = i;
                    }
                    if (languageCode.equals("en-us")) {
                        enUsIndex = i;
                    }
                    i++;
                }
                listPreference.setEntries(entries);
                listPreference.setEntryValues(entryValues);
                // Fall back to en-us when the stored region is not supported
                if (storedIndex == -1 && enUsIndex != -1) {
                    listPreference.setDefaultValue(entryValues[enUsIndex]);
                    listPreference.setValueIndex(enUsIndex);
                    listPreference.setSummary(listPreference.getEntry());
                } else if (storedIndex != -1) {
                    listPreference.setDefaultValue(entryValues[storedIndex]);
                    listPreference.setValueIndex(storedIndex);
                    listPreference.setSummary(listPreference.getEntry());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // The XML has to be inflated first, because every findPreference call below depends on
            // it.
            addPreferencesFromResource(XmlIds.preferences);
            try {
                // With no categories loaded, the screen backs out; the setup calls below still run
                // on this fragment.
                if (ViewData.getInstance().getCategories().isEmpty()) {
                    getActivity().onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // loadCategoryEntries must run before the two category setup methods, since they read
            // the arrays it fills.
            setupRegionPreference();
            loadCategoryEntries();
            setupFavCategories();
            setupFilteredCategories();
            loadNewsSources();
            findPreference("give_feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    return SettingsFragment.this.onContactClicked(preference);
                }
            });
            findPreference("review_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    return SettingsFragment.this.onRateClicked(preference);
                }
            });
            showVersionName();
        }
    }
}

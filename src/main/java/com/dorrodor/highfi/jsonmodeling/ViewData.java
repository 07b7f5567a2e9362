/*
 * Holds the app's news state in one shared instance and fills it in the background: the category
 * list, the user's favorite categories turned into tabs, a single-column list for one category or
 * a search, and saved favorite articles. A retained LoadTaskFragment starts a LoadDataTask, which
 * first loads languages and categories (from the cache store while recent, otherwise from the
 * server) and then rebuilds the favorite list from the saved pivots. It then starts one entry
 * request per tab. A request that still finds its target list merges the parsed entries into it
 * and reports the tab index through publishProgress, which reaches the activity as onTabCompleted,
 * while onTaskCompleted follows when doInBackground returns. Loading flags and sticky EventBus
 * events carry state to the UI, and favorites are kept as Sugar ORM rows.
 */
package com.dorrodor.highfi.jsonmodeling;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.dorrodor.highfi.MyApplication;
import com.dorrodor.highfi.SettingsStore;
import com.dorrodor.highfi.StringIds;
import com.dorrodor.highfi.events.Events;
import com.orm.SugarRecord;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import cache.CacheCallback;
import cache.CacheStore;

/**
 * Only the static instance is used; LoadDataTask is an inner class, so it reads and writes these
 * lists and flags directly from task threads while the UI thread reads them through the getters.
 */
public class ViewData {
    private static ViewData instance = new ViewData();

    // UI element indices
    public static final int AD_INDEX = 5;

    // Latest & Popular news IDs
    public static final int LATEST_NEWS_EN = 10; // Section ID used for English latest news
    public static final int LATEST_NEWS_OTHERS = 1; // id 1 is used for others
    public static final int LATEST_NEWS_CUSTOM = 88888; // Fake ID used for latest news with Danish & Dutch
    public static final int POPULAR_NEWS_EN = 11; // Section ID used for English popular news
    public static final int POPULAR_NEWS_OTHERS = 2; // id 2 is used for others
    public static final int POPULAR_NEWS_CUSTOM = 99999; // Fake ID used for popular news with Danish & Dutch

    /**
     * Each kind has three section ids, one per language group (English, Dutch and Danish, all
     * others), so these checks treat every language's latest or popular list alike; for example
     * 99999 and 2 both count as popular.
     */
    public static boolean IsAnyPopularCategory(int sectionID) { return sectionID == POPULAR_NEWS_EN || sectionID == POPULAR_NEWS_OTHERS || sectionID == POPULAR_NEWS_CUSTOM; }
    public static boolean IsAnyLatestCategory(int sectionID) { return sectionID == LATEST_NEWS_EN || sectionID == LATEST_NEWS_CUSTOM || sectionID == LATEST_NEWS_OTHERS; }

    // Favorites category ID
    public static final int FAVORITE_ENTRIES = 100000; // Fake ID for favorites category

    // Category list cache key
    public static final String CATEGORIES_CACHE = "Categories_cache"; // Categories cache key

    // Supported languages cache key
    public static final String SUPPORTED_LANGUAGES_CACHE = "Supported_languages_cache"; // Supported languages cache key

    /**
     * Rebuilt by LoadCategories: each loaded language adds its two synthetic latest and popular
     * categories, then the server's categories for that language; loadCategoriesFromCache replaces
     * the whole list object.
     */
    private ArrayList<Category> categories = new ArrayList<Category>(); // Full category list

    /**
     * Derived from the saved pivots by UpdateFavoriteCategories; its order sets the tab order and
     * the tab index passed to GetHighFiEntries.
     */
    private ArrayList<Category> favoriteCategories = new ArrayList<Category>(); // Favorite category list

    /**
     * Section ids sent as jsonHideSections on latest and popular entry requests; taken from
     * settings by updateFilteredCategories.
     */
    private Set<String> filteredCategorySectionIDs = new HashSet<String>(); // List of category ids to be filtered

    private ArrayList<SupportedLanguage> supportedLanguages = new ArrayList<SupportedLanguage>(); // Supported languages

    /**
     * One tab per favorite category at the same index as in favoriteCategories, followed by the
     * favorites tab when saved articles exist.
     */
    private ArrayList<TabItem> tabItems = new ArrayList<TabItem>(); // Tab items

    /**
     * Target of every entry request with tab number -1, that is a single category or a search.
     */
    private ArrayList<Entry> articles = new ArrayList<Entry>(); // One column content

    /**
     * Filled in place by loadFavoriteItems, and passed itself to the favorites tab by
     * createFavoritesTabItem.
     */
    private ArrayList<Entry> favoriteTabArticles = new ArrayList<Entry>(); // Favorite articles

    private boolean favoritesChanged = false; // Favorites flag
    private volatile boolean isRegionFinland; // Is region chosen as Finland

    private ArrayList<Entry> browseInArray = null; // Browsing array
    private Entry selectedArticle = null; // Selected article
    private SupportedLanguage selectedLanguage = null; // Selected language
    /**
     * Read by the search branch of GetHighFiEntries; LoadDataTask resets it and sets it from the
     * TabInfo at the start of each run.
     */
    private String searchTag; // Search tag

    /**
     * Volatile because task threads and the UI thread both read and write these flags.
     */
    private volatile boolean needToRefresh = false; // Want to refresh
    private volatile boolean isLoading = false; // Is loading
    private volatile boolean singleColLoading = false; // Is one column content loading

    /**
     * Sets the favorite category list
     *
     * @param newFavoriteCategories list to be set
     */
    public void setFavoriteCategories(ArrayList<Category> newFavoriteCategories) {
        synchronized (newFavoriteCategories) {
            favoriteCategories = newFavoriteCategories;
        }
    }

    /**
     * Gets the tab items
     *
     * @return tab items
     */
    public ArrayList<TabItem> getTabItems() {
        synchronized (tabItems) {
            return tabItems;
        }
    }

    /**
     * Gets the favorite category list
     *
     * @return favorite category list
     */
    public ArrayList<Category> getFavoriteCategories() {
        synchronized (favoriteCategories) {
            return favoriteCategories;
        }
    }

    /**
     * Gets the full category list
     *
     * @return full category list
     */
    public ArrayList<Category> getCategories() {
        // Returns the live list, not a copy; a cache load in LoadCategories replaces the field, so
        // a list obtained earlier may no longer be the one in use.
        return categories;
    }

    /**
     * Gets the tab item count
     *
     * @return tab item count
     */
    public int getTabItemsCount() {
        synchronized (tabItems) {
            return tabItems.size();
        }
    }

    /**
     * Clears the category list
     */
    public void clearCategories() {
        this.categories.clear();
        // Resetting the fetched date to the epoch makes the next LoadCategories compute an age far
        // above both the 10-minute category limit and the one-day language limit, so both lists
        // come from the server again; the emptied list also makes the next task call
        // LoadCategories at all.
        SettingsStore.getInstance(null).setCategoriesFetchedDate(new Date(0));
    }

    /**
     * Gets the supported languages
     *
     * @return supported languages
     */
    public ArrayList<SupportedLanguage> getSupportedLanguages() {
        synchronized (supportedLanguages) {
            return supportedLanguages;
        }
    }

    /**
     * Sets the supported languages
     *
     * @param newLanguages supported languages
     */
    public void setSupportedLanguages (ArrayList<SupportedLanguage> newLanguages) {
        synchronized (supportedLanguages) {
            supportedLanguages = newLanguages;
        }
    }

    /**
     * Gets the selected language
     *
     * @return selected language
     */
    public SupportedLanguage getSelectedLanguage() { return selectedLanguage; }

    /**
     * Sets the selected language
     *
     * @param newLang selected language
     */
    public void setSelectedLanguage(SupportedLanguage newLang) { selectedLanguage = newLang; }

    /**
     * Sets the tab items
     *
     * @param newList new tab items
     */
    public void setTabItems(ArrayList<TabItem> newList) {
        synchronized (tabItems) {
            tabItems = newList;
        }
    }

    /**
     * Gets the view data class instance
     *
     * @return view data class instance
     */
    public static ViewData getInstance() {

        return instance;
    }

    /**
     * Sets loading status for a tab
     *
     * @param pivotNumber tab to be set loading status for
     * @param tabItems tab items
     * @param loadingStatus new loading status
     */
    public static void setTabLoading(int pivotNumber, ArrayList<TabItem> tabItems, boolean loadingStatus) {
        try {
            ViewData viewData = getInstance();

            // Pivot -1 stands for the single-column list, so the flag and the event use articles
            // instead of a tab.
            if(pivotNumber == -1) {
                viewData.setSingleColLoading(loadingStatus);
                // Sticky events keep the latest list for subscribers that register later.
                EventBus.getDefault().postSticky(new Events.SinglePageItemsStickyEvent(viewData.getSingleSelectedPageItems()));

            }
            else {
                // An index past the end is ignored and no event is posted.
                if (tabItems.size() > pivotNumber) {
                    tabItems.get(pivotNumber).setLoading(loadingStatus);
                    EventBus.getDefault().postSticky(new Events.TabItemsStickyEvent(tabItems));
                }
            }
        }
        catch(Exception ex) {
            // Any failure here is logged and swallowed, so callers never see an exception.
            ex.printStackTrace();
        }

    }

    // Setters and getters

    public Set<String> getFilteredCategorySectionIDs() {
        return filteredCategorySectionIDs;
    }

    public void setFilteredCategorySectionIDs(Set<String> filteredCategorySectionIDs) {
        this.filteredCategorySectionIDs = filteredCategorySectionIDs;
    }

    public boolean isFavoritesChanged() {
        return favoritesChanged;
    }

    public void setFavoritesChanged(boolean favoritesChanged) {
        this.favoritesChanged = favoritesChanged;
    }

    public ArrayList<Entry> getSingleSelectedPageItems() {
        return articles;
    }

    public void setSingleSelectedPageItems(ArrayList<Entry> newArticles) {
        this.articles = newArticles;
    }

    public ArrayList<Entry> getFavoriteItems() {
        return favoriteTabArticles;
    }

    public void setFavoriteItems(ArrayList<Entry> favoriteTabArticles) {
        this.favoriteTabArticles = favoriteTabArticles;
    }

    public ArrayList<Entry> getBrowsingItems() {
        return browseInArray;
    }

    public void setBrowsingItems(ArrayList<Entry> browseInArray) {
        this.browseInArray = browseInArray;
    }

    public Entry getSelectedItem() {
        return selectedArticle;
    }

    public void setSelectedItem(Entry selectedArticle) {
        this.selectedArticle = selectedArticle;
    }

    public boolean isNeedToRefresh() {
        return needToRefresh;
    }

    public void setNeedToRefresh(boolean needToRefresh) {
        this.needToRefresh = needToRefresh;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean isSingleColLoading() {
        return singleColLoading;
    }

    public void setSingleColLoading(boolean singleColLoading) {
        this.singleColLoading = singleColLoading;
    }

    public String getSearchTag() { return searchTag; }

    public void setSearchTag(String searchTag) { this.searchTag = searchTag; }

    public boolean isRegionFinland() { return isRegionFinland; }

    public void setRegionFinland(boolean regionFinland) { isRegionFinland = regionFinland; }

    /**
     * onTabCompleted gets the index of the tab whose entries are ready (-1 for the single-column
     * list, and 0 when there are no favorites); onTaskCompleted gets the task result once its
     * requests are started.
     */
    public interface OnLoadTaskCompleted {
        void onTaskCompleted(Boolean success);
        void onTabCompleted(Integer page);
    }

    /**
     * Describes one load; the constructor used decides the mode in doInBackground: a tab index
     * (where -1 rebuilds every tab), a single category, or a search tag. pageNumber 0 is the first
     * page, and the last two forms always carry pivot -1.
     */
    public static class TabInfo {
        public final int pivotNumber;
        public final int pageNumber;
        public final Category category;
        public final String searchTag;

        public TabInfo(int pivotNumber, int pageNumber) {
            this.pageNumber = pageNumber;
            this.pivotNumber = pivotNumber;
            this.category = null;
            this.searchTag = null;
        }

        public TabInfo(Category category, int pageNumber) {
            this.pageNumber = pageNumber;
            this.pivotNumber = -1;
            this.category = category;
            this.searchTag = null;
        }

        public TabInfo(String searchTag, int pageNumber) {
            this.pageNumber = pageNumber;
            this.pivotNumber = -1;
            this.category = null;
            this.searchTag = searchTag;
        }
    }

    /**
     * Retained across configuration changes, so the running task outlives activity recreation and
     * reports to whichever activity is attached.
     */
    public static class LoadTaskFragment extends Fragment {

        private LoadDataTask mTask;
        private OnLoadTaskCompleted mCallbacks;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // The cast makes OnLoadTaskCompleted a requirement of every host activity, which
            // otherwise throws ClassCastException here; a recreated activity replaces the
            // callbacks.
            mCallbacks = (OnLoadTaskCompleted) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retain this fragment across configuration changes.
            setRetainInstance(true);
        }

        @Override
        public void onDetach() {
            super.onDetach();

            // Drop the activity callbacks
            mCallbacks = null;
        }

        /*
        Starts loading the data on the thread pool and forwards the results to the attached activity
         */
        public void startLoadDataTask(TabInfo... params) {
            // Built from the shared instance because LoadDataTask is an inner class; the wrapper
            // reads mCallbacks at call time, so results that arrive while no activity is attached
            // are dropped and later ones reach the newest activity.
            mTask = instance.new LoadDataTask(new OnLoadTaskCompleted() {
                @Override
                public void onTaskCompleted(Boolean success) {
                    if(mCallbacks != null) {
                        mCallbacks.onTaskCompleted(success);
                    }
                }

                @Override
                public void onTabCompleted(Integer page) {
                    if(mCallbacks != null) {
                        mCallbacks.onTabCompleted(page);
                    }
                }
            });
            // Thread-pool execution lets several loads run side by side; doInBackground uses only
            // the first TabInfo.
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Progress values are tab indices. The entry requests started here are not awaited, so
     * onTaskCompleted does not mean their entries have arrived.
     */
    public class LoadDataTask extends AsyncTask<TabInfo, Integer, Boolean> {

        private OnLoadTaskCompleted listener;
        private SettingsStore settings;
        /**
         * Copied from the TabInfo each run; -1 when every tab or the single-column list is loaded.
         */
        private int pivotNumber;

        public LoadDataTask(OnLoadTaskCompleted listener) {

            this.listener = listener;
            settings = SettingsStore.getInstance(null);
        }

        @Override
        protected Boolean doInBackground(TabInfo... params) {
            // Fewer than 5 categories counts as an incomplete list, the same threshold
            // LoadCategories applies to its cache and fetch results.
            // ViewData is shared, so tasks that run at once load the categories one after another.
            synchronized (ViewData.this) {
                if(categories != null && categories.size() < 5) {
                    LoadCategories();
                }
            }
            // Resets the shared search tag; it is set again below only when this TabInfo is a
            // search.
            searchTag = null;

            Category categoryToLoad;
            pivotNumber = -1;
            int pageNumber = 0;
            // With no TabInfo nothing is loaded and the task reports false.
            if(params.length > 0) {
                TabInfo tab = params[0];
                pageNumber = tab.pageNumber;
                pivotNumber = tab.pivotNumber;
                categoryToLoad = tab.category;
                searchTag = tab.searchTag;
                // Page 0 is a fresh load, so the target list is emptied or kept for merging here;
                // later pages keep it and append.
                if(pageNumber == 0) {
                    // A plain TabInfo with pivot -1 rebuilds every tab, so the tab list starts
                    // empty and the favorites loop below refills it.
                    if(pivotNumber == -1 && searchTag == null && categoryToLoad == null) {
                        synchronized (tabItems) {
                            tabItems.clear();
                        }
                    }
                    else {
                        ArrayList<Entry> entries;
                        Category cat;
                        // Picks the list the request will fill: the tab's own list for a tab
                        // index, otherwise the single-column articles.
                        if(searchTag == null && categoryToLoad == null) {
                            synchronized (tabItems) {
                                if (tabItems.size() > pivotNumber) {
                                    cat = tabItems.get(pivotNumber).getCategory();
                                    entries = tabItems.get(pivotNumber).getItems();
                                }
                                else {
                                    entries = null;
                                    cat = null;
                                }
                            }
                        }
                        else if(categoryToLoad != null) {
                            entries = articles;
                            cat = categoryToLoad;
                        }
                        else {
                            entries = articles;
                            cat = null;
                        }
                        // Popular lists, and lists with fewer than 10 entries, are emptied and
                        // fetched whole; longer lists are kept so GetHighFiEntries inserts only
                        // newer entries at the top. A tab holding 25 latest entries is kept, one
                        // holding 7 is cleared. The favorites tab list is never emptied here.
                        if(cat != null && IsAnyPopularCategory(cat.getSectionID()) || entries != null && entries.size() < 10) {
                            if(cat == null || cat.getSectionID() != FAVORITE_ENTRIES) {
                                entries.clear();
                            }
                        }
                    }
                }
                // Single-category and search loads fill articles with tab index -1 and return
                // without touching the tabs; true here only means the request was started.
                if(categoryToLoad != null) {
                    singleColLoading = true;
                    GetHighFiEntries(categoryToLoad, -1, pageNumber, false);
                    return true;
                }
                else if(searchTag != null) {
                    singleColLoading = true;
                    GetHighFiEntries(null, -1, pageNumber, true);
                    return true;
                }
                // Rebuilds favoriteCategories from the saved pivots before any tab is created from
                // it.
                UpdateFavoriteCategories();

                synchronized (favoriteCategories) {
                    if (favoriteCategories.isEmpty()) {
                        // With no favorites no entry request runs, so tab 0 is reported here
                        // instead.
                        publishProgress(0);
                    }

                    // count is the index of the current favorite, which is also its tab index and
                    // the tab number given to its request.
                    int count = 0;
                    for (Category cat : favoriteCategories) {
                        // Full rebuild: each favorite gets a new tab marked loading and its own
                        // request; a null category or one with an empty title gets a placeholder
                        // tab holding one message entry and no request.
                        if (pivotNumber == -1) {
                            if (cat != null && !cat.getTitle().isEmpty()) {
                                TabItem item = new TabItem();
                                item.setTitle(cat.getTitle().trim());
                                item.setCategory(cat);
                                item.setLoading(true);
                                synchronized (tabItems) {
                                    tabItems.add(item);
                                }
                                GetHighFiEntries(cat, count, pageNumber, false);
                            } else {
                                TabItem item = new TabItem();
                                item.setTitle(MyApplication.getStringResource(StringIds.missingCategoryTitle));
                                Entry entry = new Entry();
                                entry.setTitle(MyApplication.getStringResource(StringIds.missingCategoryMessage));
                                entry.setDateVisibility(false);
                                entry.setCreatedAtDate(new Date());
                                entry.setAuthor(MyApplication.getStringResource(StringIds.placeholderAuthor));
                                item.getItems().add(entry);
                                synchronized (tabItems) {
                                    tabItems.add(item);
                                }
                            }
                        } else {
                            // Single-tab refresh: only the tab at pivotNumber is updated and
                            // fetched again; the other tabs keep their entries.
                            if (pivotNumber == count) {
                                if (cat != null && !cat.getTitle().isEmpty()) {
                                    TabItem item = tabItems.get(pivotNumber);
                                    item.setTitle(cat.getTitle().trim());
                                    item.setCategory(cat);
                                    item.setLoading(true);
                                    GetHighFiEntries(cat, count, pageNumber, false);
                                } else {
                                    tabItems.get(pivotNumber).setTitle(MyApplication.getStringResource(StringIds.missingCategoryTitle));
                                }
                            }
                        }
                        // Cancellation is checked after each favorite, so a cancelled task leaves
                        // the later tabs out.
                        if (isCancelled()) break;
                        count++;
                    }
                    // An index at or past the favorite count points at the favorites tab, which
                    // has no request, so it is marked done and reported straight away; with 4
                    // favorites the favorites tab is index 4.
                    if (pivotNumber >= favoriteCategories.size()) {
                        try {
                            tabItems.get(pivotNumber).setLoading(false);
                            publishProgress(pivotNumber);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Only a full rebuild adds the favorites tab, after all category tabs at index
                    // count, and reports it without a request.
                    if (pivotNumber == -1) {
                        // Get favorite items from db
                        loadFavoriteItems();
                        if (favoriteTabArticles != null && !favoriteTabArticles.isEmpty()) {
                            createFavoritesTabItem();
                            publishProgress(count);
                        }
                    }
                }
            }else {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // Runs on the UI thread; params[0] is the tab index passed to publishProgress.
            if(listener != null) {
                listener.onTabCompleted(params[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(listener != null) {
                listener.onTaskCompleted(result);
            }
        }

        /**
         * Load categories to local list
         */
        private void LoadCategories() {
            double cacheTimeMinutes;
            Date categoriesFetched;
            categoriesFetched = settings.getCategoriesFetchedDate();
            // Age of the last successful category fetch in minutes; a fetch 90 seconds ago gives
            // 1.5.
            cacheTimeMinutes = (new Date().getTime() - categoriesFetched.getTime()) / (1000.0 * 60);

            // Languages come first because the category loads below pick languages from
            // supportedLanguages.
            synchronized (supportedLanguages) {
                TryToLoadLanguages(cacheTimeMinutes);
            }
            // The list is emptied before either source fills it; a cache younger than 10 minutes
            // is tried first.
            categories.clear();
            if (cacheTimeMinutes < 10) {
                try
                {
                    if (CacheStore.contains(CATEGORIES_CACHE)) {
                        loadCategoriesFromCache();
                        // The server path below sets selectedLanguage itself, so when the cache is
                        // enough the selection is taken from the region here.
                        updateSelectedLanguage();
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            boolean cacheFetchingFailed = false;
            // Fewer than 5 categories means the cache was old, missing, saved for another region
            // or too short, so the server is asked.
            if (categories.size() < 5)
            {
                // The region's own language is loaded first and becomes selectedLanguage, then one
                // more language: fi-fi when the region is en-us, en-us for any other region. With
                // region sv-se the sv-se and en-us lists are loaded; with en-us, the en-us and
                // fi-fi lists.
                SupportedLanguage engSupported = null, localEngSupported = null, finSupported = null, current = null;
                // Cleared so a region that matches no language falls to the default below.
                selectedLanguage = null;
                String regionLowerCase = settings.getCacheRegion().toLowerCase(Locale.getDefault());
                synchronized (supportedLanguages) {
                    for(SupportedLanguage supported : supportedLanguages) {
                        String lang = supported.getLanguageCode().toLowerCase(Locale.getDefault());
                        // Set the selected language
                        if (regionLowerCase.equals(lang))
                        {
                            selectedLanguage = supported;
                            LoadCategoriesByLang(selectedLanguage);
                        }
                        if (lang.equals("en-us")) engSupported = supported;
                        if (lang.equals("fi-fi")) finSupported = supported;
                        if (regionLowerCase.equals("en-us") && lang.equals("fi-fi") || lang.equals("en-us") && !regionLowerCase.equals("en-us")) localEngSupported = supported;
                    }
                }

                // Load en-us as default
                if (selectedLanguage == null && finSupported != null && engSupported != null)
                {
                    // When no language matches the region but both en-us and fi-fi exist, en-us is
                    // selected and fi-fi loaded second; otherwise the second language is
                    // localEngSupported, which may be null.
                    selectedLanguage = engSupported;
                    LoadCategoriesByLang(selectedLanguage);
                    current = finSupported;
                }
                else current = localEngSupported;

                // Load current language
                if (current != null) LoadCategoriesByLang(current);

                // If the languages together gave fewer than 5 categories the fetch counts as
                // failed; otherwise the fetch time is stored and the list cached for the region.
                if (categories.size() < 5)
                {
                    cacheFetchingFailed = true;
                }
                else
                {
                    settings.setCategoriesFetchedDate(new Date());
                    saveCategoriesToCache();
                }
            }
            if (cacheFetchingFailed) {
                // After a failed fetch the cached list replaces the partial one, but only when it
                // was saved for the current region.
                loadCategoriesFromCache();
            }

            // Posted after every load, even when the list stays short.
            EventBus.getDefault().postSticky(new Events.CategoryListStickyEvent(categories));
        }

        /**
         * Load categories by language
         *
         * @param language Language to load the categories for
         */
        private void LoadCategoriesByLang(SupportedLanguage language) {
            // Each language starts with two synthetic categories, latest and popular, whose
            // section ids follow the language name: finnish and unlisted languages use 1 and 2,
            // dutch and danish 88888 and 99999, english 10 and 11. Only the finnish latest
            // category uses the file name uutiset; the others use news.
            String lang = language.getUseToRetrieveLists();
            String langName = language.getLanguage();
            String domain = language.getDomainToUse();
            String latest, mostPopular;
            // Names from the language record are used when present, otherwise constant English
            // titles.
            if (language.getLatestName() != null && !language.getLatestName().isEmpty()) latest = language.getLatestName();
            else latest = "Latest News";
            if (language.getMostPopularName() != null && !language.getMostPopularName().isEmpty()) mostPopular = language.getMostPopularName();
            else mostPopular = "Most Popular";
            String langNameLower = langName.toLowerCase(Locale.getDefault());
            Category category;

            if (langNameLower.equals("finnish"))
            {
                // Only the selected language stores its ids as the current language's latest and
                // popular ids, which UpdateFavoriteCategories reads to place those tabs.
                if (language == selectedLanguage)
                {
                    settings.setCurrentLangLatestId(LATEST_NEWS_OTHERS);
                    settings.setCurrentLangPopularId(POPULAR_NEWS_OTHERS);
                }
                category = new Category();
                category.setTitle(latest);
                category.setHtmlFilename("uutiset");
                category.setDepth(1);
                category.setSectionID(LATEST_NEWS_OTHERS);
                category.setDomainToUse(domain);
                categories.add(category);
                category = new Category();
                category.setTitle(mostPopular);
                category.setHtmlFilename("top");
                category.setDepth(1);
                category.setSectionID(POPULAR_NEWS_OTHERS);
                category.setDomainToUse(domain);
                categories.add(category);
            }
            else if (langNameLower.equals("dutch") || langNameLower.equals("danish"))
            {
                if (language == selectedLanguage)
                {
                    settings.setCurrentLangLatestId(LATEST_NEWS_CUSTOM);
                    settings.setCurrentLangPopularId(POPULAR_NEWS_CUSTOM);
                }
                category = new Category();
                category.setTitle(latest);
                category.setHtmlFilename("news");
                category.setDepth(1);
                category.setSectionID(LATEST_NEWS_CUSTOM);
                category.setDomainToUse(domain);
                categories.add(category);
                category = new Category();
                category.setTitle(mostPopular);
                category.setHtmlFilename("top");
                category.setDepth(1);
                category.setSectionID(POPULAR_NEWS_CUSTOM);
                category.setDomainToUse(domain);
                categories.add(category);
            }
            else
            {
                if (langNameLower.equals("english"))
                {
                    if (language == selectedLanguage)
                    {
                        settings.setCurrentLangLatestId(LATEST_NEWS_EN);
                        settings.setCurrentLangPopularId(POPULAR_NEWS_EN);
                    }
                    category = new Category();
                    category.setTitle(latest);
                    category.setHtmlFilename("news");
                    category.setDepth(1);
                    category.setSectionID(LATEST_NEWS_EN);
                    category.setDomainToUse(domain);
                    categories.add(category);
                    category = new Category();
                    category.setTitle(mostPopular);
                    category.setHtmlFilename("top");
                    category.setDepth(1);
                    category.setSectionID(POPULAR_NEWS_EN);
                    category.setDomainToUse(domain);
                    categories.add(category);
                }
                else
                {
                    if (language == selectedLanguage)
                    {
                        settings.setCurrentLangLatestId(LATEST_NEWS_OTHERS);
                        settings.setCurrentLangPopularId(POPULAR_NEWS_OTHERS);
                    }
                    category = new Category();
                    category.setTitle(latest);
                    category.setHtmlFilename("news");
                    category.setDepth(1);
                    category.setSectionID(LATEST_NEWS_OTHERS);
                    category.setDomainToUse(domain);
                    categories.add(category);
                    category = new Category();
                    category.setTitle(mostPopular);
                    category.setHtmlFilename("top");
                    category.setDepth(1);
                    category.setSectionID(POPULAR_NEWS_OTHERS);
                    category.setDomainToUse(domain);
                    categories.add(category);
                }
            }
            // Server categories follow the two synthetic ones and get the same domain.
            GetHighFiCategories(lang, domain);
        }

        /**
         * Calls the api with listCategories action
         *
         * @param useToRetrieveLists Language to use when retrieving category items
         * @param domain Domain the loaded categories belong to
         */
        private void GetHighFiCategories(String useToRetrieveLists, String domain) {
            String highFiAPIURL = "https://news.example/api/?act=listCategories&usedLanguage=" + useToRetrieveLists;
            try {
                String encodedDeviceId = URLEncoder.encode(settings.getUniqueId(), "utf-8");
                highFiAPIURL += "&deviceID="+encodedDeviceId;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // Started on the thread pool and awaited with get(), so the task thread blocks
                // until the response arrives; any failure, including a null or malformed response,
                // is logged and stops adding categories.
                String response = new HttpRequestTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, highFiAPIURL).get();
                com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                // Dates are parsed with this month/day/two-digit-year, 12-hour pattern; entries
                // and languages use the same pattern.
                builder.setDateFormat("M/d/yy hh:mm a");
                com.google.gson.Gson gson = builder.create();
                CategoriesJSON categoriesData = gson.fromJson(response, CategoriesJSON.class);
                for(Category category : categoriesData.getResponseData().getCategories()) {
                    category.setDomainToUse(domain);
                    categories.add(category);
                }
            }
            catch(Exception ex) {

                ex.printStackTrace();
            }
        }


        /**
         * Requests entries in json-private format
         *
         * @param category Category to retrieve items for
         * @param tabNumber Tab number to retrieve items for
         * @param pageNumber Paging
         * @param isSearch Is searching flag
         */
        private void GetHighFiEntries(final Category category, final int tabNumber, final int pageNumber, final boolean isSearch) {
            String domainUrl = "https://en.news.example/";
            if(category != null) {
                if(!category.getDomainToUse().isEmpty()) {
                    domainUrl = "https://"+category.getDomainToUse()+"/";

                }
                domainUrl += category.getHtmlFilename();
            }
            String requestUrl;
            if(isSearch) {
                // The search host is the domain of the first language whose code equals the
                // region; with no match the default search URL stays.
                String region = settings.getCacheRegion().toLowerCase(Locale.getDefault());
                String urlToUse = "https://news.example/search.cfm?q=";
                synchronized (supportedLanguages) {
                    for(SupportedLanguage supported : supportedLanguages) {
                        String lang = supported.getLanguageCode().toLowerCase(Locale.getDefault());
                        // Find the region link
                        if (region.equals(lang)) {
                            urlToUse = "https://" + supported.getDomainToUse()  + '/' + "search.cfm?q=";
                            break;
                        }
                    }
                }
                // Search needs searchTag set by doInBackground; the trimmed tag is URL-encoded,
                // and sent as is if encoding fails.
                String query = searchTag.trim();
                try {
                    query = URLEncoder.encode(query, "utf-8");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                requestUrl = urlToUse + query + "&outputtype=json-private";
            }
            else {
                // Popular lists are not paged, so a request for a later page clears the loading
                // state, reports the tab and sends nothing. Non-search calls read the category
                // here and below, so they need a non-null one.
                if(pageNumber > 0) {
                    if(ViewData.IsAnyPopularCategory(category.getSectionID())) {
                        if(tabItems.size() > tabNumber && tabNumber != -1) {
                            TabItem tabItem = tabItems.get(tabNumber);
                            if(tabItem != null) tabItem.setLoading(false);
                        }
                        else {
                            singleColLoading = false;
                        }
                        publishProgress(tabNumber);
                        return;
                    }
                    // Later pages add a page segment one above pageNumber: pageNumber 1 requests
                    // /2, pageNumber 2 requests /3.
                    domainUrl += "/" + (pageNumber+1);
                }
                // Hidden sections are sent only for latest and popular lists and only when a
                // filter is set; otherwise the URL ends with the constant t parameter. Either way
                // a query string is open for the &deviceID added below.
                if((!ViewData.IsAnyPopularCategory(category.getSectionID()) && !ViewData.IsAnyLatestCategory(category.getSectionID())) || filteredCategorySectionIDs.isEmpty()) {
                    requestUrl = domainUrl+"/json-private?t=123";
                }
                else {

                    requestUrl = domainUrl + "/json-private?jsonHideSections=";
                    int ind = 0;

                    // Joins the ids with commas in the set's iteration order; ids 3 and 7 give
                    // jsonHideSections=3,7 or 7,3.
                    for(String sectionId : filteredCategorySectionIDs) {
                        if(ind == 0) {
                            ind++;
                        }
                        else requestUrl += ",";
                        requestUrl += sectionId;
                    }
                }
                try {
                    String encodedDeviceId = URLEncoder.encode(settings.getUniqueId(), "utf-8");
                    requestUrl+="&deviceID="+encodedDeviceId;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            final String url = requestUrl;
            // The response is handled in this callback without waiting, and the handler ends with
            // publishProgress(tabNumber) unless the target list is gone.
            new HttpRequestTask(output -> {

                    int existingCount;
                    String lastCreatedDate = "";
                    ArrayList<Entry> items;
                    Entry last, first;
                    last = null;
                    first = null;

                    // Tab -1 targets the single-column list; a tab index that no longer exists
                    // ends the handler and only resets the single-column loading flag.
                    if(tabNumber == -1) {
                        items = articles;
                    }
                    else {
                        if (tabItems.size() > tabNumber) {
                            items = tabItems.get(tabNumber).getItems();
                        }
                        else
                            items = null;
                    }
                    if(items == null){
                        singleColLoading = false;
                        return;
                    }

                    existingCount = items.size();
                    // For a later page, the last kept entry and its header title guard against
                    // repeated entries and headers. For a page-0 merge, the current first entry is
                    // the cut-off for newer entries, and each dated entry's header title is
                    // recomputed from its date.
                    if (!items.isEmpty()) {
                        if(pageNumber > 0) {
                            last = items.get(items.size()-1);
                            lastCreatedDate = last.getCreatedAtTitle();
                        }
                        else {
                            first = items.get(0);
                            try
                            {
                                for(Entry e : items)
                                {
                                    if(e.getDateVisibility())
                                    {
                                        e.setCreatedAtTitle(e.getDateTitleString(e.getCreatedAtDate()));
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                    builder.setDateFormat("M/d/yy hh:mm a");
                    com.google.gson.Gson gson = builder.create();
                    EntryJSON entriesJson = null;
                    try {
                        entriesJson = gson.fromJson(output, EntryJSON.class);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                    // Counts entries taken from this response; it sets insert positions, the ad
                    // position and the popular rank groups.
                    int entriesInCategory = 0;
                    if(entriesJson != null && entriesJson.getResponseData() != null && entriesJson.getResponseData().getFeed() != null && entriesJson.getResponseData().getFeed().getEntries() != null) {
                        for (Entry entry : entriesJson.getResponseData().getFeed().getEntries()) {
                            if(entry == null) continue;
                            entry.setTitle(entry.getTitle());
                            entry.setShortDescription(entry.getShortDescription());
                            entry.setPublishedDate(entry.getPublishedDate());
                            entry.AddDeviceIdToLinks(settings.getUniqueId());
                            if(category != null && ViewData.IsAnyPopularCategory(category.getSectionID())) {

                                // Popular lists carry no dates, so every tenth entry starts a rank
                                // header instead. The first group shows the top-list title in
                                // upper case and later groups show a range: with 10 entries already
                                // kept the header is 10/10*10+1 to 10/10*10+10, giving "11 ..
                                // 20". The ad row is not counted.
                                if(entriesInCategory % 10 == 0) {
                                    if(items.isEmpty()) {
                                        entry.setCreatedAtTitle(MyApplication.getStringResource(StringIds.topListTitle).toUpperCase(Locale.getDefault()));
                                    }
                                    else
                                        entry.setCreatedAtTitle((entriesInCategory/10*10+1)+" .. "+(entriesInCategory/10*10+10));
                                    entry.setDateVisibility(true);
                                }
                                else {
                                    entry.setDateVisibility(false);
                                }
                                // Popular entries are always appended, with no date comparison.
                                items.add(entry);
                            }
                            else if(pageNumber > 0 || existingCount == 0) {
                                // Appending: an entry is kept when the list had nothing or it is
                                // older than the last kept entry, so entries already shown are
                                // skipped; its header shows only when its title differs from the
                                // previous one. Titles Today, Today, Yesterday show headers on the
                                // first and third. Skipped entries are not counted.
                                if(pageNumber <= 0 || last == null || entry.getCreatedAtDate().before(last.getCreatedAtDate())) {
                                    if(entry.getCreatedAtTitle().equals(lastCreatedDate)) {
                                        entry.setDateVisibility(false);
                                    }
                                    else {
                                        entry.setDateVisibility(true);
                                        lastCreatedDate = entry.getCreatedAtTitle();
                                    }
                                    items.add(entry);
                                }
                                else continue;

                            }
                            else {
                                // Page-0 merge: entries newer than the old first entry are
                                // inserted at positions 0, 1, 2 in response order, and the old
                                // first entry loses its header; the first entry that is not newer
                                // stops the loop. Since lastCreatedDate starts empty here, the
                                // first inserted entry always shows its header.
                                if(entry.getCreatedAtDate().after(first.getCreatedAtDate())) {
                                    first.setDateVisibility(false);
                                    if(entry.getCreatedAtTitle().equals(lastCreatedDate)) {
                                        entry.setDateVisibility(false);
                                    }
                                    else {
                                        entry.setDateVisibility(true);
                                        lastCreatedDate = entry.getCreatedAtTitle();
                                    }
                                    items.add(entriesInCategory, entry);

                                }
                                else break;
                            }
                            entriesInCategory++;
                            // Add ad views
                            if(existingCount == 0 && entriesInCategory == ViewData.AD_INDEX) {
                                if(tabNumber % 2 == 0 || tabNumber == -1) {
                                    // Add empty ad entry
                                    Entry adEntry = new Entry();
                                    adEntry.setTitle("AD");

                                    adEntry.setAd(true);

                                    adEntry.setDateVisibility(false);
                                    adEntry.setCreatedAtDate(new Date(0));
                                    adEntry.setAuthor(MyApplication.getStringResource(StringIds.placeholderAuthor));
                                    items.add(adEntry);
                                }

                            }
                        }
                    }
                    // An empty result leaves one message entry, so the list always has a row.
                    if(items.isEmpty()) {
                        Entry entry = new Entry();
                        entry.setTitle(MyApplication.getStringResource(StringIds.noEntriesTitle));
                        entry.setDateVisibility(false);
                        entry.setCreatedAtDate(new Date());
                        entry.setAuthor(MyApplication.getStringResource(StringIds.placeholderAuthor));
                        items.add(entry);
                    }
                    publishProgress(tabNumber);
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        /**
         * Puts the current language's latest (slot 0) or popular (slot 1) category into its own
         * favorite slot. If the slot holds a category of the same kind it is swapped in and only
         * that pivot saved; otherwise every favorite of that kind is removed, the category
         * inserted at the slot and all pivots saved. With current ids 1 and 2, [10, Sports, 11]
         * becomes [1, Sports, 11], then [1, 2, Sports]. Nothing changes when the slot is out of
         * range or already holds this category.
         */
        private void SetPermanentCatToCorrectFavPlace(Category category, int index, boolean isLatest) {
            if(favoriteCategories.size() > index && favoriteCategories.get(index) != category) {
                if((isLatest && IsAnyLatestCategory(favoriteCategories.get(index).getSectionID())) || (!isLatest && IsAnyPopularCategory(favoriteCategories.get(index).getSectionID()))) {
                    favoriteCategories.set(index, category);
                    settings.setPivot(index,
                            category.getSectionID());
                }
                else {
                    for(int i = favoriteCategories.size()-1; i >= 0; i--) {
                        if((isLatest && IsAnyLatestCategory(favoriteCategories.get(i).getSectionID())) || (!isLatest && IsAnyPopularCategory(favoriteCategories.get(i).getSectionID()))) {
                            favoriteCategories.remove(i);
                        }
                    }
                    favoriteCategories.add(index, category);
                    settings.setPivotsFromCategories(favoriteCategories);
                }
            }
        }

        /**
         * Update favorite category list
         */
        private void UpdateFavoriteCategories() {
            synchronized (favoriteCategories) {
                // Pivots are the saved section ids of the user's favorite tabs.
                List<Integer> favorites = settings.getPivots();

                boolean hasLatest = false;
                boolean hasPopular = false;
                // hasLatest and hasPopular record whether the user kept a latest or popular tab in
                // any language; only then is the current language's one moved into slot 0 or 1.
                for (int pivot : favorites) {
                    if (IsAnyLatestCategory(pivot)) hasLatest = true;
                    if (IsAnyPopularCategory(pivot)) hasPopular = true;
                }

                int currentLangLatestId = settings.loadCurrentLangLatestId();
                int currentLangPopularId = settings.loadCurrentLangPopularId();

                Category latestCategory = null;
                Category popularCategory = null;

                ArrayList<Category> highlightCategories = new ArrayList<Category>();

                // Rebuilt in category-list order, not pivot order.
                favoriteCategories.clear();
                Iterator<Category> iter = categories.iterator();

                while (iter.hasNext()) {
                    Category category = iter.next();
                    category.setSelectedAsFavorite(false);
                    // A category whose id appears twice among the pivots is added twice. The
                    // current language's latest and popular categories are remembered whether or
                    // not they are favorites, for the slot fix-up below.
                    for (Integer favorite : favorites) {
                        if (favorite.intValue() == category.getSectionID().intValue()) {
                            category.setSelectedAsFavorite(true);
                            favoriteCategories.add(category);
                        }
                        if (currentLangLatestId == category.getSectionID()) {
                            latestCategory = category;
                        }
                        else if (currentLangPopularId == category.getSectionID()) {
                            popularCategory = category;
                        }
                    }

                    // Collect highlight categories of the selected language
                    if (category.isHighlight() && !category.isSelectedAsFavorite() && selectedLanguage != null && category.getDomainToUse().equals(selectedLanguage.getDomainToUse()) && !category.isAvailabilityExpired()) {
                        highlightCategories.add(category);
                    }
                }

                // Make sure that latest & popular categories match device language
                if (hasLatest) {
                    try {
                        SetPermanentCatToCorrectFavPlace(latestCategory, 0, true);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (hasPopular) {
                    try {
                        SetPermanentCatToCorrectFavPlace(popularCategory, 1, false);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Highlight categories of the selected language that are not favorites and not
                // expired join the tabs from the third slot.
                if (highlightCategories.size() > 0) {
                    AddHighlightCategories(favoriteCategories, highlightCategories);
                }

                // Runs from the end so a removal does not shift indices still to be checked.
                for(int i = favoriteCategories.size()-1; i >=0; i--) {
                    Category cat = favoriteCategories.get(i);
                    // Remove missing categories
                    if (cat == null) {
                        favoriteCategories.remove(i);
                    }
                }

                // The stored tab count follows the list size, with 2 stored when the list is
                // empty.
                if(favoriteCategories.size() != settings.loadUiPivotCount()) {
                    if(favoriteCategories.isEmpty()) {

                        settings.setUiPivotCount(2);
                    }
                    else {
                        settings.setUiPivotCount(favoriteCategories.size());
                    }
                }
                updateFilteredCategories();
            }
        }

        private void AddHighlightCategories(ArrayList<Category> targetList, ArrayList<Category> highlightCategories) {
            // Add highlight category to 3rd position, if there is not enough items add to end of the list.
            if (targetList.size() > 2) {
                // [A, B, C] with [H] gives [A, B, H, C]; [A, B] with [H] gives [A, B, H].
                targetList.addAll(2, highlightCategories); // Add to >>[x,x,a]<<
            }
            else
            {
                targetList.addAll(highlightCategories);
            }
        }

        /**
         * Loads languages from server
         */
        private void LoadLanguages() {
            String listUrl = "https://news.example/api/?act=listLanguages";
            try {
                String encodedDeviceId = URLEncoder.encode(settings.getUniqueId(), "utf-8");
                listUrl = listUrl+ "&deviceID="+encodedDeviceId;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // Awaited on the task thread like the category request; any failure is logged and
                // stops adding languages.
                String response = new HttpRequestTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listUrl).get();
                com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
                builder.setDateFormat("M/d/yy hh:mm a");
                com.google.gson.Gson gson = builder.create();
                // Languages are appended to the list emptied by TryToLoadLanguages.
                SupportedLanguageJSON languagesData = gson.fromJson(response, SupportedLanguageJSON.class);
                for(SupportedLanguage language : languagesData.getResponseData().getSupportedLanguages()) {

                    ViewData.this.supportedLanguages.add(language);
                }
            }
            catch(Exception ex) {

                ex.printStackTrace();
            }
        }

        /**
         * Tries to load languages from cache; if the cache is too old or fetching fails, loads languages from server
         *
         * @param cacheTimeMinutes Cache time in minutes
         */
        private void TryToLoadLanguages(double cacheTimeMinutes) {
            supportedLanguages.clear();
            // The age passed in is that of the last category fetch, so language freshness follows
            // it; a fetch 120 minutes ago is under the 1440-minute limit and uses the cache.
            if (cacheTimeMinutes < 24*60) // Use cache only if it was fetched within a day
            {
                try
                {
                    if (CacheStore.contains(SUPPORTED_LANGUAGES_CACHE)) loadLanguagesFromCache();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (supportedLanguages.size() < 2) // Fewer than two languages means the cache was missing or broken
            {
                LoadLanguages();
                if (supportedLanguages.size() < 2) // Fall back to the cache
                {
                    loadLanguagesFromCache();
                }
                else
                {
                    // Only a server list of two or more languages is cached.
                    saveLanguagesToCache();
                }
            }
        }

        /**
         * Save languages to cache
         */
        private void saveLanguagesToCache() {
            CacheCallback callback = new CacheCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Exception e) {
                }
            };
            // Written asynchronously; the callback ignores both outcomes.
            CacheStore.putAsync(SUPPORTED_LANGUAGES_CACHE, supportedLanguages, callback);
        }

        /**
         * Loads languages from cache
         */
        private void loadLanguagesFromCache() {
            try {
                Type tokenType = new com.google.gson.reflect.TypeToken<ArrayList<SupportedLanguage>>() {
                }.getType();
                ArrayList<SupportedLanguage> languages = CacheStore.get(SUPPORTED_LANGUAGES_CACHE, tokenType);
                // Cached languages are appended to the current contents; a failed read is logged
                // and adds nothing.
                supportedLanguages.addAll(languages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Takes the section ids hidden from latest and popular requests from settings; errors are
         * logged and leave the filter as it stands.
         */
        private void updateFilteredCategories() {
            try {

                filteredCategorySectionIDs.clear();
                filteredCategorySectionIDs = settings.getFilteredCategories();

            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        private void saveCategoriesToCache() {
            // The region is stored with the cache so loadCategoriesFromCache can refuse a list
            // saved for another region.
            settings.setCatRegionInCache(settings.getCacheRegion());
            CacheCallback callback = new CacheCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Exception e) {
                }
            };
            CacheStore.putAsync(CATEGORIES_CACHE, categories, callback);
        }

        /**
         * Loads favorite items from db
         */
        private void loadFavoriteItems() {
            try {
                List<Entry> entries = SugarRecord.listAll(Entry.class);
                // Cleared and refilled rather than replaced, so the field keeps the same list
                // object that createFavoritesTabItem passes to the favorites tab.
                favoriteTabArticles.clear();
                favoriteTabArticles.addAll(entries);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Updates current selected language
         */
        private void updateSelectedLanguage () {
            String lang = settings.getCacheRegion().toLowerCase(Locale.getDefault());
            synchronized (supportedLanguages) {
                for (SupportedLanguage supported : supportedLanguages) {
                    // The last language whose code equals the region, ignoring case, is selected;
                    // with no match the selection stays as it was.
                    if (supported.getLanguageCode().toLowerCase(Locale.getDefault()).equals(lang)) setSelectedLanguage(supported);
                }
            }
        }

        private void loadCategoriesFromCache() {
            try {
                // A cache saved for another region is ignored and categories stay as they are;
                // otherwise the cached list replaces the list object.
                if (!settings.loadCatRegionInCache().equals(settings.getCacheRegion())) return;
                Type tokenType = new com.google.gson.reflect.TypeToken<ArrayList<Category>>() {}.getType();
                categories = CacheStore.get(CATEGORIES_CACHE, tokenType);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The favorites tab gets a synthetic category with id FAVORITE_ENTRIES, which doInBackground
     * checks to keep that list from being cleared; its items are favoriteTabArticles itself and it
     * is never marked loading.
     */
    private void createFavoritesTabItem() {
        TabItem item = new TabItem();
        item.setTitle(MyApplication.getStringResource(StringIds.favoritesTitle));
        Category cat = new Category();
        cat.setTitle(MyApplication.getStringResource(StringIds.favoritesTitle));
        cat.setSectionID(ViewData.FAVORITE_ENTRIES);
        item.setCategory(cat);
        item.setLoading(false);
        item.setItems(favoriteTabArticles);
        synchronized (tabItems) {
            tabItems.add(item);
        }
    }

    /**
     * Removes an entry from favorites.
     *
     * @param entry Favorite to delete.
     */
    public void deleteFavoriteItem(Entry entry) {
        try
        {
            entry.setFavorite(false);
            // An entry with no database id was never saved itself (saveFavoriteItem saves a copy),
            // so the stored copy with the same article id is looked up in the favorites list and
            // deleted.
            if (entry.getId() == null)
            {
                for (Entry e : favoriteTabArticles) {
                    if (e.getArticleID().intValue() == entry.getArticleID().intValue())
                    {
                        entry = e;
                        break;
                    }
                }
            }
            entry.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try
        {
            favoriteTabArticles.remove(entry);
            // When the last favorite goes, the favorites tab, found by its title, is removed and
            // the has-favorites setting cleared.
            if (favoriteTabArticles.isEmpty())
            {
                synchronized (tabItems) {
                    Iterator<TabItem> iterator = tabItems.iterator();
                    while(iterator.hasNext()) {
                        TabItem item = iterator.next();
                        if(item.getTitle().equals(MyApplication.getStringResource(StringIds.favoritesTitle))) {
                            tabItems.remove(item);
                            // Breaking right after removing through the list ends the iteration,
                            // which would otherwise throw ConcurrentModificationException.
                            break;
                        }
                    }
                }
                SettingsStore.getInstance(null).setHasFavorites(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set whether or not the steps above succeeded.
        setFavoritesChanged(true);
    }

    /**
     * Adds entry to favorites
     *
     * @param entry Entry to save
     */
    public void saveFavoriteItem(Entry entry) {
        try {
            // Entries already marked favorite are not saved twice.
            if(entry.isFavorite()) return;

            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Set on the caller's entry before serializing, so the copy is marked favorite too.
            entry.setFavorite(true);
            String json = gson.toJson(entry);
            // The JSON round trip yields a new Entry holding only the fields Gson serializes; that
            // copy, with its view-state flags cleared, is the row saved and listed, and the
            // caller's entry is not saved.
            Entry deflatedItem = gson.fromJson(json, Entry.class);
            deflatedItem.setDateVisibility(false);
            deflatedItem.setSelected(false);
            deflatedItem.setVisited(false);
            deflatedItem.save();

            favoriteTabArticles.add(deflatedItem);

            // The first favorite creates the favorites tab; later ones only grow the list that tab
            // already holds.
            if(favoriteTabArticles.size()==1)   {
                createFavoritesTabItem();
            }
            if(!favoriteTabArticles.isEmpty())  {
                SettingsStore.getInstance(null).setHasFavorites(true);
            }
            setFavoritesChanged(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Keeps the app's settings in the default SharedPreferences of the application context, as a
 * single shared instance. Most flags are read once into fields by loadCache() and served by the
 * is/get methods, while most setters commit to preferences and update the matching field. Pivots
 * are section ids saved under numbered keys and read back up to the cached count, with
 * region-based fallbacks for the first two. Per-widget settings use keys ending in the widget id.
 * A unique id is loaded or generated during construction and may then be replaced by an
 * advertising id fetched in the background.
 */
package com.dorrodor.highfi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsStore {
	/**
	 * Key names under which values are saved; renaming one leaves values already saved under the
	 * old name unread.
	 */
	private final String pivotCountKey = "Pivot_count";
	private final String uiPivotCountKey = "UI_pivot_count";
	private final String pivotKeyPrefix = "Pivot";
	private final String useExbrowserKey = "Use_exbrowser";
	private final String useJavascriptKey = "Use_javascript";
	private final String useThumbnailsKey = "Use_thumbnails";
	private final String useLastTabIndexKey = "use_last_tab_index";
	private final String useMobileUrlKey = "Use_mobile_URL";
	private final String lastPivotIndexKey = "last_pivot_index";
	private final String useCondensedUiKey = "Use_condensed_UI";
	private final String useReadabilityKey = "Use_readability";
	private final String usageCountKey = "Usage_count";
	private final String cacheRegionKey = "Cat_region";
	private final String cacheRegionInCacheKey = "Cat_region_in_cache";
	private final String useDarkThemeKey = "Use_dark_theme";
	private final String categoriesFetchedDateKey = "Categories_fetched_date";
	private final String currentLangPopularIdKey = "currentLangPopularID";
	private final String currentLangLatestIdKey = "currentLangLatestID";
	private final String hasFavoritesKey = "has_favorites";
	private final String widgetUpdateIntervalKey = "widget_update_interval";
	private final String filteredCategoriesKey = "Filtered_categories";
	private final String filteredNewsSourcesKey = "Filtered_news_sources";
	private final String useBackArrowKey = "Use_back_arrow";
	private final String highlightNewsTitlesKey = "Highlight_news_titles";
	private final String widgetIdsKey = "Widget_ids";
	private final String uniqueIdKey = "Unique_ID";
	
	/**
	 * Cached copies filled by loadCache() and by the matching setters; writes to the same keys
	 * made elsewhere appear here only after loadCache() runs again.
	 */
	private int pivotCount;
	private int uiPivotCount;
	private boolean useExbrowser;
	private boolean useJavascript;
	private boolean useThumbnails;
	private boolean useLastTabIndex;
	private boolean useMobileUrl;
	private int lastPivotIndex;
	private boolean useCondensedUi;
	private boolean useReadability;
	private int usageCount;
	private String cacheRegion;
	private boolean useDarkTheme;
	private Date categoriesFetchedDate;
	private int currentLangPopularId;
	private int currentLangLatestId;
	private boolean hasFavorites;
	private boolean useBackArrow;
	private boolean highlightNewsTitles;
	/**
	 * Starts as the stored or generated id and may be replaced once AdvertisingIdTask completes.
	 */
	private String uniqueId;
	/**
	 * Looks up the advertising id off the main thread and on completion overwrites uniqueId in
	 * memory only; the value saved under the unique id key is left as it was.
	 */
	private class AdvertisingIdTask extends AsyncTask<String, Void, String> {
		
		Context context;
		
		
		public AdvertisingIdTask(Context context) {
			super();
			this.context = context;
		}
		
		@Override
		protected String doInBackground(String... params) {
			return fetchAdvertisingId(params);
		}
		

		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground, so getUniqueId() keeps returning the
			// earlier id until this point.
			setUniqueId(result);
		}
		
		
		
		/**
		 * params are not used. When the user limits ad tracking, or the lookup throws, the stored
		 * or newly generated id from loadUniqueId() is returned instead of the advertising id.
		 */
		protected String fetchAdvertisingId(String[] params) {
			String randomId = "";
			
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
				if (adInfo.isLimitAdTrackingEnabled()) {
					return loadUniqueId();
				} else {
					return adInfo.getId();
				}
				

			} catch (Exception e) {
				e.printStackTrace();
				randomId = loadUniqueId();
			}
			
			return randomId;	
		}
		
		
		protected void setUniqueId(String id) {
			uniqueId = id;
		}
	}
	
	
	
	
	
	static SettingsStore instance;
	/**
	 * Created on first call, with loadCache() run before the instance is returned so the cached
	 * fields are filled; later calls ignore their context argument.
	 */
	public static SettingsStore getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsStore(context);
			instance.loadCache();
		}
		return instance;
	}
	
	SharedPreferences preferences;
	private SettingsStore(Context appContext) {
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
		// Needs preferences from the line above; setting uniqueId here gives getUniqueId() a value
		// before the background task can replace it.
		uniqueId = loadUniqueId();
		new AdvertisingIdTask(appContext).execute();
	}
	
	
	// =========== Widget related functions ===========
	
	
	
	public void setWidgetIds(int[] ids) {
		// Saves the ids as one JSON array string, replacing any earlier list; for example {3, 7}
		// is stored as [3,7].
		JSONArray arr = new JSONArray();
		for (int id : ids) {
			arr.put(id);
		}
		
		saveJsonArray(widgetIdsKey, arr);
	}
	
	/**
	 * Same storage as the array overload; each Integer is unboxed, so a null element throws
	 * NullPointerException before anything is saved.
	 */
	public void setWidgetIds(List<Integer> ids) {
		JSONArray arr = new JSONArray();
		for (int id : ids) {
			arr.put(id);
		}
		
		saveJsonArray(widgetIdsKey, arr);
	}
	
	private void saveJsonArray(String key, JSONArray array) {
		preferences.edit().putString(key, array.toString()).commit();
	}
	
	/**
	 * An entry that is not an integer is logged and its slot left at 0, so the result always has
	 * the stored array's length.
	 */
	public int[] getWidgetIds() {
		JSONArray arr = loadJsonArray(widgetIdsKey);
		int[] ids = new int[arr.length()];
		for (int i = 0 ; i < arr.length() ; i++) {
			try {
				ids[i] = arr.getInt(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ids;
	}
	
	private JSONArray loadJsonArray(String key) {
		try {
			// A missing key parses as an empty JSON array; text that does not parse is logged and
			// also yields an empty array.
			return new JSONArray(preferences.getString(key, "[]"));
		}catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}
	
	public void setWidgetCategoryName(int id, String name) {
		// Keys carry the widget id as a suffix, so widget 12 uses WidgetCatName12 and each widget
		// keeps its own values.
		preferences.edit().putString("WidgetCatName" + id, name).commit();
	}
	
	public void setWidgetCategorySectionId(int id, int sectionId) {
		preferences.edit().putInt("WidgetCatSectionID" + id, sectionId).commit();
	}
	
	public String getWidgetCategoryName(int id) {
		String key = "WidgetCatName" + id;
		return preferences.contains(key) ? preferences.getString(key, "LOADING...") : "LOADING...";
	}
	
	public int getWidgetCategorySectionId(int id) {
		String key = "WidgetCatSectionID" + id;
		return preferences.contains(key) ? preferences.getInt(key, 0) : 0;
	}
	
	public void setWidgetJson(int id, String json) {
		preferences.edit().putString("WidgetJSON" + id, json).commit();
	}
	
	public String getWidgetJson(int id) {
		String key = "WidgetJSON" + id;
		// Returns null when nothing is saved for this widget; the contains check means the
		// getString default is never reached.
		return preferences.contains(key) ? preferences.getString(key, "https://news.example/uutiset/json-private") : null;
	}
	
	public void setShowThumbnailsInWidget(int id, boolean value) {
		preferences.edit().putBoolean("ShowThumbnailsInWidget" + id, value).commit();
	}
	
	public boolean isShowThumbnailsInWidget(int id) {
		String key = "ShowThumbnailsInWidget" + id;
		// Without a per-widget choice this falls back to the app-wide cached thumbnail flag that
		// loadCache() fills.
		return preferences.contains(key) ? preferences.getBoolean(key, false) : isUseThumbnails();
	}
	
	public void setLightWidget(int id, boolean value) {
		preferences.edit().putBoolean("IsLightWidget" + id, value).commit();
	}
	
	public boolean isLightWidget(int id) {
		String key = "IsLightWidget" + id;
		// Widgets count as light unless false was saved for them.
		return preferences.contains(key) ? preferences.getBoolean(key, true) : true;
	}
	
	public void setWidgetUpdateInterval(int intervalInMinutes) {
		preferences.edit().putInt(widgetUpdateIntervalKey, intervalInMinutes).commit();
	}
	
	public int getWidgetUpdateInterval() {
		// Interval in minutes, 30 when never set.
		return preferences.getInt(widgetUpdateIntervalKey, 30);
	}
	
	public boolean isShowFaviconsInWidget(int appWidgetId) {
		String key = "ShowFaviconsInWidget" + appWidgetId;
		return preferences.contains(key) ? preferences.getBoolean(key, false) : false;	
	}
	
	// ============ end of widget related functions ========


	
	public void loadCache() {
		// Reloads every cached field from preferences. cacheRegion must be loaded before
		// getPivots() or the loadCurrentLang*Id() methods fall back on it, because they lowercase
		// it and a null region would throw.
		categoriesFetchedDate = loadCategoriesFetchedDate();
		pivotCount = loadPivotCount();
		uiPivotCount = loadUiPivotCount();
		useExbrowser = loadUseExbrowser();
		useJavascript = loadUseJavascript();
		useThumbnails = loadUseThumbnails();
		useLastTabIndex = loadUseLastTabIndex();
		useMobileUrl = loadUseMobileUrl();
		lastPivotIndex = loadLastPivotIndex();
		useCondensedUi = loadUseCondensedUi();
		useReadability = loadUseReadability();
		usageCount = loadUsageCount();
		cacheRegion = loadCacheRegion();
		useDarkTheme = loadUseDarkTheme();
		hasFavorites = loadHasFavorites();
		useBackArrow = loadUseBackArrow();
		highlightNewsTitles = loadHighlightNewsTitles();
		

	}
	
	public void setCategoriesFetchedDate(Date date) {
		
		// Saved as milliseconds since the epoch; a null date throws before anything is written.
		preferences.edit().putLong(categoriesFetchedDateKey, date.getTime()).commit();
		categoriesFetchedDate = date;
	}
	
	/**
	 * Only written to preferences with no cached field; loadCatRegionInCache() reads it back.
	 */
	public void setCatRegionInCache(String val) {
		preferences.edit().putString(cacheRegionInCacheKey, val).commit();
	}
	
	/**
	 * A saved id overrides the region-based default in loadCurrentLangLatestId();
	 * setCurrentLangPopularId() does the same for the popular id.
	 */
	public void setCurrentLangLatestId(int id) {
		preferences.edit().putInt(currentLangLatestIdKey, id).commit();
		currentLangLatestId = id;
	}
	
	public Date getCategoriesFetchedDate() {
		return categoriesFetchedDate;
	}
	
	public void setCurrentLangPopularId(int id) {
		preferences.edit().putInt(currentLangPopularIdKey, id).commit();
		currentLangPopularId = id;
	}
	
	public Date loadCategoriesFetchedDate() {
		// An unset date reads as 0, giving the epoch, so code comparing it with the current time
		// sees a very old fetch.
		long date = preferences.getLong(categoriesFetchedDateKey, 0);
		return new Date(date);
	}
	
	public void setPivotsFromCategories(ArrayList<Category> cats) {
		// Writes each category's section id to Pivot1, Pivot2 and so on in list order, then saves
		// the list size as the count; keys past that count left from a longer earlier list stay
		// stored but getPivots() stops reading them.
		int pivotIndex = 0;
		for (Category c : cats) {
			setPivot(pivotIndex++, c.getSectionID());
		}
		
		setPivotCount(cats.size());
	}
	
	public String getCacheRegion() {
		return cacheRegion;
		
	}
	
	public void setPivotsFromIds(Collection <Integer> ids) {
		// For example ids [5, 9] write Pivot1=5, Pivot2=9 and count 2; a null id throws on
		// unboxing partway through, leaving earlier keys written and the count unchanged.
		int pivotIndex = 0;
		for (Integer i : ids) {
			setPivot(pivotIndex++, i);
		}
		
		setPivotCount(ids.size());
		
	}
	
	public String loadCacheRegion() {
		// A saved region wins; otherwise the default locale becomes a tag, for example en_US turns
		// into en-US.
		if (preferences.contains(cacheRegionKey)) {
			return preferences.getString(cacheRegionKey, "fi-FI");
		}
		return Locale.getDefault().toString().replace("_", "-");
	}
	
	public void setPivot(int index, int id) {
		// Keys are 1-based, so index 0 maps to Pivot1.
		String key = pivotKeyPrefix + (index + 1);
		preferences.edit().putInt(key, id).commit();
	}
	
	private Integer getPivot(int index) {
		String key = pivotKeyPrefix + (index + 1);
		if (preferences.contains(key)) {
			return preferences.getInt(key, 0);
		}
		
		// special cases:
		// unsaved first two pivots fall back to the "latest news" and "most read"
		// sections specific to the user's language
		if (index == 0) {
			// The fallback id is also stored in the matching field as a side effect, and computing
			// it needs cacheRegion loaded.
			return currentLangLatestId = loadCurrentLangLatestId();
		} else if (index == 1) {
			return currentLangPopularId = loadCurrentLangPopularId();
		}
		
		
		// Any later unsaved pivot reads as 0.
		return 0;
	}
	
	public String loadCatRegionInCache() {
		if (preferences.contains(cacheRegionInCacheKey)) {
			return preferences.getString(cacheRegionInCacheKey, "fi-FI");
		}
		// Without a saved value this returns the cached region, which stays null until loadCache()
		// has run.
		return cacheRegion;
	}
	
	public void setHasFavorites(boolean val) {
		preferences.edit().putBoolean(hasFavoritesKey, val).commit();
		hasFavorites = val;
	}
	
	public int loadCurrentLangLatestId() {
		if (preferences.contains(currentLangLatestIdKey)) {
			return preferences.getInt(currentLangLatestIdKey, ViewData.LATEST_NEWS_EN);
			
		}
		// Lowercasing makes the match case-insensitive: en-US gives LATEST_NEWS_EN, nl-NL and
		// da-DK give LATEST_NEWS_CUSTOM, and every other region LATEST_NEWS_OTHERS.
		String region = cacheRegion.toLowerCase(Locale.getDefault());
		if (region.equals("en-us")) {
			return ViewData.LATEST_NEWS_EN;
		} else if (region.equals("nl-nl") || region.equals("da-dk")) {
			return ViewData.LATEST_NEWS_CUSTOM;
		}
		
		return ViewData.LATEST_NEWS_OTHERS; // default for other regions
	}
	
	
	public int loadCurrentLangPopularId() {
		if (preferences.contains(currentLangPopularIdKey)) {
			return preferences.getInt(currentLangPopularIdKey, ViewData.POPULAR_NEWS_EN);
		}
		
		// Same region rules as loadCurrentLangLatestId(), choosing among the POPULAR_NEWS
		// constants.
		String region = cacheRegion.toLowerCase(Locale.getDefault());
		
		if (region.equals("en-us")) {
			return ViewData.POPULAR_NEWS_EN;
		} else if (region.equals("nl-nl") || region.equals("da-dk")) {
			return ViewData.POPULAR_NEWS_CUSTOM;
		}
		
		return ViewData.POPULAR_NEWS_OTHERS; // default for other regions
	}
	
	public String getUniqueId() {
		return uniqueId;
	}
	
	// returns the stored unique id, creating and storing a random one on first use
	public String loadUniqueId() {
		if (preferences.contains(uniqueIdKey)) {
			return preferences.getString(uniqueIdKey, "unknown");
		}
		String id = UUID.randomUUID().toString();
		// apply() writes to disk asynchronously but updates the in-memory preferences at once, so
		// a call straight after this one finds the key and returns the same id.
		preferences.edit().putString(uniqueIdKey, id).apply();
		return id;
	}
	

	public List<Integer> getPivots() {
		List<Integer> ret = new ArrayList<Integer>();
		try {
			// Reads as many pivots as the cached count, 2 when none is saved, and a zero count
			// gives an empty list; if any read throws, the error is logged and the ids read so far
			// are returned.
			for (int i = 0 ; i < pivotCount ; i++) {
				ret.add(getPivot(i));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return ret;
	}
	
	// =============Getters & setters==========
	
	public void setPivotCount(int pivotCount) {
		preferences.edit().putInt(pivotCountKey, pivotCount).commit();
		// The field must follow the stored value because getPivots() loops over this field, not
		// over preferences.
		this.pivotCount = pivotCount; 
	}
	
	public void setUiPivotCount(int pivotCount) {
		// The UI count is kept apart from pivotCount and is what getVisiblePivotCount() builds on.
		preferences.edit().putInt(uiPivotCountKey, pivotCount).commit();
		this.uiPivotCount = pivotCount;
	}
	
	public Set<String> getFilteredCategories() {
		HashSet<String> cats = null;
		try {
			// The set from getStringSet() is copied since it must not be modified; if reading
			// fails, for instance when the key holds another type, the error is logged and null is
			// returned rather than an empty set.
			cats = new HashSet<String>(preferences.getStringSet(filteredCategoriesKey, new HashSet<String>()));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cats;
	}
	
    public void setUsageCount(int count) {
		preferences.edit().putInt(usageCountKey, count).commit();
		this.usageCount = count; 
    }
	
	public Set<String> getFilteredNewsSources() {
		HashSet<String> sourceIds = null;
		try {
			// Same copy and null-on-failure behaviour as getFilteredCategories().
			sourceIds = new HashSet<String>(preferences.getStringSet(filteredNewsSourcesKey, new HashSet<String>()));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sourceIds;
	}
	
	public boolean loadHasFavorites() {
		// The load methods read preferences directly with their own defaults and leave the cached
		// fields alone; loadCache() copies their results into the fields.
		return preferences.getBoolean(hasFavoritesKey, false);
	}
	
	public boolean loadHighlightNewsTitles() {
		return preferences.getBoolean(highlightNewsTitlesKey, true);
	}
	
	public int loadLastPivotIndex() {
		return preferences.getInt(lastPivotIndexKey, 0);
	}
	
	public boolean loadUseExbrowser() {
		return preferences.getBoolean(useExbrowserKey, false);
	}
	
	public boolean loadUseBackArrow() {
		return preferences.getBoolean(useBackArrowKey, true);
	}
	
	public boolean loadUseCondensedUi() {
		return preferences.getBoolean(useCondensedUiKey, true);
	}
	
	public boolean loadUseDarkTheme() {
		return preferences.getBoolean(useDarkThemeKey, false);
	}
	
	public boolean loadUseJavascript() {
		return preferences.getBoolean(useJavascriptKey, true);
	}
	
	
	public boolean loadUseLastTabIndex() {
		return preferences.getBoolean(useLastTabIndexKey, true);
	}
	
	public boolean loadUseMobileUrl() {
		return preferences.getBoolean(useMobileUrlKey, true);
	}
	
	public boolean loadUseReadability() {
		return preferences.getBoolean(useReadabilityKey, false);
	}
	
	public boolean loadUseThumbnails() {
		return preferences.getBoolean(useThumbnailsKey, true);
	}
	
	public int getVisiblePivotCount() {
		if (isHasFavorites()) {
			// Adds two to the UI count when the cached favorites flag is set and one otherwise, so
			// a UI count of 5 gives 7 or 6.
			return uiPivotCount + 2;
		}
		return uiPivotCount + 1;
	}

	public int loadPivotCount() {
		return preferences.getInt(pivotCountKey, 2);
	}
	
	public int loadUiPivotCount() {
		// Falls back to the stored pivot count, so with nothing saved both counts are 2.
		return preferences.getInt(uiPivotCountKey, loadPivotCount());
	}
	
    public int loadUsageCount() {
		return preferences.getInt(usageCountKey, 0);
    }

	public boolean isUseBackArrow() {
		// These accessors return the cached fields, showing values as of the last loadCache() or
		// matching setter call.
		return useBackArrow;
	}

	public boolean isUseCondensedUi() {
		return useCondensedUi;
	}

	public boolean isUseDarkTheme() {
		return useDarkTheme;
	}

	public boolean isUseExbrowser() {
		return useExbrowser;
	}
	
	public boolean isUseJavascript() {
		return useJavascript;
	}
	

	public boolean isUseMobileUrl() {
		return useMobileUrl;
	}

	public boolean isUseThumbnails() {
		return useThumbnails;
	}

	public int getUsageCount() {
		return usageCount;
	}

	public boolean isHasFavorites() {
		return hasFavorites;
	}

	public boolean isHighlightNewsTitles() {
		return highlightNewsTitles;
	}

}

/*
 * The main screen activity. onCreate applies the theme, wires the pager, adapter and hand-built
 * tab strip, and finds or adds the retained load task fragment. The ViewData singleton carries the
 * shared state: the tab items, the loading flag and the refresh and favourites flags. Its loading
 * task calls back onTaskCompleted once the tab items exist, which resizes the pager and redraws
 * the strip. It then calls onTabCompleted once per tab, and the last call clears the loading flag
 * and stops every page's refresh spinner. onResume reloads or refreshes the favourites when
 * settings changed meanwhile.
 */
package com.dorrodor.highfi;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorrodor.highfi.events.Events;
import com.dorrodor.highfi.jsonmodeling.TabItem;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import app.ui.categories.CategoryListFragment;
import app.ui.categories.ItemListFragment;

import de.greenrobot.event.EventBus;

/**
 * The main screen: the category list page, then one page per tab item. Page p > 0 shows tab p - 1,
 * so a favourites tab added or removed at the end changes no other page.
 */
public class MainActivity extends AppCompatActivity implements ViewData.OnLoadTaskCompleted {
	/**
	 * Found or added under the tag "load_task_fragment"; tab pages are handed it to reload only
	 * themselves.
	 */
	private ViewData.LoadTaskFragment loadTaskFragment;
	private SwipeViewPager viewPager;
	private View toolbarView;
	private LinearLayout tabStrip;
	private PagesAdapter pagesAdapter;
	/**
	 * The cache region seen at the last create or resume; onResume compares it case-insensitively
	 * to spot a region change.
	 */
	private String region;
	ViewData viewData;
	SettingsStore settings;

	private class PagesAdapter extends FragmentPagerAdapter {
		// The loading task changes the stored tab count; the pager sees it only on a notify.
		private int count = settings.getVisiblePivotCount();

		PagesAdapter() {
			super(getFragmentManager());
		}

		@Override
		public void notifyDataSetChanged() {
			// The count is re-read before super so the pager asks getCount for the new size; for
			// example, removing the favourites tab takes it from 6 to 5 pages.
			count = settings.getVisiblePivotCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? CategoryListFragment.newInstance() : ItemListFragment.newInstance(position);
		}

		// Pages are rebuilt on every change, since the tab count follows the loaded categories.
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getString(StringIds.categoriesTitle);
			}
			// Page p shows tab p - 1, but the stored count can run ahead of the loaded tabs: with
			// 3 tab items, pages 1 to 3 get titles and page 4 gets an empty one.
			return position <= viewData.getTabItemsCount() ? viewData.getTabItems().get(position - 1).getTitle() : "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Settings are read before super.onCreate and setContentView, so the dark theme is in
		// place when the views inflate.
		settings = SettingsStore.getInstance(this);
		if (settings.isUseDarkTheme()) {
			setTheme(StyleIds.darkTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.main);
		viewData = ViewData.getInstance();
		region = settings.getCacheRegion();

		toolbarView = findViewById(ViewIds.toolbar);
		tabStrip = (LinearLayout) findViewById(ViewIds.tabStrip);
		viewPager = (SwipeViewPager) findViewById(ViewIds.pager);
		pagesAdapter = new PagesAdapter();
		viewPager.setAdapter(pagesAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Opens on the first tab rather than the category list.
		viewPager.setCurrentItem(1);

		// The retained task fragment survives recreation; only a new one starts the first load.
		FragmentManager fm = getFragmentManager();
		loadTaskFragment = (ViewData.LoadTaskFragment) fm.findFragmentByTag("load_task_fragment");
		if (loadTaskFragment == null) {
			loadTaskFragment = new ViewData.LoadTaskFragment();
			fm.beginTransaction().add(loadTaskFragment, "load_task_fragment").commit();
			reload();
		}
		// Runs on recreation too, so tabs already loaded show at once without waiting for a new
		// load.
		refreshTabs();
	}

	/**
	 * Rebuilds every tab, reloading the categories first when they are missing or stale.
	 */
	private void reload() {
		// Raised before the task starts, so onResume and the refresh button do not start a second
		// load meanwhile; onTabCompleted lowers it.
		viewData.setLoading(true);
		loadTaskFragment.startLoadDataTask(new ViewData.TabInfo(-1, 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings may have changed the region, the favourite categories or the favourites.
		settings.loadCache();
		if (!settings.getCacheRegion().equalsIgnoreCase(region)) {
			region = settings.getCacheRegion();
			// Clearing the categories and flagging a refresh sends the check below into a reload;
			// if a load is already running, the flag waits for a later resume.
			viewData.clearCategories();
			viewData.setNeedToRefresh(true);
		}
		if (viewData.isNeedToRefresh() && !viewData.isLoading()) {
			viewData.setNeedToRefresh(false);
			reload();
		} else if (viewData.isFavoritesChanged()) {
			viewData.setFavoritesChanged(false);
			refreshFavorites();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuIds.main, menu);
		SearchView searchView = (SearchView) menu.findItem(ViewIds.actionSearch).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The submitted query goes to SearchResultsActivity under SearchManager.QUERY;
				// returning true marks the submit as handled.
				Intent intent = new Intent(MainActivity.this, SearchResultsActivity.class);
				intent.putExtra(SearchManager.QUERY, query);
				startActivity(intent);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == DrawableIds.actionRefresh) {
			Fragment page = findPage(viewPager.getCurrentItem());
			// A press while anything is loading is swallowed, so loads never overlap.
			if (viewData.isLoading()) {
				return true;
			}
			// A tab reloads itself; the category page reloads everything.
			if (page instanceof ItemListFragment) {
				viewData.setLoading(true);
				((ItemListFragment) page).setRefreshing(true);
				((ItemListFragment) page).loadWithFragment(loadTaskFragment);
			} else {
				reload();
			}
			return true;
		} else if (id == ViewIds.actionSettings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTaskCompleted(Boolean success) {
		// The tab items exist now, though their entries may still be loading.
		pagesAdapter.notifyDataSetChanged();
		refreshTabs();
	}

	@Override
	public void onTabCompleted(Integer tabIndex) {
		// Marks this tab done, then leaves while any other tab is still loading; only the last tab
		// to finish goes on.
		ViewData.setTabLoading(tabIndex, viewData.getTabItems(), false);
		for (TabItem item : viewData.getTabItems()) {
			if (item.isLoading()) {
				return;
			}
		}
		// Every tab has its entries.
		viewData.setLoading(false);
		// Starts at 1 to skip the category page; pages not created yet have no fragment, so
		// findPage returns null and they are passed over.
		for (int i = 1; i < pagesAdapter.getCount(); i++) {
			Fragment page = findPage(i);
			if (page instanceof ItemListFragment) {
				((ItemListFragment) page).setRefreshing(false);
			}
		}
	}

	/**
	 * Called after a favourite was saved or deleted: the favourites tab may have come or gone.
	 */
	public void refreshFavorites() {
		// Posted sticky so that pages subscribing later still receive the current tab items.
		EventBus.getDefault().postSticky(new Events.TabItemsStickyEvent(viewData.getTabItems()));
		pagesAdapter.notifyDataSetChanged();
		refreshTabs();
	}

	private Fragment findPage(int position) {
		// The tag FragmentPagerAdapter gives its fragments: the pager's view id and the item id,
		// which is the position unless getItemId is overridden.
		return getFragmentManager().findFragmentByTag("android:switcher:" + ViewIds.pager + ":" + position);
	}

	private void refreshTabs() {
		// Rebuilt from scratch with one label per page, so the strip always matches the adapter's
		// current count.
		tabStrip.removeAllViews();
		for (int i = 0; i < pagesAdapter.getCount(); i++) {
			TextView tab = new TextView(this);
			tab.setText(pagesAdapter.getPageTitle(i));
			tab.setTextColor(Color.WHITE);
			tab.setGravity(Gravity.CENTER);
			int padding = (int) AppUtils.dpToPx(12, this);
			tab.setPadding(padding, 0, padding, 0);
			final int page = i;
			tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
			// -2 and -1 are WRAP_CONTENT and MATCH_PARENT: each label is as wide as its text and
			// as tall as the strip.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(-2, -1));
		}
		// The new labels start at full opacity, so the current page's highlight has to be applied
		// again.
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setAlpha(i == position ? 1.0f : 0.6f);
		}
	}

	public SwipeViewPager getViewPager() {
		return viewPager;
	}

	public View getToolbarView() {
		return toolbarView;
	}

	public void showToolbar() {
		// Cancelling first stops a running hide or show from finishing over this one.
		toolbarView.animate().cancel();
		toolbarView.animate().translationY(0).setDuration(250).start();
	}

	public void hideToolbar(int height) {
		toolbarView.animate().cancel();
		// Moves the toolbar up by the given height, out of view.
		toolbarView.animate().translationY(-height).setDuration(250).start();
	}
}

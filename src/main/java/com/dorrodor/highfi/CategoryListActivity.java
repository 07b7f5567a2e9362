/*
 * Shows the entries of one category, chosen by the "section_id" int extra, in an ItemListFragment
 * placed in the content area. Categories come from the shared ViewData singleton. Entries are
 * loaded by a ViewData.LoadTaskFragment found by the tag "load_task_fragment", which reports
 * progress back through onTabCompleted. A new intent sets reloadPending so that an existing task
 * fragment starts a fresh load for the new category.
 */
package com.dorrodor.highfi;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import app.ui.categories.ItemListFragment;

import java.util.ArrayList;

public class CategoryListActivity extends AppCompatActivity implements ViewData.OnLoadTaskCompleted {
	ViewData.LoadTaskFragment loadTaskFragment;
	private e3.a_2 analyticsHelper;
	ViewData viewData;
	SettingsStore settings;
	boolean reloadPending = false;

	void showCategoryFromIntent(Intent intent) {
		// A missing extra defaults to 0. If categories have not been loaded the activity closes,
		// and if no category matches, nothing is shown. For example, section_id 7 selects the
		// category whose getSectionID is 7.
		int sectionId = intent.getIntExtra("section_id", 0);
		ArrayList<Category> categories = viewData.getCategories();

		if (categories == null || categories.isEmpty()) {
			onBackPressed();
			return;
		}

		for (Category category : categories) {
			if (category.getSectionID().intValue() == sectionId) {
				showCategory(category);
				return;
			}
		}
	}

	private void showCategory(Category newCategory) {
		try {
			String label = newCategory.getTitle();
			((MyApplication) this.getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("UX").setAction("showSingleCategoryList").setLabel(label).build());
		} catch (Exception e) {
			e.printStackTrace();
		}

		FragmentManager fm = this.getFragmentManager();
		// An existing fragment, for example one kept across recreation, is reused so the content
		// area never holds two lists. setCategory is called on the instance directly, because
		// commit applies the transaction later.
		ItemListFragment fragment = (ItemListFragment) fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new ItemListFragment();
			fm.beginTransaction().replace(android.R.id.content, fragment).commit();
		}

		fragment.setCategory(newCategory);

		FragmentManager fmTaskFragment = this.getFragmentManager();
		loadTaskFragment = (ViewData.LoadTaskFragment) fmTaskFragment.findFragmentByTag("load_task_fragment");

		// With no task fragment this is the first load: the shared item list is cleared and
		// loading starts for the category at tab index 0. An existing task fragment means a load
		// was already started, so it only restores the spinner and reloads just when reloadPending
		// is set.
		if (loadTaskFragment == null) {
			loadTaskFragment = new ViewData.LoadTaskFragment();
			fmTaskFragment.beginTransaction().add(loadTaskFragment, "load_task_fragment").commit();
			this.setProgressBarIndeterminateVisibility(true);
			viewData.setLoading(true);
			viewData.getSingleSelectedPageItems().clear();
			loadTaskFragment.startLoadDataTask(new ViewData.TabInfo(newCategory, 0));
		} else {
			if (viewData.isLoading()) {
				this.setProgressBarIndeterminateVisibility(true);
			}

			settings.loadCache();

			if (reloadPending) {
				this.setProgressBarIndeterminateVisibility(true);
				viewData.setLoading(true);
				viewData.getSingleSelectedPageItems().clear();
				loadTaskFragment.startLoadDataTask(new ViewData.TabInfo(newCategory, 0));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is attached;
		// showCategoryFromIntent attaches the fragment afterwards.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		viewData = ViewData.getInstance();
		settings = SettingsStore.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		this.showCategoryFromIntent(this.getIntent());

		try {
			// Adjust the action bar home icon position
			ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
			homeIcon.setPadding(0, 0, -(int) AppUtils.dpToPx(3.0f, this), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		analyticsHelper = e3.a_2.h(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.categoryList, menu);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set before showing, so showCategory restarts loading for the new category. It is never
		// cleared, so later calls to showCategory also reload.
		reloadPending = true;
		setIntent(intent);
		this.showCategoryFromIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Refresh goes through the list fragment using the current loadTaskFragment. Without a
		// fragment, the loading flag and spinner are reset at once so the screen does not stay in
		// a loading state.
		if (id == DrawableIds.actionRefresh) {
			viewData.setLoading(true);
			FragmentManager fm = this.getFragmentManager();
			ItemListFragment fragment = (ItemListFragment) fm.findFragmentById(android.R.id.content);

			if (fragment != null) {
				fragment.setRefreshing(true);
				fragment.loadWithFragment(loadTaskFragment);
			} else {
				this.setProgressBarIndeterminateVisibility(false);
				viewData.setLoading(false);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTaskCompleted(Boolean success) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onTabCompleted(Integer tabIndex) {

		FragmentManager fm = this.getFragmentManager();
		ItemListFragment fragment = (ItemListFragment) fm.findFragmentById(android.R.id.content);

		if (fragment != null) {
			ViewData.setTabLoading(tabIndex, null, false);
			fragment.notifyAdapterChanged();
		}

		// The -1 index is given as a special case signaling all processing has
		// finished
		if (tabIndex.intValue() == -1) {
			viewData.setLoading(false);
			this.setProgressBarIndeterminateVisibility(false);
			if (fragment != null) {
				fragment.setRefreshing(false);
			}
		}
	}
}

/*
 * Reuses or adds the ItemListFragment that fills the content view and hands it the query, then
 * makes sure the retained load task fragment exists. It clears the shared single-page items and
 * starts a load for the query.
 */
package com.dorrodor.highfi;

import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Intent;

import com.dorrodor.highfi.jsonmodeling.ViewData;

import app.ui.categories.ItemListFragment;

/**
 * Lists the entries that match the SearchManager.QUERY text; otherwise the same screen as
 * CategoryListActivity.
 */
public class SearchResultsActivity extends CategoryListActivity {
	@Override
	void showCategoryFromIntent(Intent intent) {
		String query = intent.getStringExtra(SearchManager.QUERY);

		FragmentManager fm = this.getFragmentManager();
		// Looked up first, so a recreated screen or a new query reuses the page rather than
		// stacking another.
		ItemListFragment fragment = (ItemListFragment) fm.findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new ItemListFragment();
			fm.beginTransaction().replace(android.R.id.content, fragment).commit();
		}
		fragment.setQuery(query);

		loadTaskFragment = (ViewData.LoadTaskFragment) fm.findFragmentByTag("load_task_fragment");
		if (loadTaskFragment == null) {
			loadTaskFragment = new ViewData.LoadTaskFragment();
			fm.beginTransaction().add(loadTaskFragment, "load_task_fragment").commit();
		}
		this.setProgressBarIndeterminateVisibility(true);
		viewData.setLoading(true);
		// Emptied before the load, so earlier results never mix with the new ones.
		viewData.getSingleSelectedPageItems().clear();
		loadTaskFragment.startLoadDataTask(new ViewData.TabInfo(query, 0));
	}
}

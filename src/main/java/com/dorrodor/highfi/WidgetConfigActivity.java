/*
 * Configures one home-screen widget. The widget ID comes from the launching intent, and the screen
 * offers a category spinner, a thumbnails checkbox and an update-interval picker. Categories load
 * from the cache on a background task each time the activity resumes, and if none are found the
 * screen closes. Saving writes the widget's title, section ID, feed URL, thumbnail flag, theme,
 * the shared interval and the widget ID list to SettingsStore, then queues a fetch with
 * WidgetRemoteFetchService and returns RESULT_OK.
 */
package com.dorrodor.highfi;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import api.FeedUrls;
import cache.CacheStore;

public class WidgetConfigActivity extends Activity implements View.OnClickListener {
	Spinner categorySpinner;
	CheckBox thumbnailsCheckBox;
	NumberPicker intervalPicker;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launch intent carries an "appWidgetId" extra.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private void readWidgetId() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	}

	private void saveConfig() {
		Intent intent = new Intent();
		intent.putExtra("appWidgetId", this.appWidgetId);
		setResult(RESULT_OK, intent);
		SettingsStore settings = SettingsStore.getInstance(getApplicationContext());
		String feedUrl = "https://news.example/uutiset/json-private";
		String title = "UUSIMMAT";
		int sectionId = 0;
		// A default feed URL, title and section ID 0 are kept unless the spinner holds a Category.
		if (!(this.categorySpinner.getSelectedItem() == null || !(this.categorySpinner.getSelectedItem() instanceof Category))) {
			Category category = (Category) this.categorySpinner.getSelectedItem();
			feedUrl = FeedUrls.forCategory(category, settings);
			title = category.getTitle().toUpperCase(Locale.getDefault());
			sectionId = category.getSectionID().intValue();
		}
		settings.setWidgetCategoryName(this.appWidgetId, title);
		settings.setWidgetCategorySectionId(this.appWidgetId, sectionId);
		settings.setWidgetJson(this.appWidgetId, feedUrl);
		settings.setShowThumbnailsInWidget(this.appWidgetId, this.thumbnailsCheckBox.isChecked());
		// Picker index v maps to (v+1)·15, so index 3 gives 60. The last index is replaced with
		// 1500000, and onCreate reverses both mappings.
		int value = (this.intervalPicker.getValue() + 1) * 15;
		// The last picker entry is stored as 1500000
		if (this.intervalPicker.getValue() == this.intervalPicker.getMaxValue()) {
			value = 1500000;
		}
		settings.setWidgetUpdateInterval(value);
		int[] widgetIds = settings.getWidgetIds();
		// Any existing copy of this ID is dropped before it is appended, so the list has no
		// duplicate and this widget comes last.
		ArrayList<Integer> ids = new ArrayList<>();
		for (int id : widgetIds) {
			if (id != this.appWidgetId) {
				ids.add(id);
			}
		}
		ids.add(this.appWidgetId);
		settings.setWidgetIds(ids);
		// Widgets set up through DarkWidgetConfigActivity are stored as dark; every other widget
		// is stored as light.
		settings.setLightWidget(this.appWidgetId, !(this instanceof DarkWidgetConfigActivity));
		WidgetRemoteFetchService.enqueueWork();
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == ViewIds.saveButton) {
			saveConfig();
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(LayoutIds.widgetConfig);
		readWidgetId();
		findViewById(ViewIds.saveButton).setOnClickListener(this);
		// finish() does not return from the method, so the views below are still set up.
		if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		this.categorySpinner = (Spinner) findViewById(ViewIds.categorySpinner);
		this.thumbnailsCheckBox = (CheckBox) findViewById(ViewIds.thumbnailsCheckBox);
		this.intervalPicker = (NumberPicker) findViewById(ViewIds.intervalPicker);
		// 20 steps of 15 plus one extra entry at the end
		String[] labels = new String[21];
		int minutes = 15;
		for (int index = 0; index < 20; index++) {
			labels[index] = Integer.toString(minutes);
			minutes += 15;
		}
		labels[20] = getString(StringIds.noAutoRefresh);
		this.intervalPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		this.intervalPicker.setMaxValue(20);
		this.intervalPicker.setMinValue(0);
		this.intervalPicker.setDisplayedValues(labels);
		SettingsStore settings = SettingsStore.getInstance(this);
		int widgetUpdateInterval = settings.getWidgetUpdateInterval();
		if (widgetUpdateInterval < 1500000) {
			// The reverse of the save mapping: 60 gives 60/15 − 1 = 3. Any value of 1500000 or
			// more selects the last entry.
			this.intervalPicker.setValue((widgetUpdateInterval / 15) - 1);
		} else {
			this.intervalPicker.setValue(20);
		}
		this.thumbnailsCheckBox.setChecked(settings.isShowThumbnailsInWidget(this.appWidgetId));
	}

	@Override
	protected void onResume() {
		// Categories are reloaded on every resume, and the spinner is rebuilt each time.
		new CategoryLoader().execute();
		super.onResume();
	}

	private class CategoryLoader extends AsyncTask<Void, Void, ArrayList<Category>> {
		private CategoryLoader() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(ArrayList<Category> categories) {
			populateSpinner(categories);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			updateProgress(values);
		}

		@Override
		protected ArrayList<Category> doInBackground(Void... params) {
			return loadCategories(params);
		}

		protected ArrayList<Category> loadCategories(Void... params) {
			try {
				// Reads the category list that was cached under "Categories_cache" and drops
				// highlight categories, matching the settings screen. Any failure returns null.
				ArrayList cached = (ArrayList) CacheStore.get("Categories_cache", new TypeToken<ArrayList<Category>>() {
				}.getType());
				ArrayList<Category> categories = new ArrayList<>();
				Iterator it = cached.iterator();
				while (it.hasNext()) {
					Category category = (Category) it.next();
					if (!category.isHighlight()) {
						categories.add(category);
					}
				}
				return categories;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void populateSpinner(ArrayList<Category> categories) {
			// A null result (load failure) or an empty list shows a toast and closes the screen.
			if (categories == null || categories.isEmpty()) {
				Toast.makeText(WidgetConfigActivity.this, WidgetConfigActivity.this.getString(StringIds.noCategories), Toast.LENGTH_LONG).show();
				WidgetConfigActivity.this.finish();
				return;
			}
			ArrayAdapter arrayAdapter = new ArrayAdapter(WidgetConfigActivity.this.categorySpinner.getContext(), android.R.layout.simple_spinner_item, categories);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			WidgetConfigActivity.this.categorySpinner.setAdapter(arrayAdapter);
			int widgetCategorySectionId = SettingsStore.getInstance(WidgetConfigActivity.this.getApplicationContext()).getWidgetCategorySectionId(WidgetConfigActivity.this.appWidgetId);
			// Section ID 0 means no category was saved, so the spinner keeps its first item.
			// Otherwise the first category with a matching ID is selected.
			if (widgetCategorySectionId != 0) {
				int i = 0;
				while (true) {
					if (i >= categories.size()) {
						break;
					} else if (widgetCategorySectionId == categories.get(i).getSectionID().intValue()) {
						WidgetConfigActivity.this.categorySpinner.setSelection(i);
						break;
					} else {
						i++;
					}
				}
			}
		}

		protected void updateProgress(Void... values) {
		}
	}
}

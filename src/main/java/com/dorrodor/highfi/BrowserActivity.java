/*
 * Shows one article or link in a WebView. The page URL comes from the launching intent's row-URL
 * extra when present, otherwise from the entry selected in the shared ViewData singleton, using
 * the mobile-URL choice from SettingsStore. onCreate wires the views and a WebViewClient. On a
 * fresh start it configures the WebView and loads from the intent; on recreation it restores the
 * saved WebView state and closes when nothing is left to show. Each finished page refreshes the
 * share intent and flushes cookies, and the options menu shows favorite actions that depend on the
 * selected entry.
 */
package com.dorrodor.highfi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends AppCompatActivity {
	
	private WebView webView;
	private CharSequence activityTitle;
	private ShareActionProvider shareActionProvider;
	ViewData viewData;
	private ProgressBar progressBar;
	SettingsStore settings;
	
	/**
	 * Used to show/hide the ActionBar when scrolling the content.
	 */
	private final ObservableScrollViewCallbacks scrollCallbacks = new ObservableScrollViewCallbacks() {
		@Override
		public void onScrollChanged(int scrollY, boolean isFirstScroll, boolean isDragging) {
		}

		@Override
		public void onDownMotionEvent() {
		}

		@Override
		public void onUpOrCancelMotionEvent(ScrollState scrollState) {
			// Only the direction at finger lift matters: UP hides the bar, DOWN shows it, and any
			// other state leaves it as it is.
			ActionBar actionBar = getSupportActionBar();
			if (scrollState == ScrollState.UP) {
				if (actionBar != null && actionBar.isShowing()) {
					actionBar.hide();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (actionBar != null && !actionBar.isShowing()) {
					actionBar.show();
				}
			}
		}
	};
	
	/**
	 * Returns the WebView's current address, or the default URL when the WebView has no URL yet or
	 * shows a page that is not http or https. Sharing and "open in browser" therefore get a web
	 * address even before the first page finishes.
	 */
	private String getPageUrl(){
    	String url = webView.getUrl();
    	if(url == null || (!url.startsWith("https://") && !url.startsWith("http://"))){ 
    		url = this.getDefaultUrl();
    	}
	
    	return url;
    }
	
	private void loadFromIntent(Intent intent){
		// The title extra is read from getIntent() rather than from the parameter. Both callers
		// pass getIntent() after any setIntent, so the two are the same object.
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("Activity_title")){
			activityTitle = extras.getString("Activity_title");
        }else{
        	activityTitle = this.getString(StringIds.appName);
        }
		
		this.setTitle(activityTitle);
		
		try{
			// getDefaultUrl also clears the shared selected entry whenever the intent carries a
			// row URL, so calling it here changes what the menu and share logic see afterwards.
			String url = this.getDefaultUrl();
			
			Map<String, String> headers = new HashMap<String, String>();
			// The fixed Referer header goes only with this initial request.
			headers.put("Referer", "http://news.example/app");
			
			webView.loadUrl(url, headers);
			
			if(intent.hasExtra("com.dorrodor.highfi.EXTRA_LIST_VIEW_ROW_URL")){
				reportTrackerUrl();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts a background fetch of the selected entry's tracker URL, built from the current
	 * settings. It does nothing when no entry is selected.
	 */
	private void reportTrackerUrl(){
 	   if(viewData != null && viewData.getSelectedItem() != null){
 		   AppUtils.fetchUrlInBackground(viewData.getSelectedItem().getTrackerUrl(settings));
 	   }
 	}
	
	/**
	 * Picks one of two share payloads. While the WebView is still on the default page and an entry
	 * is selected, it shares the entry title as the subject and the entry's preferred share URL as
	 * the text. After the user follows a link elsewhere, it shares only the current page URL.
	 * shareActionProvider stays null until onCreateOptionsMenu runs, so earlier calls do nothing.
	 */
	private void updateShareIntent(){
		try{
        	String url = this.getPageUrl();
			if(shareActionProvider != null && viewData.getSelectedItem() != null && url.equals(getDefaultUrl())){
        		Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getSelectedTitle());
                intent.putExtra(Intent.EXTRA_TEXT, getSelectedShareUrl());
                shareActionProvider.setShareIntent(intent);            
            }else if(shareActionProvider != null && url != null){
            	Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                shareActionProvider.setShareIntent(intent);
            }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void enableTextAutosizing(WebSettings webSettings){
		// If setting the layout algorithm throws an Exception, it is logged and the settings
		// applied before it stay in effect.
		try{
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void configureWebSettings(){
		CookieManager.getInstance().setAcceptCookie(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(settings.isUseJavascript());
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		
		this.enableTextAutosizing(webSettings);
	}
	
	private void updateLayout(){
    }
	
	private String getSelectedTitle(){
		// Assumes a selected entry exists; updateShareIntent checks for one before calling either
		// helper.
		return viewData.getSelectedItem().getTitle();
	}
	
	private String getSelectedShareUrl(){
		return viewData.getSelectedItem().getPreferredShareUrl(settings);
	}
	
	/**
	 * The intent's row URL wins, and the shared selection is cleared so the page is treated as a
	 * plain link. For example, an intent from a widget row with a row-URL extra loads that URL and
	 * hides the favorite actions. Without the extra, it uses the selected entry's preferred URL
	 * with the mobile flag from settings.
	 */
	private String getDefaultUrl(){
		Intent intent = this.getIntent();
		
		if(intent.hasExtra("com.dorrodor.highfi.EXTRA_LIST_VIEW_ROW_URL")){
			viewData.setSelectedItem(null);
			return intent.getStringExtra("com.dorrodor.highfi.EXTRA_LIST_VIEW_ROW_URL");
		}
		
		return viewData.getSelectedItem().getPreferredUrl(settings.isUseMobileUrl(), false);
	}
	
	@Override
	public void onBackPressed() {
		// Back steps through the WebView's history first and leaves the activity only when there
		// is no earlier page.
		if(webView.canGoBack()){
			webView.goBack();
		}else{
	    	super.onBackPressed();
	    }

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        updateLayout();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		setContentView(LayoutIds.browser);
		webView = (WebView) findViewById(DrawableIds.webView);
		progressBar = (ProgressBar) findViewById(DrawableIds.progressBar);
    		
		// Scroll-driven hiding of the action bar applies only when the layout's web view is an
		// ObservableWebView.
		if(webView instanceof ObservableWebView){
            ((ObservableWebView) webView).setScrollViewCallbacks(this.scrollCallbacks);           
            this.updateLayout();
    	}
		
		webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public void onPageStarted(WebView view, String url,	Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            
	            // Re-shows the action bar on every new page in case scrolling hid it.
	            getSupportActionBar().show();
	            progressBar.setVisibility(View.VISIBLE);
	            progressBar.setIndeterminate(true);
	        }

	        private void flushCookies(){
	        	// Writes the in-memory cookies to persistent storage.
	        	CookieManager.getInstance().flush();
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
	           super.onPageFinished(view, url);
	           progressBar.setIndeterminate(false);
	           progressBar.setVisibility(View.GONE);
	           
	           try{
	        	   // Running this on every finished page keeps the share target in step with
	        	   // wherever the user has navigated.
	        	   updateShareIntent();
	        	   flushCookies();
	           }catch(Exception ex){
	        	   ex.printStackTrace();
	           }
	        }
	    });
		
		// These must be assigned before configureWebSettings and loadFromIntent, because both read
		// them.
		viewData = ViewData.getInstance();
		settings = SettingsStore.getInstance(this);
		
		if(savedInstanceState == null){
			configureWebSettings();
			loadFromIntent(this.getIntent());
		}
		else{
			// The restored state brings back the WebView's page history instead of reloading.
			// Settings are applied again because they are not part of the saved state, and the
			// title comes from the bundle written in onSaveInstanceState.
			webView.restoreState(savedInstanceState);
			configureWebSettings();
			
			activityTitle = savedInstanceState.getCharSequence("Activity_title");
			this.setTitle(activityTitle);
			
			/* Close when there is neither a selected item
			 * nor a URL passed in the intent
			 */
			if(viewData.getSelectedItem() == null && !getIntent().hasExtra("com.dorrodor.highfi.EXTRA_LIST_VIEW_ROW_URL")){
				this.onBackPressed();
			}
		}

		try {
			// Adjust the action bar home icon position
			ImageView homeIcon = (ImageView) findViewById(android.R.id.home);
			// A missing or non-ImageView home view throws here; the exception is logged and setup
			// continues.
			homeIcon.setPadding(0,0, -(int) AppUtils.dpToPx(3.0f, this), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.browser, menu);
	    // Locate MenuItem with ShareActionProvider
	    MenuItem item = menu.findItem(DrawableIds.actionShare);

		// The provider exists only after inflation, so the share intent is filled immediately
		// instead of waiting for the next page finish.
		shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

		this.updateShareIntent();
		
		try{
			Entry selectedItem;
			selectedItem = viewData.getSelectedItem();
			// No entry hides both favorite actions, a favorite entry shows only Remove, and any
			// other entry shows only Add.
			if(selectedItem == null){
				menu.findItem(DrawableIds.actionRemoveFavorite).setVisible(false);
				menu.findItem(DrawableIds.actionAddFavorite).setVisible(false);
			}
			
			if(selectedItem != null && selectedItem.isFavorite()){
				menu.findItem(DrawableIds.actionRemoveFavorite).setVisible(true);
				menu.findItem(DrawableIds.actionAddFavorite).setVisible(false);
			}else if(selectedItem != null){
				menu.findItem(DrawableIds.actionRemoveFavorite).setVisible(false);
				menu.findItem(DrawableIds.actionAddFavorite).setVisible(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Nulling the field makes the null checks in onPause and onResume skip the destroyed
			// WebView.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // setIntent must come first, because loadFromIntent and getDefaultUrl read getIntent().
	    setIntent(intent);
	    this.loadFromIntent(this.getIntent());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if(id == android.R.id.home){
			// Up closes the activity directly, skipping the WebView history. When nothing sits
			// beneath it in the task, it opens MainActivity so the user lands inside the app.
			super.onBackPressed();
			
			if (isTaskRoot()) {
       			 Intent intent = new Intent(this, MainActivity.class);
       			 startActivity(intent);
       		}
			
			return true;
		}
		else if (id == DrawableIds.actionOpenInBrowser) {
			try{
				Intent i = new Intent(Intent.ACTION_VIEW);
				// getPageUrl falls back to the default URL when the WebView shows no web page.
				i.setData(Uri.parse(getPageUrl()));
				startActivity(i);
			}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		
    		return true;
	    	
	    } 
		else if(id == DrawableIds.actionAddFavorite){
			try{
				Entry selectedItem;
				selectedItem = viewData.getSelectedItem();
				viewData.saveFavoriteItem(selectedItem);
				// invalidateOptionsMenu re-runs onCreateOptionsMenu, so the Add and Remove actions
				// swap to match the new favorite state.
				this.invalidateOptionsMenu();
			}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		
    		return true;
		}
		else if(id == DrawableIds.actionRemoveFavorite){
			try{
				Entry selectedItem;
				selectedItem = viewData.getSelectedItem();
				viewData.deleteFavoriteItem(selectedItem);
				this.invalidateOptionsMenu();
			}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    		
    		return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		if (webView != null) {
			webView.onPause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (webView != null) {
			webView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putCharSequence("Activity_title", activityTitle);
		// The WebView history is stored in the same bundle and read back by restoreState in
		// onCreate.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start and stop are reported in pairs to Google Analytics so screen time is
		// measured.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}

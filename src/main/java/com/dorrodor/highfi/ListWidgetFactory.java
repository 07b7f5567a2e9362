/*
 * Supplies the rows of a home-screen list widget. Rows are news entries taken from
 * WidgetRemoteFetchService's in-memory cache or from this widget's saved cache, with entries from
 * hidden news sources removed. reloadRows runs in the constructor and again on each
 * onDataSetChanged. getViewAt binds the title, author and date, an optional thumbnail or favicon,
 * a stripe colour on light widgets, and a fill-in intent carrying the entry URL. Thumbnails load
 * synchronously with a three-second limit, and the image two rows ahead is prefetched.
 */
package com.dorrodor.highfi;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorrodor.highfi.jsonmodeling.Entry;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.nostra13.universalimageloader.core.assist.FailReason;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Alternating row backgrounds indexed by position modulo 2. For example, position 3 uses index
     * 1.
     */
    private int[] stripeColors = new int[]{Color.parseColor("#f4f4ef"), Color.parseColor("#ffffff")};
    /**
     * Holds Entry objects; getViewAt and bindPicture cast each element.
     */
    private ArrayList rows = new ArrayList();
    private boolean useStripes = true;
    // store context passed in to us
    private Context context;
    private int appWidgetId;
    private SettingsStore settings;
    private int rowLayoutId = LayoutIds.widgetRowLight;
    
    public ListWidgetFactory(Context context, Intent intent) {
        // save context
        this.context = context;
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        settings = SettingsStore.getInstance(context);

        // The extra both selects the light layout and turns on stripes. A missing extra keeps the
        // light layout with stripes, and false switches to the dark layout without stripes.
        if(intent.hasExtra("com.dorrodor.highfi.IS_LIGHT_WIDGET")){
        	this.useStripes = intent.getBooleanExtra("com.dorrodor.highfi.IS_LIGHT_WIDGET", true);
        }
        
        if(!useStripes){
        	this.rowLayoutId = LayoutIds.widgetRowDark;
        }

        // The image loader must be initialised before any row binds a picture; otherwise the
        // loader calls return early.
        MyApplication.initImageLoader(context);
        reloadRows();
    }
    
    /**
     * Filters out entries whose news source has been hidden.
     */
	private ArrayList filterHiddenEntries(ArrayList list){

		ArrayList<Integer> filteredIdsList = new ArrayList<Integer>();
		Set filteredIds = settings.getFilteredNewsSources();
		if(filteredIds == null){
			return list;
		}

		for (String id : (Set<String>) filteredIds) {
			try{
				filteredIdsList.add(Integer.parseInt(id));
			}catch(Exception e){
				e.printStackTrace();
			}

		}

		ArrayList<Entry> filteredList = new ArrayList<Entry>();
		for(Entry entry : (ArrayList<Entry>)list){
			if(!containsSourceId(entry.getSourceID(), filteredIdsList)){
				filteredList.add(entry);
			}
		}
		
		return filteredList;
	}
	
	/**
	 * A null sourceID never matches, so such entries are kept.
	 */
	private static boolean containsSourceId(Integer sourceID, ArrayList<Integer> filteredIdsList){
		if(sourceID != null && filteredIdsList != null){
			for(Integer id : filteredIdsList){
				if(id.intValue() == sourceID.intValue()){
					return true;
				}
			}
		}
		
		return false;
	}

	public static String buildFaviconUrl(String url){
		try {
			String domain = new URI(url).getHost();
	        
	        if (domain.startsWith("www.")){
	        	domain = domain.substring(4);
	        }
	        
	        return "http://grabicon.com/icon?domain="+domain+"&size=64";
        } catch (Exception e) {
        	e.printStackTrace(); 
        }
        
        return null;
	}

    /**
     * The favicon setting replaces the entry's own picture. A null, empty or media URL gets the
     * placeholder image. Otherwise the image two rows ahead is prefetched: at position 4 it is row
     * 6, but only when rows.size() is greater than 6.
     */
    private void bindPicture(RemoteViews remoteViews, Entry entry, int position){
        remoteViews.setViewVisibility(DrawableIds.widgetThumbnail, View.VISIBLE);
        String thumbUrl = entry.getPicture();
        boolean showFavicon = settings.isShowFaviconsInWidget(appWidgetId);

        if(showFavicon){
        	thumbUrl = ListWidgetFactory.buildFaviconUrl(entry.getOriginalURL());
        }

        if(thumbUrl == null || thumbUrl.isEmpty() || AppUtils.isMediaUrl(thumbUrl)){
        	try{remoteViews.setImageViewResource(DrawableIds.widgetThumbnail, DimenIds.placeholderImage);}catch(Exception e){e.printStackTrace();}
        	return;
        }

        int nextIndex = position + 2;
        try{
            if(rows.size() > nextIndex){
                Entry nextEntry = (Entry) rows.get(nextIndex);
                String nextThumbUrl = nextEntry.getPicture();
                if(showFavicon){
                	nextThumbUrl = ListWidgetFactory.buildFaviconUrl(nextEntry.getOriginalURL());
                }
                this.prefetchImage(nextThumbUrl);
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        loadBitmapSync(thumbUrl, remoteViews);
	}
	
	/** NOTE: this method blocks */
	private void loadBitmapSync(String imageUrl, final RemoteViews remoteViews){
		// Blocks the calling thread for up to 3000 ms until the loader reports completion, failure
		// or cancellation; each outcome releases the latch. getViewAt runs off the main thread,
		// which allows this wait. The placeholder is set first, so a timeout or failure leaves the
		// placeholder showing. If the loader is not initialised, the method returns before any
		// image is set.
		com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		
		if(!imageLoader.isInited()){
			return;
		}
		
		// Unescapes HTML ampersands, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
		String imageUrlUnescaped = imageUrl.replace("&amp;", "&");
		final CountDownLatch latch = new CountDownLatch(1);
		remoteViews.setImageViewResource(DrawableIds.widgetThumbnail, DimenIds.placeholderImage);
		
		imageLoader.loadImage(imageUrlUnescaped, new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				latch.countDown();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				remoteViews.setImageViewBitmap(DrawableIds.widgetThumbnail, loadedImage);
				latch.countDown();
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				latch.countDown();
			}
		});
		
		try {
			latch.await(3000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * The in-memory cache is used only when it belongs to this widget and holds more than 10
     * entries, and it is then copied. Other widgets read their own saved cache. With fewer than 5
     * entries so far, the saved cache is read, and a null saved cache yields a single placeholder row.
     */
    private void reloadRows() {
        
    	ArrayList entries = new ArrayList();

    	// For the widget whose data was fetched last, the in-memory list is used only when it
    	// holds more than 10 entries. Any other widget reads its own saved cache.
    	if(WidgetRemoteFetchService.getCachedEntries() != null){
    		ArrayList loaded;
    		if (WidgetRemoteFetchService.lastWidgetId == appWidgetId) {
                // Copy so the shared cached list is never modified
                loaded = new ArrayList(WidgetRemoteFetchService.getCachedEntries());
                if (loaded.size() > 10){
                    entries = loaded;
                }

    		}else{
    			loaded = WidgetRemoteFetchService.loadCachedEntries(appWidgetId, context);
    			if(loaded != null) {
    				entries = loaded;
    			}
    		}
    	}
    	// For example, an in-memory list of 8 for this widget is not taken, entries stays empty,
    	// and the saved cache is read here instead.
    	if(entries.size() < 5){
    		entries = WidgetRemoteFetchService.loadCachedEntries(appWidgetId, context);
			if(entries == null){
				entries = new ArrayList();
				Entry empty = new Entry();
				empty.setTitle(context.getString(StringIds.widgetEmptyTitle));
				empty.setAuthor(context.getString(StringIds.appName));
				entries.add(empty);
			}
    	}
    	
    	rows = this.filterHiddenEntries(entries);
    }
    
    /**
     * Starts a load and ignores the result, so a later loadBitmapSync for the same URL may be
     * served from the loader's cache. It skips the same URLs that bindPicture turns into
     * placeholders.
     */
    private void prefetchImage(final String thumbUrl){

    	if(thumbUrl == null || thumbUrl.isEmpty() || AppUtils.isMediaUrl(thumbUrl)){
        	return;
        }

    	com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    	if(!imageLoader.isInited()){
    		return;
    	}
    	
    	String imageUrl = thumbUrl.replace("&amp;", "&");
    	imageLoader.loadImage(imageUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
		});
    }

    @Override public void onCreate() {
    	
    }
    
    @Override
    public boolean hasStableIds() {
        // Ids are row positions, which shift whenever rows are reloaded or filtered.
        return false;
    }
    
    @Override public void onDestroy() {
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * An out-of-range position leaves rows.get to throw, and the row is returned with no data
     * bound.
     */
    @Override public RemoteViews getViewAt(int position) {
        // construct a remote views item based on our widget item xml file, 
        // and set the text based on the position.
        RemoteViews rv = new RemoteViews(context.getPackageName(), rowLayoutId);
        Entry entry = null;
        
        try{
        	entry = (Entry) rows.get(position);
        }catch(Exception e){
        	e.printStackTrace();
        }
        if(entry == null){
        	return rv;
        }

        if(useStripes){
        	rv.setInt(DrawableIds.widgetRow, "setBackgroundColor", stripeColors[position % stripeColors.length]);
        }

        rv.setTextViewText(DrawableIds.widgetTitle, entry.getTitle());
        try{
        	// Author plus a short date and time. If formatting throws, for example on a missing
        	// date, only a non-null author is shown.
        	rv.setTextViewText(DrawableIds.widgetAuthor, entry.getAuthor()+", "+DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(entry.getCreatedAtDate()));
		}catch(Exception ex){
			if(entry.getAuthor() != null){				
				rv.setTextViewText(DrawableIds.widgetAuthor, entry.getAuthor());
			}
		}
        
        // A null visibility flag is treated as hidden.
        if(entry.getDateVisibility() != null && entry.getDateVisibility()){
			rv.setTextViewText(DrawableIds.widgetDateTitle, entry.getCreatedAtTitle());
			rv.setViewVisibility(DrawableIds.widgetDateTitle, View.VISIBLE);
		}else{
			rv.setViewVisibility(DrawableIds.widgetDateTitle, View.GONE);
		}
        
        boolean showThumbnail = settings.isShowThumbnailsInWidget(appWidgetId);
        if(showThumbnail){
        	this.bindPicture(rv, entry, position);
        }
        else{
        	rv.setViewVisibility(DrawableIds.widgetThumbnail, View.GONE);
        }
        
        final Intent fillInIntent = new Intent();
        // The row's click intent gets the mobile-flagged URL as data and, as the row-URL extra,
        // the URL that BrowserActivity loads from that same extra. An entry without a URL gets an
        // empty fill-in intent.
        final String selectedUrl = entry.getPreferredUrl(settings.isUseMobileUrl(), true);
        if(selectedUrl != null){
        	 fillInIntent.putExtra("com.dorrodor.highfi.EXTRA_LIST_VIEW_ROW_URL", entry.getPreferredUrl(settings.isUseMobileUrl(), false));
        	 fillInIntent.setData(Uri.parse(selectedUrl));
        }
        rv.setOnClickFillInIntent(DrawableIds.widgetRow, fillInIntent);
        
        // return the remote views object.
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts exist, light and dark, though a single factory uses only rowLayoutId.
        return 2;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public void onDataSetChanged() {
        // Called by the host when the widget's data is marked changed; rows are rebuilt from the
        // caches and the hidden-source filter.
        this.reloadRows();
    }
}

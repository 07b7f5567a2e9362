/*
 * Adapter that shows feed entries as list rows, with ad rows mixed in, for one of three sources
 * chosen by the constructor: a tab index, a category or a page name. It keeps an unfiltered master
 * list under a lock beside ArrayAdapter's own display list. add, addAll, clear, addEntry and
 * addEntries update both lists and then re-run EntryFilter, which drops entries from excluded
 * sources and replaces the display list on the UI thread. getView builds rows for the current
 * theme and condensed setting and tracks every ad view it creates, so the owner can pause or
 * destroy them.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodor.highfi.AppUtils;
import com.dorrodor.highfi.DimenIds;
import com.dorrodor.highfi.DrawableIds;
import com.dorrodor.highfi.LayoutIds;
import com.dorrodor.highfi.SettingsStore;
import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class EntryAdapter extends ArrayAdapter {

    ViewData viewData;
    Context context;
    SettingsStore settings;
    Category category;
    String pageName;

    /**
     * Unfiltered master copy of every entry added; the inherited list holds only the displayed,
     * filtered subset. It is guarded by lock because the filter reads it off the UI thread.
     */
    private ArrayList allEntries;
    private EntryFilter filter;

    /**
     * Rows cycle through these colors by position modulo length, so light rows alternate between
     * two colors and all dark rows share one.
     */
    private int[] lightRowColors = {
		    Color.parseColor("#f4f4ef"),
            Color.parseColor("#ffffff")
    };

    private int[] darkRowColors = {
		    Color.parseColor("#000000")
    };

    private int selectedColor = Color.parseColor("#666666");

    private LayoutInflater inflater;

    /**
     * Set to -1 in category and page mode; loadTab uses it to pick the request type.
     */
    int tabIndex;
    int previousCount = 0;

    /**
     * Source IDs hidden by the filter; null or empty shows everything.
     */
    ArrayList excludedSourceIds = null;

    /**
     * Guards allEntries between adds and clears on the UI thread and the filter's worker thread.
     */
    private final Object lock = new Object();

    /**
     * Tab mode: category and page name stay null, so loadTab takes the tab branch.
     */
    public EntryAdapter(Context context,int tabIndex) {
        super(context, LayoutIds.entryItemCondensed);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.tabIndex = tabIndex;
        viewData = ViewData.getInstance();
        settings = SettingsStore.getInstance(null);
        this.category = null;
        this.pageName = null;
        this.allEntries = new ArrayList();
    }

    /**
     * Category mode: tabIndex -1 and no page name make loadTab request this category.
     */
    public EntryAdapter(Context context, Category category) {
        super(context, LayoutIds.entryItemCondensed);
        this.inflater = LayoutInflater.from(context);
        this.tabIndex = -1;
        this.category = category;
        viewData = ViewData.getInstance();
        settings = SettingsStore.getInstance(null);
        this.pageName = null;
        this.allEntries = new ArrayList();
    }

    /**
     * Page mode: with tabIndex -1 and no category, loadTab requests this page by name.
     */
    public EntryAdapter(Context context, String pageName) {
        super(context, LayoutIds.entryItemCondensed);
        this.inflater = LayoutInflater.from(context);
        this.tabIndex = -1;
        this.category = null;
        viewData = ViewData.getInstance();
        settings = SettingsStore.getInstance(null);
        this.pageName = pageName;
        this.allEntries = new ArrayList();
    }

    /**
     * Records the layout a row was inflated with. useDarkStyle and isCompact are compared against
     * the current settings on reuse, and a non-null adView marks an ad row whose other views stay
     * null.
     */
    public static class EntryHolder {
        TextView titleView;
        TextView metaView;
        TextView dateView;
        TextView descriptionView;
        ImageView imageView;
        LinearLayout container;
        boolean useDarkStyle;
        boolean isCompact;
        View dividerView;
        AdView adView;
    }

    /**
     * Tries the entry's picture first. An IO failure retries once with the original picture, since
     * the retry passes useOriginalPicture as true. Any other failure, or a missing, empty or media
     * URL, shows the placeholder.
     */
    private void loadImage(Entry entry, ImageView imageView, boolean compact, boolean useOriginalPicture)
    {
    	if (imageView == null) {
					return;
    		}
		
        ImageLoader imageLoader = ImageLoader.getInstance();
				String pictureUrl = useOriginalPicture ? entry.getOriginalPicture() : entry.getPicture();
				if (pictureUrl != null && !pictureUrl.isEmpty() && !AppUtils.isMediaUrl(pictureUrl)) {
					// Turns HTML-encoded ampersands back into plain ones before the request.
					pictureUrl = pictureUrl.replace("&amp;", "&");
					imageLoader.displayImage(pictureUrl, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							ImageView imageView = (ImageView) view;
							if (!useOriginalPicture && failReason.getType() == FailReason.FailType.IO_ERROR) {
								//picture not found, try the original picture
								loadImage(entry, imageView, compact, true);
							} else {
								//nothing works, show placeholder
								showPlaceholder(compact, imageView);
							}
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

        });
    	}
		else {
			showPlaceholder(compact, imageView);
		}
    }

    /**
     * Returns the recycled row only if its holder matches the entry's kind (ad or not), the
     * current theme and the condensed setting; otherwise it returns null so getView inflates a new
     * row. A null entry never reuses a row, since both kind checks reject it. An ad row being
     * dropped is first paused, detached and removed from adViews.
     */
    private View checkReusable(View convertView,Entry entry) {

        EntryHolder holder = (EntryHolder) convertView.getTag();

        // Rows without a holder tag are never reused.
        if (holder == null) {
            return null;
        }

        //view holds an ad but the entry is not an ad
        if (holder.adView != null && (entry == null || !entry.isAd())) {

            try {
                destroyAdView(holder);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        //view is a plain row but the entry is an ad
        if (holder.adView == null && (entry == null || entry.isAd())) {
            return null;
        }

        //already displayed with wrong theme
        if (settings.isUseDarkTheme() != holder.useDarkStyle) {
            return null;
        }

        if (settings.isUseCondensedUi() != holder.isCompact) {
            return null;
        }

        return convertView;
    }

    /**
     * Scans the excluded list one item at a time, comparing values as ints because == on two
     * Integer objects compares references. A null sourceId is never excluded.
     */
    private boolean isExcluded(Integer sourceId)
    {
        // Read once so that the null check and the loop use the same list, even if
        // setExcludedSourceIds replaces it in the meantime.
        ArrayList excluded = this.excludedSourceIds;

        if (sourceId == null || excluded == null) {
            return false;
        }

        for (Integer excludedId : (ArrayList<Integer>) excluded) {
            if (excludedId.intValue() == sourceId.intValue())
                return true;
        }

        return false;
    }

    /**
     * Condensed rows keep the image slot and show a placeholder; full rows hide the image instead.
     */
    private void showPlaceholder(boolean compact, ImageView imageView) {
			try {
				if (compact) {
					imageView.setImageResource(DimenIds.imagePlaceholder);
				}
				else {
					imageView.setVisibility(View.GONE);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

    /**
     * Picks or builds a row for the entry, then binds it; ad rows only get a background color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntryHolder holder = null;

        final Entry entry = (Entry) getItem(position);

        if (convertView != null) {
            convertView = checkReusable(convertView, entry);
            if (convertView != null) {
                holder = (EntryHolder) convertView.getTag();
            }
        }

        // Ad entries get a freshly built ad row with its own holder.
        if (convertView==null && entry != null && entry.isAd())
        {
            convertView= createAdView(parent);
            holder = (EntryHolder)convertView.getTag();
        }
        else if (convertView == null) {
            holder = new EntryHolder();

            if (!settings.isUseDarkTheme()) {
                holder.useDarkStyle = false;
                if (settings.isUseCondensedUi()) {
                    holder.isCompact = true;
                    convertView = inflater.inflate(LayoutIds.entryItemCondensed, parent, false);
                } else {
                    holder.isCompact = false;
                    convertView = inflater.inflate(LayoutIds.entryItem, parent, false);
                }
            } else {
                holder.useDarkStyle = true;
                if (settings.isUseCondensedUi()) {
                    holder.isCompact = true;
                    convertView = inflater.inflate(LayoutIds.entryItemCondensedDark, parent, false);
                } else {
                    holder.isCompact = false;
                    convertView = inflater.inflate(LayoutIds.entryItemDark, parent, false);
                }

                // Only dark layouts look up the divider, so it stays null in light rows and the
                // divider toggling below skips them.
                holder.dividerView = convertView.findViewById(DrawableIds.entryDivider);
            }

            holder.titleView = (TextView) convertView.findViewById(DrawableIds.entryTitle);
            holder.metaView = (TextView) convertView.findViewById(DrawableIds.entryMeta);
            holder.dateView = (TextView) convertView.findViewById(DrawableIds.entryDate);
            holder.imageView = (ImageView) convertView.findViewById(DrawableIds.entryImage);
            holder.container = (LinearLayout) convertView.findViewById(DrawableIds.entryContainer);

            // Condensed rows never set descriptionView; it is only used under the same !isCompact
            // check.
            if (!holder.isCompact) {
                holder.descriptionView = (TextView) convertView.findViewById(DrawableIds.entryDescription);
            }

            convertView.setTag(holder);
        }

        // A null entry leaves a newly inflated row unbound.
        if (entry == null)
            return convertView;

        int[] rowColors = holder.useDarkStyle ? darkRowColors :  lightRowColors;

        if (holder.adView != null)
        {
            // Position 3 in light mode picks lightRowColors[3 % 2], the second color; dark mode
            // always picks its single color.
            convertView.setBackgroundColor(rowColors[position % rowColors.length]);

            return convertView;
        }

        holder.titleView.setText(entry.getTitle());

        // Bold needs both the setting and a true highlight; NORMAL is set explicitly because a
        // recycled row may still be bold.
        if (settings.isHighlightNewsTitles()==true && entry.getHighlight()!=null && entry.getHighlight()==true) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
        }
        else {
            holder.titleView.setTypeface(null,Typeface.NORMAL);
        }

        if (!holder.isCompact) {
            if (entry.getShortDescription()==null || entry.getShortDescription().isEmpty()) {
                holder.descriptionView.setVisibility(View.GONE);
            }
            else {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(entry.getShortDescription());
            }
        }

        // Shows the author followed by the creation time in the default locale's short date and
        // time style.
        holder.metaView.setText(entry.getAuthor() + ", " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(entry.getCreatedAtDate()));

        // The date header and the divider are shown alternately, never both.
        if (entry.getDateVisibility()) {
            holder.dateView.setText(entry.getCreatedAtTitle());
            holder.dateView.setVisibility(View.VISIBLE);

            if (holder.dividerView != null) {
                holder.dividerView.setVisibility(View.GONE);
            }
        }
        else {
            holder.dateView.setVisibility(View.GONE);
            if (holder.dividerView != null) {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }
                     
        if (settings.isUseThumbnails()) {
            holder.imageView.setVisibility(View.VISIBLE);

            // The placeholder is set before the asynchronous load so a recycled row doesn't show
            // the previous entry's picture meanwhile.
            holder.imageView.setImageResource(DimenIds.imagePlaceholder);
            loadImage(entry, holder.imageView, holder.isCompact, false);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        convertView.setBackgroundColor(rowColors[position % rowColors.length]);

        // Selection overrides the alternating color set just above.
        if (entry.isSelected()) {
            convertView.setBackgroundColor(this.selectedColor);
        }

        // Visited entries are dimmed to half opacity; full opacity is restored explicitly for
        // recycled rows.
        if (entry.isVisited()) {
            holder.container.setAlpha(0.5f);
        } else {
            holder.container.setAlpha(1.0f);
        }
			
        return convertView;
    }

    /**
     * Removes the ad from the tracked list, then pauses, hides and detaches it from its parent
     * before destroying it.
     */
    private void destroyAdView(EntryHolder holder) {
        if (holder.adView != null) {
            adViews.remove(holder.adView);
            holder.adView.pause();
            holder.adView.setVisibility(View.GONE);
            ((ViewManager) holder.adView.getParent()).removeView(holder.adView);
            holder.adView.destroy();
        }
    }

    /**
     * Inflates the themed ad layout, inflates its stub to get the ad view and requests an ad. A
     * failed load is only printed, and the view is still tracked and returned. isCompact is
     * recorded so checkReusable can compare it as it does for a normal row.
     */
    private View createAdView(ViewGroup parent) {
        EntryHolder holder = new EntryHolder();

        holder.useDarkStyle = settings.isUseDarkTheme();
        holder.isCompact = settings.isUseCondensedUi();
        View convertView = null;

        if (holder.useDarkStyle) {
            convertView = inflater.inflate(LayoutIds.adItemDark, parent, false);
        }
        else {
            convertView = inflater.inflate(LayoutIds.adItem,parent,false);
        }

        ViewStub stubRectangle = (ViewStub) convertView.findViewById(DrawableIds.adStub);

        View inflatedView = stubRectangle.inflate();
        holder.adView = (AdView)inflatedView.findViewById(DrawableIds.adView);

        AdRequest request = new AdRequest.Builder().build();

        try {
            holder.adView.loadAd(request);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        adViews.add(holder.adView);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Routed through addEntry so the master list stays in sync and the filter re-runs.
     */
    @Override
    public void add(Object object) {
        this.addEntry((Entry)object);
    }

    /**
     * Routed through addEntries; the array must be an Entry[] for the cast to succeed.
     */
    @Override
    public void addAll(Object[] objects) {
        this.addEntries((Entry[])objects);
    }

    /**
     * Order matters: the master list is updated first, then the display list, then the filter
     * runs, and its published result replaces the display list.
     */
    @Override
    public void addAll(Collection items) {
        synchronized (lock) {
            if (this.allEntries != null)
                this.allEntries.addAll(items);
        }

        super.addAll(items);
        applyFilter();
    }

    @Override
    public void clear() {
        // Clears both lists. The filter runs again so that a result still pending from an
        // earlier add is followed by an empty one and can't bring the cleared entries back.
        synchronized (lock){
            if (this.allEntries != null) {
                this.allEntries.clear();
            }
        }

        super.clear();
        applyFilter();
    }

    @Override
    public Filter getFilter() {
        // One lazily created filter is reused, so each new request cancels earlier ones that
        // haven't run yet.
        if (filter == null) {
            filter = new EntryFilter();
        }
        return filter;
    }

    public void addEntry(Entry entry) {
        synchronized (lock) {
            if (allEntries != null) {
                allEntries.add(entry);
            }
        }

        super.add(entry);
        applyFilter();
    }

    public void addEntries(Entry... entries) {
        synchronized(lock) {
            if (allEntries != null) {
                Collections.addAll(allEntries, entries);
            }
        }

        super.addAll(entries);
        applyFilter();
    }

    /**
     * These two fill and empty only the display list, skipping the master list and the filter.
     * publishResults uses them because the overridden add and clear would re-run the filter in an
     * endless loop.
     */
    public void restoreEntries(ArrayList entries) {
        super.addAll(entries);
    }

    public void clearEntries() {
        super.clear();
    }

    /**
     * Every ad view created by createAdView, kept so the owner can pause or destroy all of them.
     */
    private ArrayList adViews = new ArrayList();

    public void destroyAdViews()
    {

        // A failure on one ad is printed and the loop continues; the list is emptied afterwards.
        for (AdView ad : (ArrayList<AdView>)adViews)
        {
            if (ad != null) {
                try {
                    ad.setVisibility(View.GONE);
                    ((ViewManager)ad.getParent()).removeView(ad);
                    ad.destroy();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        adViews.clear();
    }

    public void pauseAdViews()
    {
        // Pauses each tracked ad; a failing one is printed and skipped.
        for (AdView ad : (ArrayList<AdView>)adViews)
        {

            if (ad != null) {
                try {
                    ad.pause();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

        }

    }

    public void load(ViewData.LoadTaskFragment loadTaskFragment)
    {
        loadTab(loadTaskFragment, 0);
    }

    public void loadTab(ViewData.LoadTaskFragment loadTaskFragment,int pageNumber) {

        // Remembers the display count before new data arrives.
        this.previousCount = this.getCount();

        // Category takes precedence over page name, and in page mode the shared page list is
        // cleared before the request. Tab mode sends a request only if the tab exists, e.g.
        // tabIndex 2 needs at least 3 tab items; otherwise nothing is loaded.
        if (tabIndex==-1){

            if (category!=null) {
                loadTaskFragment.startLoadDataTask(new ViewData.TabInfo(category,pageNumber));
            }
            else if (pageName!=null) {
                viewData.getSingleSelectedPageItems().clear();
                loadTaskFragment.startLoadDataTask(new ViewData.TabInfo(pageName,pageNumber));
            }
        }
        else {

            if (viewData.getTabItems().size()>tabIndex) {
                loadTaskFragment.startLoadDataTask(new ViewData.TabInfo(tabIndex,pageNumber));
            }
        }
    }

    public void applyFilter() {

        // Only the constraint's presence matters: performFiltering reads no text from it, so any
        // non-empty string enables filtering and null shows all entries.
        ArrayList excluded = this.excludedSourceIds;

        if (excluded!=null && !excluded.isEmpty()) {
            getFilter().filter("enableFiltering");
        }
        else {
            getFilter().filter(null);
        }
    }

    public void setExcludedSourceIds(ArrayList excludedSourceIds) {
        this.excludedSourceIds = excludedSourceIds;
        applyFilter();
    }

 
    /**
     * performFiltering runs on the filter's worker thread, and publishResults runs on the UI
     * thread.
     */
    private class EntryFilter extends Filter {
        @Override protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Recreates the master list if it is null.
            if (allEntries == null) {
                synchronized (lock) {
                    allEntries = new ArrayList();
                }
            }

            if (constraint == null || constraint.length() == 0) {
                ArrayList list;
                synchronized (lock) {
                    // The list is copied under the lock and filtered outside it, so adds on the UI
                    // thread wait only for the copy.
                    list = new ArrayList(allEntries);
                }
                results.values = list;
                results.count = list.size();
            } else {

                ArrayList list;
                synchronized (lock) {
                    list = new ArrayList(allEntries);
                }

                int count = list.size();

                ArrayList filteredList = new ArrayList();

                // Keeps input order: with excluded sources [4] and entries from sources 3, 4 and
                // 5, the result holds the entries from 3 and 5.
                for (int i = 0; i < count; i++) {
                    Entry e = (Entry) list.get(i);

                    if (!isExcluded(e.getSourceID())) {
                        filteredList.add(e);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            }

            return results;
        }

        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
            // Always empties the display list first. An empty or missing result leaves it empty
            // and invalidates the list view; otherwise the list is refilled and marked changed.
            clearEntries();
            if (results != null && results.values != null && results.count>0) {
                restoreEntries((ArrayList)results.values);
                notifyDataSetChanged();
            }
            else {
                notifyDataSetInvalidated();
            }
        }

    }
}

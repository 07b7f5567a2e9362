/*
 * Shows a scrollable list of entries for one of three sources: a numbered main-screen section, a
 * category, or a search query, chosen by what is set before the view is built. Data arrives
 * through sticky EventBus events, which fill a lazily created EntryAdapter. Pull-to-refresh and
 * scrolling near the end ask for loads through a retained fragment tagged "load_task_fragment",
 * and the shared loading flag in the ViewData singleton guards both. A long press opens a
 * contextual bar to save or delete a favorite. A tap marks the entry visited and opens it
 * according to settings, and scroll gestures hide or show the action bar together with the host's
 * toolbar or this fragment's title header.
 */
package app.ui.categories;

import android.app.Activity;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.ViewCompat;

import com.dorrodor.highfi.SettingsStore;
import com.dorrodor.highfi.BrowserActivity;
import com.dorrodor.highfi.CategoryListActivity;
import com.dorrodor.highfi.MainActivity;
import com.dorrodor.highfi.Receivers.CustomTabsShareReceiver;
import com.dorrodor.highfi.SearchResultsActivity;
import com.dorrodor.highfi.events.Events;
import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.ViewData;
import com.dorrodor.highfi.ColorIds;
import com.dorrodor.highfi.DimenIds;
import com.dorrodor.highfi.DrawableIds;
import com.dorrodor.highfi.LayoutIds;
import com.dorrodor.highfi.MenuIds;
import com.dorrodor.highfi.StringIds;
import com.dorrodor.highfi.AppUtils;
import app.ui.EntryAdapter;
import browser.CustomTabLauncher;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements ObservableScrollViewCallbacks so that an ObservableListView can report the end of
 * each gesture to onUpOrCancelMotionEvent, the only callback here that does work.
 */
public class ItemListFragment extends ListFragment implements ObservableScrollViewCallbacks {

    /**
     * Title header inside the inflated layout. It is set only in onCreateView when a category or
     * query is present, so it stays null for section lists, and showHeader and translateHeader
     * then do nothing.
     */
    private View headerView;
    private TextView titleView;
    /**
     * Wraps the inflated layout and is the view this fragment hands back to the framework.
     */
    private androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout;
    private EntryAdapter adapter;
    /**
     * Created once and reused if onActivityCreated runs again, so its page count and loading state
     * carry over to the new list view.
     */
    private LoadMoreScrollListener scrollListener;
    /**
     * Non-null while the contextual bar is shown. startActionModeForItem refuses a second long
     * press until onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * Snapshot of whether the long-pressed entry was a favorite when the bar opened. It decides
     * whether save or delete is offered.
     */
    private boolean favoriteSelected;
    /**
     * Zero-based section taken from the "section_number" argument. It becomes -1 when the bundle
     * lacks that key, because getInt then returns 0. Long press and tab events both need it to be
     * zero or more.
     */
    private int sectionIndex;
    /**
     * List position of the entry the action bar acts on. It counts the placeholder header row, as
     * getItemAtPosition does.
     */
    private int selectedPosition;
    /**
     * Action bar height in pixels, measured in onCreateView. It sets the refresh spinner offset
     * and the distance the toolbar or header slides away.
     */
    private int actionBarHeight;
    private SettingsStore settings;
    private ViewData viewData;
    /**
     * category and query pick the kind of list and must be set before onCreateView. Where both are
     * set, category wins in ensureAdapter and onCreateView.
     */
    private Category category;
    private String query;
    /**
     * Built once in onCreate and reused for every entry opened in a Custom Tab.
     */
    private androidx.browser.customtabs.CustomTabsIntent customTabsIntent;

    /**
     * Drives the contextual bar that startActionModeForItem opens. Each handler looks the entry up
     * again from selectedPosition, so a position that no longer holds an Entry ends up in the
     * catch blocks.
     */
    private ActionMode.Callback actionModeCallback =
            new ActionMode.Callback() {
                public void onDestroyActionMode(ActionMode mode) {
                    // Cleared first so that a later long press can open a new bar even if
                    // deselecting the row fails below.
                    actionMode = null;
                    try {
                        Entry selectedItem = (Entry)
                                getListView().getItemAtPosition(selectedPosition);
                        if (selectedItem.isAd()) {
                            return;
                        }
                        selectedItem.setSelected(false);
                        notifyAdapterChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // The favorites menu holds both save and delete items, and onPrepareActionMode
                    // hides one of them.
                    mode.getMenuInflater().inflate(MenuIds.favoriteActions, menu);
                    return true;
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Exactly one of the two items is visible. For a favorite entry only delete is
                    // shown, otherwise only save.
                    if (favoriteSelected) {
                        menu.findItem(DrawableIds.actionDeleteFavorite).setVisible(true);
                        menu.findItem(DrawableIds.actionSaveFavorite).setVisible(false);
                    } else {
                        menu.findItem(DrawableIds.actionDeleteFavorite).setVisible(false);
                        menu.findItem(DrawableIds.actionSaveFavorite).setVisible(true);
                    }
                    return true;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    int id = item.getItemId();

                    // actionSaveFavorite saves the selected entry as a favorite and actionDeleteFavorite
                    // deletes it. Both refresh the favorites in MainActivity.
                    if (id == DrawableIds.actionSaveFavorite) {
                        try {
                            Entry selectedItem = (Entry)
                                    getListView().getItemAtPosition(selectedPosition);
                            if (selectedItem.isAd()) {
                                // An ad row returns false without finishing, so the bar stays
                                // open.
                                return false;
                            }
                            viewData.saveFavoriteItem(selectedItem);

                            // Only MainActivity refreshes its favorites view. Other hosts only get
                            // the stored change from ViewData.
                            Activity a = getActivity();
                            if (a instanceof MainActivity) {
                                ((MainActivity) a).refreshFavorites();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Closes the bar even when saving threw. Closing calls
                        // onDestroyActionMode, which deselects the row.
                        mode.finish();
                        return true;
                    } else if (id == DrawableIds.actionDeleteFavorite) {
                        try {
                            Entry selectedItem = (Entry)
                                    getListView().getItemAtPosition(selectedPosition);
                            if (selectedItem.isAd()) {
                                return false;
                            }
                            viewData.deleteFavoriteItem(selectedItem);

                            Activity a = getActivity();
                            if (a instanceof MainActivity) {
                                ((MainActivity) a).refreshFavorites();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mode.finish();
                        return true;
                    }

                    // Menu ids other than save and delete are not handled.
                    return false;
                }
            };

    /**
     * Takes the ViewData singleton at construction. The list kind comes later from setCategory,
     * setQuery or the newInstance argument.
     */
    public ItemListFragment() {
        viewData = ViewData.getInstance();
        category = null;
        query = null;
        favoriteSelected = false;
    }

    /**
     * Stores a one-based section number, and onCreateView subtracts one from it. For example,
     * newInstance(1) gives sectionIndex 0.
     */
    public static ItemListFragment newInstance(int index) {
        ItemListFragment f = new ItemListFragment();

        Bundle args = new Bundle();
        args.putInt("section_number", index);
        f.setArguments(args);

        return f;
    }

    private void measureActionBarHeight() {
        actionBarHeight = AppUtils.getActionBarHeight(getActivity());
    }

    /**
     * Redraws the rows after selected or visited flags change on entries. Before the adapter
     * exists it does nothing.
     */
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to position 0, the placeholder header, and reveals the bars. The cast assumes an
     * AppCompatActivity host, and any exception is caught and printed.
     */
    public void scrollToTopAndShowBar() {
        try {
            getListView().smoothScrollToPosition(0);

            Activity activity = getActivity();
            androidx.appcompat.app.ActionBar actionBar =
                    ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            // MainActivity owns the toolbar, while category and search hosts reveal this
            // fragment's own header instead.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showToolbar();
            } else if (activity instanceof CategoryListActivity
                    || activity instanceof SearchResultsActivity) {
                showHeader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Also updates the title when the view already exists; before that, onCreateView shows it. For
     * example, the query cats is displayed as "cats" with the quotes.
     */
    public void setQuery(String query) {
        this.query = query;
        if (titleView != null) {
            titleView.setText("\"" + query + "\"");
        }
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void showHeader() {
        if (headerView != null) {
            // Cancels a running slide first, so a hide animation still in progress cannot finish
            // after this show and leave the header hidden.
            headerView.animate().cancel();
            headerView.animate().translationY(0).setDuration(250).start();
        }
    }

    /**
     * Requests one more page for the endless scroll. It does nothing while any load runs, for
     * search lists, or when the retained load fragment is absent. Otherwise it sets the shared
     * loading flag and the spinner before starting the load.
     */
    public void loadMore(int pageIndex) {

        if (viewData.isLoading()) {
            return;
        }

        android.app.FragmentManager fm = getFragmentManager();
        ViewData.LoadTaskFragment ltf;

        ltf = (ViewData.LoadTaskFragment) fm.findFragmentByTag("load_task_fragment");

        if (ltf != null && query == null) {
            viewData.setLoading(true);
            setRefreshing(true);
            startLoadTask(ltf, pageIndex);
        }
    }

    /**
     * Hands the page index to the adapter, which runs the paged load through the retained
     * fragment.
     */
    public void startLoadTask(ViewData.LoadTaskFragment ltf, int pageIndex) {
        if (adapter != null && ltf != null) {
            adapter.loadTab(ltf, pageIndex);
        }
    }

    /**
     * Called from onDestroyView so the adapter releases its ad views along with the list.
     */
    public void destroyAdViews() {
        if (adapter != null) {
            adapter.destroyAdViews();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureAdapter();

        final ListView listView = getListView();

        try {

            Activity activity = getActivity();
            View toolbarView = null;

            // MainActivity supplies its toolbar, and other hosts use this fragment's header. A
            // section list outside MainActivity has a null header and so gets no placeholder.
            if (activity instanceof MainActivity) {
                toolbarView = ((MainActivity) activity).getToolbarView();
            } else {
                toolbarView = headerView;
            }

            if (toolbarView != null) {
                // The adapter is detached first because older platform versions accept
                // addHeaderView only before setAdapter.
                if (listView.getAdapter() != null) {
                    listView.setAdapter(null);
                }

                if (listView.getHeaderViewsCount() > 0) {
                    listView.removeAllViews();
                }

                final View heightView = toolbarView;
                final View placeholderView =
                        LayoutInflater.from(getActivity())
                                .inflate(LayoutIds.listHeader, listView, false);
                // The toolbar's height is unknown until layout. The listener copies it into the
                // placeholder on the first layout and then removes itself, so it runs once. For
                // example, a 168 px toolbar gives a 168 px placeholder.
                final ViewTreeObserver vto = heightView.getViewTreeObserver();

                vto.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                try {
                                    AbsListView.LayoutParams params =
                                            (AbsListView.LayoutParams)
                                                    placeholderView.getLayoutParams();
                                    // The cast holds because inflating with the list as parent
                                    // gives the placeholder AbsListView.LayoutParams.
                                    params.height = heightView.getHeight();
                                    placeholderView.setLayoutParams(params);

                                    heightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                listView.addHeaderView(placeholderView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Attached after the header is added, which the ordering note above requires.
        setListAdapter(this.adapter);

        // Sticky registration delivers the last posted item events at once, so a new view fills
        // with data that was already loaded. onDestroyView unregisters it.
        EventBus.getDefault().registerSticky(this);

        // Rows are drawn without dividers.
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Only an ObservableListView reports gestures, so with a plain ListView the bars never
        // auto-hide.
        if (listView instanceof ObservableListView) {
            ((ObservableListView) listView).setScrollViewCallbacks(this);
        }

        if (scrollListener == null) {
            scrollListener = new LoadMoreScrollListener();
        }

        listView.setOnScrollListener(scrollListener);

        listView.setSelector(android.R.color.transparent);

        // Long press is wired only when sectionIndex is zero or more.
        if (sectionIndex > -1) {

            // Long click to enter action mode
            listView.setOnItemLongClickListener(
                    (parent, view, position, id) -> {
                        return startActionModeForItem(parent, view, position, id);
                    });
        }
    }

    /**
     * Starts the favorites bar for a long-pressed row. Returning false leaves the long press
     * unconsumed, which happens for an open bar, ad rows, and rows that are not entries.
     */
    private boolean startActionModeForItem(AdapterView parent, View view, int position, long id) {

        if (actionMode != null) {
            return false;
        }

        // Stored before the lookup because every action-bar handler reads the entry from this
        // position.
        selectedPosition = position;

        try {
            Entry selectedItem = (Entry) getListView().getItemAtPosition(selectedPosition);

            if (selectedItem.isAd()) {
                return false;
            }

            selectedItem.setSelected(true);
            // Taken before the bar starts so that onPrepareActionMode sees the right state.
            favoriteSelected = selectedItem.isFavorite();

            notifyAdapterChanged();
        } catch (Exception e) {
            // A row that is no entry, such as the placeholder header, starts no action mode.
            e.printStackTrace();
            return false;
        }

        // Start the CAB using the ActionMode.Callback defined
        // above
        actionMode =
                ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);

        if (actionMode != null) {
            // Makes onPrepareActionMode run again so the visible item matches favoriteSelected.
            actionMode.invalidate();
        }

        return true;
    }

    /**
     * Endless-scroll bookkeeping that asks the fragment for the next page when the reader nears
     * the end of the list.
     */
    public class LoadMoreScrollListener implements AbsListView.OnScrollListener {

        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int loadThreshold = 7;

        // Index of the last page loaded
        private int pageIndex = -1;

        // The total item count; it starts at the placeholder header row, which is no page
        private int previousTotal = 1;

        // True while waiting for the last requested page to arrive
        private boolean loading = true;

        /**
         * For example, with a threshold of 7, 21 rows in total (header plus 20 entries), 8 visible
         * and the first visible at 6, 21 − 8 = 13 ≤ 6 + 7, so page pageIndex + 1 is requested.
         */
        public void onScroll(
                AbsListView view,
                int firstVisibleItem,
                int visibleItemCount,
                int totalItemCount) {

            // Bookkeeping for the last page request: it counts as arrived only once the item count
            // grows past the count seen before. While no page is awaited, the count seen follows
            // the list, so rows that a refresh merges on top are not taken for a page. On the
            // first call loading is true and pageIndex is -1, so the first list with entries below
            // the header makes pageIndex 0.
            if (loading && (totalItemCount > previousTotal)) {
                loading = false;
                previousTotal = totalItemCount;
                // The first page to arrive therefore brings pageIndex from -1 to 0.
                pageIndex++;
            } else if (!loading) {
                previousTotal = totalItemCount;
            }
            // Near the end of the list, request the next page.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + loadThreshold)) {
                // loadMore may return without loading, for instance while busy, for a search list,
                // or without the load fragment. loading stays true anyway, so no new request is
                // made until the row count grows.
                loadMore(pageIndex + 1);
                loading = true;
            }
        }

        /**
         * Scroll state changes need no handling; onScroll alone drives paging.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        settings = SettingsStore.getInstance(context);

        // Bitmap for the Custom Tab's share action button.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), DimenIds.shareIcon);

        // Set up share functionality
        Intent actionIntent = new Intent(context, CustomTabsShareReceiver.class);

        // Apps targeting newer platform versions must declare PendingIntent mutability. It is
        // FLAG_MUTABLE, as the browser fills in the page URL as the intent data (the intent is
        // explicit). FLAG_UPDATE_CURRENT reuses the one broadcast under request code 0.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        actionIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Hides the URL bar while scrolling, uses the toolbar color, shows the page title, and
        // adds a tinted share button and the default share menu item.
        androidx.browser.customtabs.CustomTabsIntent customTabsIntent =
                new androidx.browser.customtabs.CustomTabsIntent.Builder()
                        .enableUrlBarHiding()
                        .setToolbarColor(androidx.core.content.ContextCompat.getColor(getActivity(),ColorIds.toolbar))
                        .setShowTitle(true)
                        .setActionButton(icon, "Share This", pendingIntent, true)
                        .addDefaultShareMenuItem()
                        .build();

        this.customTabsIntent = customTabsIntent;

        // Tell the opened page which app referred it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Intent.EXTRA_REFERRER exists from API 22, the LOLLIPOP_MR1 level checked above.
            customTabsIntent.intent.putExtra(
                    Intent.EXTRA_REFERRER, Uri.parse("2//" + context.getPackageName()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        try {
            // Falls back to itemListFallback when itemList can't be inflated.
            v = inflater.inflate(LayoutIds.itemList, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (v == null) {
            v = inflater.inflate(LayoutIds.itemListFallback, container, false);
        }

        try {
            // The section number argument is one-based.
            if (getArguments() != null) {
                // A bundle without the key yields 0 and so gives sectionIndex -1. With no bundle
                // at all, the field keeps its default of 0.
                sectionIndex = getArguments().getInt("section_number") - 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show the title header for category and search lists.
        if (category != null || query != null) {
            // Both views are looked up in the inflated layout, which must contain them whenever a
            // category or query is set.
            headerView = v.findViewById(DrawableIds.listHeader);
            titleView = (TextView) v.findViewById(DrawableIds.listTitle);

            if (category != null) {
                titleView.setText(category.getTitle());
            } else {
                titleView.setText("\"" + query + "\"");
            }

            titleView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);

            // Under the dark theme the title shows white text on black.
            if (settings.isUseDarkTheme()) {
                titleView.setBackgroundColor(Color.BLACK);
                titleView.setTextColor(Color.WHITE);
            }
        }

        try {
            // Measured here so that the spinner offsets below can use it. If it fails, the height
            // stays 0.
            measureActionBarHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshLayout = new PullRefreshLayout(container.getContext());

        if (settings.isUseDarkTheme()) {
            refreshLayout.setBackgroundColor(Color.DKGRAY);
        }

        // The wrapped layout fills the refresh layout, and the refresh layout fills its parent.
        refreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Sets the refresh layout to update the listview
        refreshLayout.setOnRefreshListener(
                () -> {
                    // A swipe down starts a full reload.
                    refreshData();
                });

        // Set a color scheme for the refresh layout spinner
        refreshLayout.setColorSchemeResources(
                ColorIds.refreshBlue, ColorIds.refreshGreen, ColorIds.refreshOrange, ColorIds.refreshRed);

        // Offset the refresh spinner relative to the action bar height.
        refreshLayout.setProgressViewOffset(false, (int)(actionBarHeight * 1.5), (int)(actionBarHeight * 2.5));

        return refreshLayout;
    }

    @Override
    public void onDestroyView() {
        // Releases ad views and the bus subscription before the view goes away. This pairs with
        // the registration in onActivityCreated.
        destroyAdViews();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void refreshData() {
        try {
            // Keeps the spinner on from the moment of the swipe, whether or not startLoad starts a
            // new load.
            refreshLayout.setRefreshing(true);
            startLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full reload through adapter.load, where loadMore instead fetches one page. Unlike loadMore,
     * it runs for search lists as well.
     */
    public void startLoad() {
        // Claims the shared loading flag before the load starts. While another load runs, the flag
        // stays with it, and its end stops this spinner too.
        if (!viewData.isLoading()) {
            viewData.setLoading(true);
        } else {
            return;
        }

        android.app.FragmentManager fm = getFragmentManager();
        ViewData.LoadTaskFragment ltf;

        // Same retained fragment tag that loadMore looks up.
        ltf = (ViewData.LoadTaskFragment) fm.findFragmentByTag("load_task_fragment");

        if (ltf != null) {
            loadWithFragment(ltf);
        }
    }

    /**
     * Runs the adapter's full load through the retained fragment. It does nothing until both the
     * adapter and the fragment exist.
     */
    public void loadWithFragment(ViewData.LoadTaskFragment ltf) {
        if (adapter != null && ltf != null) {
            adapter.load(ltf);
        }
    }

    // Items for a category or search result list.
    public void onEventMainThread(Events.SinglePageItemsStickyEvent stickyEvent) {
        // Events may arrive before or after onActivityCreated, so the adapter is made on demand.
        ensureAdapter();

        // A category list takes the event's items even when they are null, while a search list
        // takes them only when they are non-null. Section lists ignore this event.
        if (category != null || (query != null && stickyEvent.items != null)) {
            adapter.clear();
            adapter.addAll(stickyEvent.items);
        }
    }

    /**
     * The adapter's kind is fixed on first use, checking category, then query, then section.
     * Calling setCategory or setQuery later does not rebuild it.
     */
    private void ensureAdapter() {
        if (adapter == null) {
            if (category != null) {
                adapter = new EntryAdapter(getActivity(), category);
            } else if (query != null) {
                adapter = new EntryAdapter(getActivity(), query);
            } else {
                adapter = new EntryAdapter(getActivity(), sectionIndex);
            }
        }
    }

    /**
     * Holds items for every main-screen tab; this list takes the entry at sectionIndex. For
     * example, sectionIndex 2 needs at least three tabs. While that tab is still loading, the rows
     * already shown are kept.
     */
    public void onEventMainThread(Events.TabItemsStickyEvent stickyEvent) {
        ensureAdapter();

        if (category != null || query != null) {
            return;
        }

        if (sectionIndex > -1 && stickyEvent.tabItems.size() > sectionIndex) {
            if (!stickyEvent.tabItems.get(sectionIndex).isLoading()) {
                adapter.clear();
                adapter.addAll(stickyEvent.tabItems.get(sectionIndex).getItems());
            }
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        try {
            final Entry selectedItem = (Entry) getListView().getItemAtPosition(position);

            if (selectedItem.isAd()) {
                return;
            }

            selectedItem.setVisited(true);
            notifyAdapterChanged();

            // The external browser setting takes precedence over the Javascript setting, which
            // selects a Custom Tab; otherwise the in-app browser opens.
            if (settings.isUseExbrowser()) {
                openExternally(selectedItem);
            } else if (settings.isUseJavascript()) {
                openInCustomTab(selectedItem);
            } else {
                openInApp(selectedItem);
            }

            // The tracker is reported for every entry opened, whichever way it opened.
            reportTracker(selectedItem);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Ad views are paused before the fragment itself pauses.
        pauseAdapter();
        super.onPause();
    }

    private void openExternally(Entry selectedItem) {
        // The preferred URL depends on the mobile-URL setting.
        final String viewUrl = selectedItem.getPreferredUrl(settings.isUseMobileUrl(), true);
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setData(Uri.parse(viewUrl));
        startActivity(i);
    }

    private void openInCustomTab(Entry selectedItem) {
        // Stored first so that the in-app fallback below finds the selected entry.
        viewData.setSelectedItem(selectedItem);
        final String viewUrl = selectedItem.getPreferredUrl(settings.isUseMobileUrl(), true);

        // CustomTabLauncher receives openAfterNavigation as its callback, which opens the entry in
        // the in-app browser.
        CustomTabLauncher.openCustomTab(getActivity(), customTabsIntent, Uri.parse(viewUrl), (activity, uri) -> openAfterNavigation(selectedItem, activity, uri));
    }

    /**
     * BrowserActivity learns which entry to show from ViewData's selected item, not from extras.
     * Only category and search lists pass a title, for example "AppName - cats".
     */
    private void openInApp(Entry selectedItem) {
        viewData.setSelectedItem(selectedItem);
        Intent i = new Intent(getActivity(), BrowserActivity.class);
        if (category != null) {
            i.putExtra(
                    "Activity_title", getString(StringIds.appName) + " - " + category.getTitle());
        } else if (query != null) {
            i.putExtra("Activity_title", getString(StringIds.appName) + " - " + query);
        }

        startActivity(i);
    }

    private void openAfterNavigation(Entry selectedItem, Activity activity, Uri uri) {
        // The activity and URI passed by the launcher are not used.
        openInApp(selectedItem);
    }

    private void reportTracker(Entry selectedItem) {
        // The tracker URL is built from the settings and fetched in the background.
        AppUtils.fetchUrlInBackground(selectedItem.getTrackerUrl(settings));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter == null || settings == null) {
            return;
        }

        ArrayList<Integer> filteredIds = new ArrayList<>();
        Set<String> filteredSources = settings.getFilteredNewsSources();

        if (filteredSources == null) {
            adapter.setExcludedSourceIds(null);
            return;
        }

        Iterator<String> itr = filteredSources.iterator();

        while (itr.hasNext()) {
            try {
                // Entries that are not numbers are skipped. For example, {"3", "x", "12"} becomes
                // [3, 12].
                filteredIds.add(Integer.parseInt(itr.next()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter.setExcludedSourceIds(filteredIds);
    }

    /**
     * Pauses the adapter's ad views; onPause calls it.
     */
    public void pauseAdapter() {
        if (adapter != null) {
            adapter.pauseAdViews();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

    @Override
    public void onDownMotionEvent() {}

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        Activity activity = getActivity();
        androidx.appcompat.app.ActionBar actionBar =
                ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();

        if (scrollState == ScrollState.UP) {
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
                // MainActivity slides its toolbar away by actionBarHeight, while category and
                // search hosts move this fragment's header instead.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).hideToolbar(actionBarHeight);
                } else if (activity instanceof CategoryListActivity
                        || activity instanceof SearchResultsActivity) {
                    translateHeader(actionBarHeight);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (actionBar != null && !actionBar.isShowing()) {
                actionBar.show();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showToolbar();
                } else if (activity instanceof CategoryListActivity
                        || activity instanceof SearchResultsActivity) {
                    showHeader();
                }
            }
        }
    }

    /**
     * The parameter hides the field of the same name. For example, 56 slides the header to
     * translationY -56 over 250 ms.
     */
    public void translateHeader(float actionBarHeight) {
        if (headerView != null) {
            headerView.animate().cancel();
            headerView.animate().translationY(-actionBarHeight).setDuration(250).start();
        }
    }

    private static boolean canScrollUp(ListView listView) {
        // Direction -1 asks whether the list can still scroll toward its top.
        return ViewCompat.canScrollVertically(listView, -1);
    }

    /**
     * The refresh gesture is judged by this fragment's list rather than by the layout's direct
     * child, which is the whole inflated layout.
     */
    private class PullRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {
        public PullRefreshLayout(Context context) {
            super(context);
        }

        // Keeps the pull-to-refresh gesture from starting while the list can still scroll up.
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                return canScrollUp(listView);
            } else {
                // A list that is not visible never blocks the pull.
                return false;
            }
        }
    }
}

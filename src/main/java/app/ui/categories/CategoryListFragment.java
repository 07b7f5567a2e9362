/*
 * List fragment that shows categories. Its contents arrive as a sticky EventBus event, and each
 * delivery rebuilds the adapter on the main thread. The subscription runs from onActivityCreated
 * to onDestroyView. When hosted by MainActivity, the fragment adds a header row whose height is
 * matched to the toolbar after the toolbar's layout pass, so the first real row starts below the
 * toolbar. Tapping a row opens CategoryListActivity with that row's section id, and onResume
 * applies a divider colored for the current theme.
 */
package app.ui.categories;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import app.ui.CategoryAdapter;

import com.dorrodor.highfi.AppUtils;
import com.dorrodor.highfi.CategoryListActivity;
import com.dorrodor.highfi.LayoutIds;
import com.dorrodor.highfi.MainActivity;
import com.dorrodor.highfi.SettingsStore;
import com.dorrodor.highfi.events.Events;
import com.dorrodor.highfi.jsonmodeling.Category;

import de.greenrobot.event.EventBus;

public class CategoryListFragment extends ListFragment {

    public static CategoryListFragment newInstance() {
        return new CategoryListFragment();
    }

    /**
     * Assigned only in onEventMainThread; each event replaces it with a new instance.
     */
    private CategoryAdapter adapter;

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final ListView list = getListView();
            final Activity activity = getActivity();
            // The header is added only under MainActivity, because the toolbar whose height it
            // copies comes from that activity.
            if (activity instanceof MainActivity) {
                // Clears any earlier adapter so the header below is added while no adapter is
                // attached.
                if (list.getAdapter() != null) {
                    list.setAdapter(null);
                }

                if (list.getHeaderViewsCount() > 0) {
                    list.removeAllViews();
                }

                // Inflated with the list as parent but not attached, so it receives
                // ListView.LayoutParams. The cast in the layout listener relies on this.
                final View headerView = LayoutInflater.from(getActivity()).inflate(LayoutIds.listHeader, list, false);

                final View toolbarView = ((MainActivity) activity).getToolbarView();

                final ViewTreeObserver observer = toolbarView.getViewTreeObserver();

                // The toolbar's height is read only in its layout callback, after it has been
                // measured. The listener removes itself after one successful run, so later layouts
                // do not resize the header. For example, a toolbar laid out at 168 px gives a
                // header 168 px tall.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            final ListView.LayoutParams params = (ListView.LayoutParams) headerView.getLayoutParams();

                            params.height = toolbarView.getHeight();

                            headerView.setLayoutParams(params);

                            toolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                list.addHeaderView(headerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A sticky registration delivers the latest CategoryListStickyEvent posted before this
        // point right away. It runs even when the header setup above failed.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(LayoutIds.fragmentCategories, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fallback layout is used only when inflating the main layout threw.
        if (view == null) {
            return inflater.inflate(LayoutIds.fragmentCategoriesFallback, container, false);
        } else {
            return view;
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus calls this by its name on the main thread. Building a new adapter each time means
     * the list shows only the categories from the latest event.
     */
    public void onEventMainThread(Events.CategoryListStickyEvent event) {
        adapter = new CategoryAdapter(getActivity());
        adapter.addAll(event.categories);
        setListAdapter(adapter);
    }

    /**
     * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            // Reads through the ListView, whose positions include the header: with one header,
            // position 1 is adapter item 0. The header row maps to null and is skipped by the
            // check below.
            final Category category = (Category) getListView().getItemAtPosition(position);
            if (category != null) {
                final Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                intent.putExtra("section_id", category.getSectionID().intValue());
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks a darker gray divider for the dark theme and a light one otherwise. The height is
        // 1 dp converted to pixels, so the line's thickness follows screen density.
        final ColorDrawable colorDrawable = SettingsStore.getInstance(getActivity()).isUseDarkTheme()
                ? new ColorDrawable(0xFF444444)
                : new ColorDrawable(0xFFD3DDDD);
        getListView().setDivider(colorDrawable);
        getListView().setDividerHeight((int) AppUtils.dpToPx(1f, getActivity()));
    }
}

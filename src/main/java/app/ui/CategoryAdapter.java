/*
 * Binds category items into list rows, inflating a light or dark row layout from the theme setting
 * and indenting each title by the category's depth. A recycled row is reused only when it was
 * built for the current theme.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrodor.highfi.AppUtils;
import com.dorrodor.highfi.DrawableIds;
import com.dorrodor.highfi.LayoutIds;
import com.dorrodor.highfi.SettingsStore;
import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.ViewData;

public class CategoryAdapter extends ArrayAdapter {

	SettingsStore settings;
	ViewData viewData;

    private LayoutInflater inflater;

    /**
     * Pixel paddings, filled in by initialize from 6 dp (top and bottom) and 16 dp (indent step
     * and right).
     */
    int paddingTop = 0;
    int paddingBottom = 0;
    int indentStep = 0;
    int paddingRight = 0;

    public CategoryAdapter(Context context) {
        super(context, LayoutIds.categoryItem);
        initialize(context);
    }

    private void initialize(Context context)
    {
        this.inflater = LayoutInflater.from(context);

        this.viewData = ViewData.getInstance();
        this.settings = SettingsStore.getInstance(null);
        paddingTop = paddingBottom = (int)AppUtils.dpToPx(6,context);
        indentStep = paddingRight = (int)AppUtils.dpToPx(16,context);
    }

    /**
     * Caches the title view and the theme the row was inflated with, so getView can tell whether a
     * recycled row still matches.
     */
    static class CategoryHolder {
        TextView titleView;
        boolean useDarkStyle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CategoryHolder holder = null;

        if (convertView != null) {
            // Every row built below carries this tag, so the holder is set for rows from this
            // adapter.
            holder = (CategoryHolder)convertView.getTag();

            //already displayed with wrong theme
            if (settings.isUseDarkTheme() != holder.useDarkStyle)
            {
                convertView = null;
            }
        }

        if (convertView == null) {
            holder = new CategoryHolder();

            if (!settings.isUseDarkTheme()) {
                holder.useDarkStyle = false;
                convertView = inflater.inflate(LayoutIds.categoryItem, parent, false);
            }
            else
            {
                holder.useDarkStyle = true;
                convertView = inflater.inflate(LayoutIds.categoryItemDark, parent, false);
            }

            holder.titleView = (TextView) convertView.findViewById(DrawableIds.categoryTitle);

            convertView.setTag(holder);
        }

        Category category = (Category)getItem(position);
        // A null item leaves the row's previous title and padding in place.
        if (category == null)
            return convertView;

        holder.titleView.setText(category.getTitle());

        int paddingLeft = indentStep;

        Integer depth = category.getDepth();

        // nested categories are indented by their depth
        if (depth != null && depth > 1 ) {
            double multiplier = 1.4;
            paddingLeft = (int)(depth * indentStep * multiplier);
        }

        // Padding is set on every bind because a recycled row keeps the previous item's values.
        holder.titleView.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);

        return convertView;
    }
}

/*
 * Wraps lists of tab items, page entries and categories in small event objects so each list can be
 * posted and received as a single value.
 */
package com.dorrodor.highfi.events;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.Entry;
import com.dorrodor.highfi.jsonmodeling.TabItem;

import java.util.ArrayList;

public class Events {
    public static class TabItemsStickyEvent {
        /**
         * The field is final, but the list is stored by reference, so any later change the sender
         * makes to the list is seen by every receiver.
         */
        public final ArrayList<TabItem> tabItems;
        public TabItemsStickyEvent(ArrayList<TabItem> tabItems) {
            this.tabItems = tabItems;
        }
    }

    public static class SinglePageItemsStickyEvent {
        public final ArrayList<Entry> items;
        public SinglePageItemsStickyEvent(ArrayList<Entry> entries) {
            this.items = entries;
        }
    }

    public static class CategoryListStickyEvent {
        public final ArrayList<Category> categories;
        public CategoryListStickyEvent(ArrayList<Category> categories) {
            this.categories = categories;
        }
    }
}

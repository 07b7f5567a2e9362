/*
 * Holds layout resource identifiers, first as hard-coded int literals and then as named aliases
 * read from R.layout, many of which come in light and dark variants.
 */
package com.dorrodor.highfi;

public abstract class LayoutIds {
    public static int layout7f0b001c = 2131427356;
    public static int layout7f0b001d = 2131427357;
    public static int layout7f0b001e = 2131427358;
    public static int layout7f0b001f = 2131427359;
    public static int layout7f0b0021 = 2131427361;
    public static int layout7f0b0022 = 2131427362;
    public static int layout7f0b0023 = 2131427363;
    public static int layout7f0b0028 = 2131427368;
    public static int layout7f0b0029 = 2131427369;
    public static int layout7f0b002a = 2131427370;
    public static int layout7f0b002b = 2131427371;
    public static int layout7f0b002c = 2131427372;
    public static int layout7f0b003e = 2131427390;
    public static int layout7f0b003f = 2131427391;
    public static int layout7f0b0042 = 2131427394;
    public static int layout7f0b0043 = 2131427395;
    public static int layout7f0b008b = 2131427467;
    public static int layout7f0b0090 = 2131427472;
    public static int layout7f0b0091 = 2131427473;

    /**
     * Each layout that has a dark counterpart gets a separate field ending in Dark; choosing
     * between the two is left to callers.
     */
    public static int adItem = R.layout.ad_item;
    public static int adItemDark = R.layout.ad_item_dark;
    public static int browser = R.layout.browser;
    public static int categoryItem = R.layout.category_item;
    public static int categoryItemDark = R.layout.category_item_dark;
    public static int contactUs = R.layout.contact_us;
    public static int contactUsDark = R.layout.contact_us_dark;
    public static int entryItem = R.layout.entry_item;
    public static int entryItemCondensed = R.layout.entry_item_condensed;
    public static int entryItemCondensedDark = R.layout.entry_item_condensed_dark;
    public static int entryItemDark = R.layout.entry_item_dark;
    /**
     * fragmentCategories, fragmentCategoriesFallback and itemListFallback all resolve to
     * R.layout.list, so the first two inflate the same layout.
     */
    public static int fragmentCategories = R.layout.list;
    public static int fragmentCategoriesFallback = R.layout.list;
    /**
     * itemList has its own layout, but its fallback shares the generic list layout.
     */
    public static int itemList = R.layout.item_list;
    public static int itemListFallback = R.layout.list;
    public static int listHeader = R.layout.list_header;
    public static int main = R.layout.main;
    /**
     * widgetRowDark and widgetRowLight form a pair, while the widget body has only widget and
     * widgetDark.
     */
    public static int widget = R.layout.widget;
    public static int widgetConfig = R.layout.widget_config;
    public static int widgetDark = R.layout.widget_dark;
    public static int widgetRowDark = R.layout.widget_row_dark;
    public static int widgetRowLight = R.layout.widget_row_light;
}

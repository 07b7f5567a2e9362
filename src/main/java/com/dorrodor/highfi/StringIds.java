/*
 * Holds string resource identifiers: mostly hard-coded int literals, a few of them under readable
 * names, plus aliases read from R.string.
 */
package com.dorrodor.highfi;

public abstract class StringIds {
    /**
     * Literal ids; nothing here checks that they still match entries in the resource table.
     */
    public static int string7f11001d = 2131820573;
    public static int string7f110021 = 2131820577;
    public static int string7f110031 = 2131820593;
    public static int string7f110033 = 2131820595;
    public static int string7f11004e = 2131820622;
    public static int string7f110050 = 2131820624;

    public static int string7f110057 = 2131820631;
    public static int string7f11005c = 2131820636;

    public static int string7f110063 = 2131820643;

    /**
     * Entry.getDateTitleString looks this up through MyApplication.getStringResource for hour
     * labels, appending it uppercased after values such as "< 6".
     */
    public static int hourUnit = 2131820649;

    public static int string7f11006a = 2131820650;
    public static int string7f11006c = 2131820652;

    /**
     * Unit that follows the 15, 30 and 45 minute thresholds in Entry's relative date labels.
     */
    public static int minutesUnit = 2131820692;

    public static int string7f1100d6 = 2131820758;
    public static int string7f1100d7 = 2131820759;
    public static int string7f1100d8 = 2131820760;
    public static int string7f1100d9 = 2131820761;
    public static int string7f1100ec = 2131820780;
    public static int string7f1100ef = 2131820783;
    public static int string7f1100f2 = 2131820786;
    public static int string7f1100f4 = 2131820788;
    /**
     * Shown uppercased by Entry for items under five minutes old or dated in the future.
     */
    public static int justNowText = 2131820792;
    public static int string7f110107 = 2131820807;
    public static int string7f110110 = 2131820816;
    public static int string7f110112 = 2131820818;
    public static int string7f110119 = 2131820825;

    /**
     * Aliases resolved from R.string when the class loads; unlike the literals above, these follow
     * the generated ids.
     */
    public static int appName = R.string.app_name;
    public static int categoriesTitle = R.string.categories_title;
    public static int contactUsSubtitle = R.string.contact_us_subtitle;
    public static int contactUsTitle = R.string.contact_us_title;
    public static int favoritesTitle = R.string.favorites_title;
    public static int firstGroupTitle = R.string.first_group_title;
    public static int missingCategoryMessage = R.string.missing_category_message;
    public static int missingCategoryTitle = R.string.missing_category_title;
    public static int noAutoRefresh = R.string.no_auto_refresh;
    public static int noCategories = R.string.no_categories;
    public static int noEntries = R.string.no_entries;
    public static int noEntriesTitle = R.string.no_entries_title;
    public static int placeholderAuthor = R.string.placeholder_author;
    public static int settingsSubtitle = R.string.settings_subtitle;
    public static int shareTitle = R.string.share_title;
    public static int topListTitle = R.string.top_list_title;
    public static int widgetEmptyTitle = R.string.widget_empty_title;
}

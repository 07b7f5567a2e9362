/*
 * Holds drawable resource identifiers as hard-coded int literals, followed by named fields that
 * take their values from R.id view and menu item ids, not from drawables.
 */
package com.dorrodor.highfi;

public abstract class DrawableIds {
    /**
     * Each literal is a fixed number with no link to R; if the resource table assigns different
     * ids, these go stale, while the named aliases below stay correct.
     */
    public static int drawable7f080041 = 2131230785;
    public static int drawable7f080042 = 2131230786;
    public static int drawable7f080043 = 2131230787;
    public static int drawable7f080044 = 2131230788;
    public static int drawable7f080047 = 2131230791;
    public static int drawable7f08004a = 2131230794;
    public static int drawable7f08004c = 2131230796;
    public static int drawable7f08004d = 2131230797;
    public static int drawable7f08005f = 2131230815;
    public static int drawable7f080076 = 2131230838;
    public static int drawable7f080081 = 2131230849;
    public static int drawable7f080083 = 2131230851;
    public static int drawable7f0800a3 = 2131230883;
    public static int drawable7f0800b4 = 2131230900;
    public static int drawable7f0800c3 = 2131230915;
    public static int drawable7f0800d6 = 2131230934;
    public static int drawable7f0800d7 = 2131230935;
    public static int drawable7f0800e5 = 2131230949;
    public static int drawable7f0800f1 = 2131230961;
    public static int drawable7f0800fa = 2131230970;
    public static int drawable7f080116 = 2131230998;
    public static int drawable7f08014c = 2131231052;
    public static int drawable7f080163 = 2131231075;
    public static int drawable7f080164 = 2131231076;
    public static int drawable7f080174 = 2131231092;
    public static int drawable7f08017a = 2131231098;
    public static int drawable7f08017b = 2131231099;
    public static int drawable7f08017c = 2131231100;
    public static int drawable7f0801aa = 2131231146;
    public static int drawable7f0801bd = 2131231165;
    public static int drawable7f0801d6 = 2131231190;
    public static int drawable7f0801d8 = 2131231192;
    public static int drawable7f0801d9 = 2131231193;
    public static int drawable7f0801da = 2131231194;
    public static int drawable7f0801dc = 2131231196;
    public static int drawable7f080208 = 2131231240;
    public static int drawable7f080209 = 2131231241;
    public static int drawable7f08020a = 2131231242;

    /**
     * Menu action item ids copied from R.id when the class initializes. The fields are static but
     * not final, so callers read them at run time rather than having them inlined as constants.
     */
    public static int actionAddFavorite = R.id.action_add_favorite;
    public static int actionDeleteFavorite = R.id.action_delete_favorite;
    public static int actionOpenInBrowser = R.id.action_open_in_browser;
    public static int actionRefresh = R.id.action_refresh;
    public static int actionRemoveFavorite = R.id.action_remove_favorite;
    public static int actionSaveFavorite = R.id.action_save_favorite;
    public static int actionShare = R.id.action_share;
    /**
     * Ids of the ad placeholder and the ad view.
     */
    public static int adStub = R.id.ad_stub;
    public static int adView = R.id.ad_view;
    /**
     * Ids of views inside the category, list header and entry row layouts.
     */
    public static int categoryTitle = R.id.category_title;
    public static int entryContainer = R.id.entry_container;
    public static int entryDate = R.id.entry_date;
    public static int entryDescription = R.id.entry_description;
    public static int entryDivider = R.id.entry_divider;
    public static int entryImage = R.id.entry_image;
    public static int entryMeta = R.id.entry_meta;
    public static int entryTitle = R.id.entry_title;
    public static int listHeader = R.id.list_header;
    public static int listTitle = R.id.list_title;
    /**
     * Ids of the progress indicator and the web view.
     */
    public static int progressBar = R.id.progress_bar;
    public static int webView = R.id.web_view;
    /**
     * Ids of the views that make up a widget row.
     */
    public static int widgetAuthor = R.id.widget_author;
    public static int widgetDateTitle = R.id.widget_date_title;
    public static int widgetRow = R.id.widget_row;
    public static int widgetThumbnail = R.id.widget_thumbnail;
    public static int widgetTitle = R.id.widget_title;
}

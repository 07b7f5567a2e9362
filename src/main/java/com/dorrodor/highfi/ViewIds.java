/*
 * Pager, toolbar, tab strip, menu, settings and widget view ids, read as plain static fields so
 * callers never name R directly.
 */
package com.dorrodor.highfi;

/**
 * View and menu item ids, public and non-final like the other holders.
 */
public abstract class ViewIds {
    public static int actionSearch = R.id.action_search;
    public static int actionSettings = R.id.action_settings;
    public static int categorySpinner = R.id.category_spinner;
    public static int feedbackButton = R.id.feedback_button;
    public static int intervalPicker = R.id.interval_picker;
    /**
     * Also part of the FragmentPagerAdapter fragment tag that MainActivity.findPage and StartApp
     * build.
     */
    public static int pager = R.id.pager;
    public static int saveButton = R.id.save_button;
    public static int tabStrip = R.id.tab_strip;
    public static int thumbnailsCheckBox = R.id.thumbnails_checkbox;
    public static int toolbar = R.id.toolbar;
    public static int widgetHeader = R.id.widget_header;
    public static int widgetList = R.id.widget_list;
}

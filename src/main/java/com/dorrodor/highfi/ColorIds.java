/*
 * Exposes color resource identifiers, some as hard-coded int literals and some as named aliases
 * read from the generated R.color class.
 */
package com.dorrodor.highfi;

public abstract class ColorIds {
    public static int color7f050034 = 2131034164;
    public static int color7f050072 = 2131034226;
    public static int color7f050073 = 2131034227;
    public static int color7f050075 = 2131034229;
    public static int color7f05030e = 2131034894;
    public static int color7f050328 = 2131034920;
    public static int color7f050329 = 2131034921;

    /**
     * These are copied from R when the class initializes, so they follow regenerated ids; the
     * literals above do not.
     */
    public static int darkBackground = R.color.dark_background;
    public static int refreshBlue = R.color.refresh_blue;
    public static int refreshGreen = R.color.refresh_green;
    public static int refreshOrange = R.color.refresh_orange;
    public static int refreshRed = R.color.refresh_red;
    public static int toolbar = R.color.toolbar;
}

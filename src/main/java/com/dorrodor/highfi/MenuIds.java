/*
 * Holds menu resource identifiers as int literals and as named aliases taken from R.menu.
 */
package com.dorrodor.highfi;

public abstract class MenuIds {
    public static int menu7f0d0000 = 2131558400;
    public static int menu7f0d0001 = 2131558401;
    public static int menu7f0d0002 = 2131558402;
    public static int menu7f0d0003 = 2131558403;
    public static int menu7f0d0004 = 2131558404;

    /**
     * Read from R at class initialization rather than fixed in the source.
     */
    public static int browser = R.menu.browser;
    public static int categoryList = R.menu.category_list;
    public static int favoriteActions = R.menu.favorite_actions;
    public static int main = R.menu.main;
}

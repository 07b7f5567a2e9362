/*
 * Holds one style id as a literal, plus the dark theme style taken from R.
 */
package com.dorrodor.highfi;

public abstract class StyleIds {
    public static int style7f120127 = 2131886375;

    public static int darkTheme = R.style.DarkTheme;
}

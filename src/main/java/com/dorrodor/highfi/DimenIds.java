/*
 * Holds dimension identifiers as int literals; the named fields below point at drawable resources,
 * not dimensions.
 */
package com.dorrodor.highfi;

public abstract class DimenIds {
    public static int dimen7f0700a4 = 2131165348;
    public static int dimen7f0700c0 = 2131165376;
    public static int dimen7f07010d = 2131165453;

    public static int imagePlaceholder = R.drawable.placeholder;
    public static int placeholderImage = R.drawable.placeholder;
    public static int shareIcon = R.drawable.ic_share;
}

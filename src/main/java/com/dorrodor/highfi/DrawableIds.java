package com.dorrodor.highfi;

/**
 * Fields are public static and not final, so they are not compile-time constants. They cannot
 * serve as switch case labels, they are read at run time rather than inlined into callers, and any
 * code can reassign them.
 */
public abstract class DrawableIds {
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
}

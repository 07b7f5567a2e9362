package com.dorrodor.highfi;

/**
 * Like the other Ids holders, these are mutable static ints read at run time. Because they are not
 * final, a switch cannot use them as case labels.
 */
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
}

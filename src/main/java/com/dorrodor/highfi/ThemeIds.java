/*
 * Holds two theme resource identifiers as hard-coded int literals.
 */
package com.dorrodor.highfi;

public abstract class ThemeIds {
    public static int theme7f140003 = 2132017155;
    public static int theme7f140006 = 2132017158;
}

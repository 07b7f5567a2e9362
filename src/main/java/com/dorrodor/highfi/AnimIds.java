/*
 * Holds one animation resource identifier as a hard-coded int literal.
 */
package com.dorrodor.highfi;

public abstract class AnimIds {
    public static int anim7f0e0000 = 2131623936;
}

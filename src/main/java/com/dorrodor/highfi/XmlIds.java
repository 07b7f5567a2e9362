package com.dorrodor.highfi;

/**
 * Xml resource ids, public and non-final like the other holders.
 */
public abstract class XmlIds {
    public static int preferences = R.xml.preferences;
}

/*
 * Language and country strings, used as a Device's product locale.
 */
package com.bn.nook.model;

public class Locale {
    public String language;
    public String country;
}

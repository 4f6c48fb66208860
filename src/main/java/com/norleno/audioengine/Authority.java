/*
 * Supplies the authority string the provider reads by reflection.
 */
package com.norleno.audioengine;

public class Authority {
    public static final String CONTENT_AUTHORITY = "com.bn.nook.audio.contentprovider";
}

/*
 * Lets a layout tell its view holder to release its registrations.
 */
package com.bn.nook.audio;

public interface UnregisterListener {
    public void shouldUnregister();
}

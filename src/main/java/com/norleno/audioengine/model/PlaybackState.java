package com.norleno.audioengine.model;

/**
 * Read by name from the playbackState column.
 */
public enum PlaybackState {
	NOT_STARTED, STARTED, FINISHED
}

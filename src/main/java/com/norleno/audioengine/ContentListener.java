package com.norleno.audioengine;

/**
 * Events of ContentEngine's library load.
 */
public interface ContentListener {
	void contentUpdated();

	void contentError(Integer errorCode, String errorMessage);
}

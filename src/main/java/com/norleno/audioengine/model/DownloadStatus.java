package com.norleno.audioengine.model;

/**
 * Stored by name() in the downloadStatus columns.
 */
public enum DownloadStatus {
	NOT_DOWNLOADED, DOWNLOAD_REQUESTED, DOWNLOADING, PAUSE_REQUESTED, PAUSED, DOWNLOADED
}

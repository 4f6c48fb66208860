package com.norleno.audioengine;

/**
 * Events of DownloadEngine. Part and chapter are null for events about the whole content.
 */
public interface DownloadListener {
	void downloadStarted(String contentId, Integer partNumber, Integer chapterNumber);

	void downloadStatus(String contentId, Long totalBytes, Long downloadedBytes);

	void downloadComplete(String contentId, Integer partNumber, Integer chapterNumber);

	void downloadPaused(String contentId);

	void downloadCancelled(String contentId);

	void downloadFailed(String contentId, Integer errorCode, String errorMessage);

	void deleteCompleted(String contentId);

	void deleteFailed(String contentId, Integer errorCode, String errorMessage);
}

/*
 * Callbacks a playback listener implements, each naming the content it concerns; playbackStarted
 * takes part and chapter as Integer objects, so unlike the int versions in playbackPreparing and
 * playbackProgressUpdate they can arrive as null.
 */
package com.norleno.audioengine;

/**
 * Events of PlaybackService. Times are in milliseconds; buffered is a percentage.
 */
public interface PlaybackListener {
	void playbackPreparing(String contentId, int partNumber, int chapterNumber);

	void playbackStarted(String contentId, Integer partNumber, Integer chapterNumber);

	void playbackProgressUpdate(String contentId, int partNumber, int chapterNumber, int duration, int position, int buffered);

	void playbackPaused(String contentId);

	void playbackStopped(String contentId);

	void playbackComplete(String contentId);

	void playbackFailed(String contentId, int errorCode, String errorMessage);

	void seekComplete(String contentId);
}

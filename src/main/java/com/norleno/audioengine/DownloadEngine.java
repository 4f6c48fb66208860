package com.norleno.audioengine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Download engine for audio content for a given session id.
 * 
 */
public class DownloadEngine {
	
	/** Log tag. **/
	private static final String TAG = "DownloadEngine";
	
	/** Content resolver. **/
	private static ContentResolver contentResolver;
	
	/** Application context. **/
	private static Context context;
	
	/** The current download tasks by content id. **/
	public static Hashtable<String, DownloadContentTask> curDownloadTasks;
	
	/** Session id for this library. **/
	private String sessionId;
	
	/** Are we bound? **/
	private boolean mBound;
	
	/** Download listeners to send events to. **/
	protected static ArrayList<DownloadListener> downloadListeners;
	
	/** Content utilities. **/
	private ContentUtils contentUtils;
    
	/** Action prefix. **/
	private static final String PREFIX = "com.norleno.audioengine.action.";
	
	
	/**
	 * Protected constructor for download engine.
	 * 
	 * @param context
	 *            The context of the calling activity.
	 * @param sessionId
	 *            A main session id.
	 */
	protected DownloadEngine(Context context, String sessionId) {
	    // Context and resolver are static, so each new engine replaces them for all callers. The
	    // task map and the listener list are created once and shared.
	    DownloadEngine.context = context;
	    this.sessionId = sessionId;
	    if (curDownloadTasks == null) {
	    	curDownloadTasks = new Hashtable<String, DownloadContentTask>();
	    }
	    if (downloadListeners == null) {
	    	DownloadEngine.downloadListeners = new ArrayList<DownloadListener>();
	    }
	    DownloadEngine.contentResolver = DownloadEngine.context.getContentResolver();
	    this.contentUtils = new ContentUtils();
	}
	
	/**
	 * Get the current content resolver.
	 * @return The current content resolver.
	 */
	public static ContentResolver getContentResolver() {
		return contentResolver;
	}
	
	/**
	 * Get the current context.
	 * @return The current context.
	 */
	public static Context getContext() {
		return context;
	}
	
	/**
	 * Cancel a content download.
	 * 
	 * @param contentId
	 *            Content id.
	 */
	public void cancel(String contentId) {
		FindawayLog.d(TAG, "Got request to cancel download " + contentId
				+ ", session " + this.sessionId);
		// With no running task, the status reset and delete below still happen.
		if (curDownloadTasks.containsKey(contentId)) {
			FindawayLog.i(TAG, "Found download task. Calling cancel.");
			DownloadContentTask task = curDownloadTasks.get(contentId);
			task.cancel();
			// cancel() stops the chapter task and raises the cancelled flag. cancel(true) then
			// cancels the AsyncTask itself so that onCancelled runs.
			task.cancel(true);
		}
		/* Set download status back to not downloaded because even though we have a file, perhaps it hasn't completed. */
		ContentValues cv = new ContentValues();
		cv.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
		contentUtils.updateContent(contentId, cv);
		// Files and rows are removed in the background even if the content had finished
		// downloading.
		this.delete(contentId);
	}
	
	/**
	 * Cancel all downloads.
	 */
	public void cancelAll() {
		FindawayLog.d(TAG, "Got request to cancel all downloads, session " + this.sessionId);
		// The keys are copied first because tasks remove their own entries from the map when they
		// end.
		List<String> downloads = Collections.list(curDownloadTasks.keys());
		for (String download : downloads) {
			FindawayLog.i(TAG, "Found download task. Calling cancel.");
			DownloadContentTask task = curDownloadTasks.get(download);
			task.cancel();
			task.cancel(true);
			/* Set download status back to not downloaded because even though we have a file, perhaps it hasn't completed. */
			ContentValues cv = new ContentValues();
			cv.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
			contentUtils.updateContent(download, cv);
			this.delete(download);
		}
	}
	
	/**
	 * Delete all content from the system.
	 */
	public void deleteAll() {
		FindawayLog.i("AUDIO-235", "Deleting all content and chapters from the " +
				"database.");
		DeleteContentTask task = new DeleteContentTask();
		// Chapter rows are deleted before content rows, both synchronously on the calling thread.
		// The background task then runs with no content id.
		FindawayLog.i("AUDIO-235", "Deleted " + 
				DownloadEngine.getContentResolver().delete(AudioEngineProvider.CHAPTER_URI, null, null) 
				+ " chapters and " 
				+ DownloadEngine.getContentResolver().delete(AudioEngineProvider.CONTENT_URI, null, null) 
				+ " books from the database.");
		// executeOnExecutor exists only from API 11. On later versions it keeps the delete from
		// queuing behind running download tasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			task.execute(new String[0]);	
		}
		
	}
	
	/**
	 * Delete content from the system.
	 * 
	 * @param contentId
	 *            The content id to delete.
	 */
	public void delete(String contentId) {
		// The content id is the single task parameter.
		String[] additional = new String[1];
		additional[0] = contentId;
		DeleteContentTask task = new DeleteContentTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, additional);
		} else {
			task.execute(additional);	
		}
	}
	
	/**
	 * Downloads audio content. Starts a download task unless one is already running for the content.
	 * 
	 * @param contentId
	 *            Content id.
	 * @param downloadIdentifier
	 *            Download identifier (may be null).
	 * @param accountId
	 *            Account id, used when there is no download identifier.
	 */
	public void download(String contentId, String downloadIdentifier, String accountId) {
		/* Mark the content as requested for download. */
		ContentValues cv = new ContentValues();
		// The status is written before the running-task check, so a request is recorded even when
		// it only joins an existing download.
		cv.put("downloadStatus", DownloadStatus.DOWNLOAD_REQUESTED.name());
		contentUtils.updateContent(contentId, cv);
		
		FindawayLog.d(TAG, "Request to download " + contentId + " made!");
		String[] params;
		// With a download identifier there are three entries. Otherwise a fourth "Account" entry
		// marks an account download, and DownloadContentTask branches on that length.
		if (downloadIdentifier != null) {
			params = new String[3];
			params[0] = this.sessionId; //session id.
			params[1] = contentId;
			params[2] = downloadIdentifier; //download identifier.
		} else {
			params = new String[4];
			params[0] = this.sessionId; //session id.
			params[1] = contentId;
			params[2] = accountId; //account id.
			params[3] = "Account";
		}
		
		try {
			if (!curDownloadTasks.containsKey(contentId)) {
				FindawayLog.d(TAG, "No current download task. Downloading now.");

				// If construction fails, no task starts; below, the status goes back to
				// NOT_DOWNLOADED and the listeners are told that the download failed.
				DownloadContentTask task = new DownloadContentTask(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				} else {
					task.execute(params);	
				}
						
				// The task is registered after it starts, and it removes itself by content id when
				// it finishes or is cancelled.
				DownloadEngine.curDownloadTasks.put(contentId, task);
			} else {
				FindawayLog.d(TAG, "Already have a download task for " + contentId);
				DownloadContentTask currentTask = DownloadEngine.curDownloadTasks.get(contentId);
				// A finished entry that is still in the map is dropped and the request is retried
				// once. A task still running leaves the request as is.
				if (currentTask.getStatus() == AsyncTask.Status.FINISHED) {
					DownloadEngine.curDownloadTasks.remove(contentId);
			
					download(contentId, downloadIdentifier, accountId);
				}
			} 
		} catch (AudioEngineException e) {
			e.printStackTrace();
			cv.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
			contentUtils.updateContent(contentId, cv);
			sendDownloadFailed(contentId, AudioEngineException.ERROR_DOWNLOAD_FAILED, e.getMessage());
		}
		
	}
	
	/**
	 * Get the current downloads.
	 * 
	 * @return The current list of downloads.
	 */
	public List<String> getCurrentDownloads() {
		// The copy keeps later map changes out of the returned list.
		return new ArrayList<String>(curDownloadTasks.keySet());
	}
	
	/**
	 * Get the current progress of the download for the current authenticated user.
	 * 
	 * @param contentId
	 *            Content id.
	 * @return The current progress.
	 * @throws DownloadNotFoundException
	 *             Thrown if there is no download associated with the given content id.
	 */
	public Long getProgress(String contentId) throws DownloadNotFoundException {
		// This throws for any content with no task in the map, including one whose task has
		// already finished and removed itself.
		if (!curDownloadTasks.containsKey(contentId)) {
			throw new DownloadNotFoundException(contentId);
		}
		return curDownloadTasks.get(contentId).getProgress();
	}
	
	/**
	 * Get the current session.
	 * @return Session id.
	 */
	protected String getSession() {
		return this.sessionId;
	}
	
	/**
	 * Get download status for the content an authenticated user has.
	 * 
	 * @param contentId
	 *            The content id.
	 * @return The download status for the user.
	 * @throws AudioEngineException
	 *             If db error occurs.
	 */
	public DownloadStatus getStatus(String contentId) throws AudioEngineException {
		// Content with no stored row reports NOT_DOWNLOADED.
		DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;

		Content mContent = this.contentUtils.getContent(contentId, false);
		if (mContent != null) {
			downloadStatus = mContent.downloadStatus;
		} 

		return downloadStatus;
	}
	
	/**
	 * Get download status for a given chapter.
	 * 
	 * @param contentId
	 *            The content id.
	 * @param partNumber
	 *            The part number of the chapter.
	 * @param chapterNumber
	 *            The chapter number of the chapter.
	 * @return The download status for the user.
	 * @throws AudioEngineException
	 *             If db error occurs.
	 */
	public DownloadStatus getStatus(String contentId, Integer partNumber, Integer chapterNumber) throws AudioEngineException {
		DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;

		Chapter mChapter = this.contentUtils.getChapter(contentId, partNumber, chapterNumber);
		downloadStatus = mChapter.downloadStatus;
		return downloadStatus;
	}
	

	
	/**
	 * Pauses a download and keeps track of where it is.
	 * 
	 * @param contentId
	 *            Content id.
	 */
	public void pause(String contentId) {
		FindawayLog.d(TAG, "Got request to pause download " + contentId
				+ ", session " + this.sessionId);
		final ContentValues cv = new ContentValues();

		/*
		 * If the content isn't downloading yet, it is simply marked as paused.
		 * If the content is downloading, it is marked as in the process of
		 * pausing and the task marks it as paused when it stops.
		 */
		if (curDownloadTasks.containsKey(contentId)) {
			cv.put("downloadStatus",
					DownloadStatus.PAUSE_REQUESTED.name());
			FindawayLog.d(TAG, "Found download task. Calling cancel now!!!!");
			DownloadContentTask task = curDownloadTasks.get(contentId);
			// The pause flag is set before AsyncTask.cancel, so the task's cancel handling records
			// PAUSED instead of NOT_DOWNLOADED.
			task.pause();
			task.cancel(true);
		} else {
			cv.put("downloadStatus",
					DownloadStatus.PAUSED.name());
		}
		contentUtils.updateContent(contentId, cv);
	}
	
	
	/**
	 * Registers a download listener. Duplicates will not be added.
	 * @param listener Download listener.
	 */
	public void register(DownloadListener listener) {
		// Duplicates are detected with equals(). Listeners are notified in registration order.
		if (!downloadListeners.contains(listener)) {
			downloadListeners.add(listener);
		}
	}
	
	/** 
	 * Send event that download has been cancelled.
	 * @param content Content that was cancelled.
	 */
	protected void sendDownloadCancelled(String content) {
		// Listeners run on the calling thread, one after another. An exception in one stops the
		// rest from being notified.
		for (int i = 0; i < downloadListeners.size(); i++) {
			downloadListeners.get(i).downloadCancelled(content);
		}
	}
	
	/**
	 * Event that download has completed.
	 * @param content The content id.
	 * @param part The part number (could be null).
	 * @param chapter Chapter number (could be null).
	 */
	protected void sendDownloadComplete(String content, Integer part, Integer chapter) {
		for (int i = 0; i < downloadListeners.size(); i++) {
			downloadListeners.get(i).downloadComplete(content, part, chapter);
		}
	}
	
	/**
	 * Event that download has failed.
	 * @param content Content that failed.
	 * @param errorCode The error code returned by the server.
	 * @param errorMessage The error message returned by the server.
	 */
	protected void sendDownloadFailed(String content, Integer errorCode, String errorMessage) {
		for (int i = 0; i < downloadListeners.size(); i++) {
			downloadListeners.get(i).downloadFailed(content, errorCode, errorMessage);
		}
	}
	
	/**
	 * Event that download has been paused.
	 * @param content Content paused.
	 */
	protected void sendDownloadPaused(String content) {
		for (int i = 0; i < downloadListeners.size(); i++) {
			downloadListeners.get(i).downloadPaused(content);
		}
	}
	
	/**
	 * Send event that download has started.
	 * @param content The parent content id.
	 * @param partNumber The part (maybe null).
	 * @param chapterNumber The chapter (maybe null).
	 */
	protected void sendDownloadStarted(String content, Integer partNumber, Integer chapterNumber) {
		for (int i = 0; i < downloadListeners.size(); i++) {
			downloadListeners.get(i).downloadStarted(content, partNumber, chapterNumber);
		}
	}
	
	/**
	 * Send status of content progress for UI updates.
	 * 
	 * @param content
	 *            Content being updated.
	 * @param total
	 *            Total size of file.
	 * @param downloaded
	 *            Amount downloaded so far.
	 */
	protected void sendDownloadStatus(String content, Long total,
			Long downloaded) {
		for (int i = 0; i < downloadListeners.size(); i++) {
			downloadListeners.get(i).downloadStatus(content, total, downloaded);
		}
	}
	
	/**
	 * Set the content resolver.
	 * @param contentResolver
	 *            The new content resolver.
	 */
	protected void setContentResolver(ContentResolver contentResolver) {
		DownloadEngine.contentResolver = contentResolver;
	}
	
	/**
	 * Set the session id.
	 * @param sessionId
	 *            The new session id.
	 */
	protected void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * Unregisters the given download listener if it exists.
	 * @param listener Download listener.
	 */
	public void unregister(DownloadListener listener) {
		if (downloadListeners.contains(listener)) {
			downloadListeners.remove(listener);
		}
	}
	
}

package com.norleno.audioengine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.crypt.MrCrypto.MrCryptoException;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.AudioEngineError;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.model.util.AudioEngineTypeAdapterFactory;
import com.norleno.audioengine.util.ContentAuthenticationManager;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;
import com.norleno.audioengine.util.StorageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

/**
 * Task used by Download Engine to download content for a given main session id.
 * 
 */
public class DownloadContentTask extends AsyncTask<String, Long, Integer> {
	/** Log tag. **/
	private final static String TAG = "DownloadContentTask";
	/** Cancelled flag. **/
	private boolean cancelled;
	/** Paused flag. **/
	private boolean paused;
	/** failed flag. **/
	private boolean failed;
	/** Error code for failure. **/
	private Integer errorCode;
	/** Error message for failure. **/
	private String errorMessage;
	/** Context **/
	private Context mContext;
	/** Download engine. **/
	private DownloadEngine dlEngine;
	/** Content utilities. **/
	private ContentUtils mContentUtils;
	/** Asset manager. **/
	private AssetManager assetManager;
	/** Properties loaded from the assets. **/
	private Properties props;
	/** Content. **/
	private Content mContent;
	/** Total downloaded. **/
	private Long totalDownloaded;
	/** Async task for chapter download. **/
	private DownloadChapterTask chapterTask;
	/** Async task for content download. **/
	private DownloadContentTask contentTask;
	/** AudioEngine Service REST API. **/
	private final RestAdapter audioRestAdapter;
	/** The Gson object. **/
	private Gson gson;
	/** Build a custom Gson parser with our type adapters. **/
	private GsonBuilder gsonBuilder;
	/** AudioEngine REST service. **/
	private AudioEngineService audioEngineService;

	/**
	 * Status codes.
	 * 
	 */
	private static final int FAILED = -1;
	/**
	 * doInBackground returns one of these codes and onPostExecute maps each one to a stored
	 * download status and a listener event. FAILED is the only negative value.
	 */
	private static final int CANCELLED = 0;
	private static final int COMPLETED = 1;
	private static final int PAUSED = 2;

	/**
	 * Constructor for download content task.
	 * 
	 * @param dlEngine
	 *            Download engine
	 * @throws AudioEngineException
	 *             if assets cannot be loaded
	 */
	public DownloadContentTask(DownloadEngine dlEngine) throws AudioEngineException {
		// AudioEngine's context must already be set. If the properties asset is missing or
		// unreadable, construction fails with AudioEngineException and DownloadEngine starts no
		// task.
		this.dlEngine = dlEngine;

		this.mContext = AudioEngine.getContext();
		
		// Create service from REST interface.
        this.gsonBuilder = new GsonBuilder();
        // The factory is registered before create(), because a Gson instance does not see
        // factories added to its builder afterwards.
        this.gsonBuilder.registerTypeAdapterFactory(new AudioEngineTypeAdapterFactory());
        this.gson = gsonBuilder.create();
            
        this.audioRestAdapter = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("audioengine.content.url", "https://api.audio-service.example/v2"))
            .setConverter(new GsonConverter(gson))
            .build();
		audioEngineService = this.audioRestAdapter.create(AudioEngineService.class);
		
		this.mContentUtils = new ContentUtils();
		this.assetManager = mContext.getResources().getAssets();
		this.props = new Properties();
		try {
			InputStream in = this.assetManager.open("findaway.properties");
			try {
				this.props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new AudioEngineException(e.getMessage());
		}
		this.totalDownloaded = 0L;
		// This self reference is handed to each DownloadChapterTask as it is created.
		this.contentTask = this;
	}

	/**
	 * Check to see if the first chapter is downloaded.
	 * 
	 * @param contentId
	 *            The content to check.
	 * @return Status.
	 */
	private boolean firstChapterDownloaded(String contentId) {
		// A failed download uses this to choose between PAUSED and NOT_DOWNLOADED. Any lookup or
		// crypto error counts as not downloaded.
		boolean firstChapterDownloaded = false;
		StorageUtils utils = new StorageUtils();
		try {
			MrCrypto mCrypto = new MrCrypto(20480);
			/* We need to get the first chapter. */
			List<Chapter> chapters = mContentUtils.getChapters(contentId);
			Chapter aChapter = chapters.get(0);
			File aNewFile = utils.getChapterFile(mContext, aChapter);
			FindawayLog.d(TAG, "File size is " + aNewFile.length()
					+ " and calculated original size is "
					+ mCrypto.originalSize(aChapter.fileSize));
			if (aChapter.downloadStatus == DownloadStatus.DOWNLOADED
					&& (aNewFile.length() 
						== aChapter.fileSize)) {
				/* Make sure the chapter reports downloaded and that the file size requested equals the file size downloaded. */
				firstChapterDownloaded = true;
			} 
		} catch (AudioEngineException e) {
			FindawayLog.e(TAG,
					"Exception checking download status: " + e.getMessage());
		} catch (MrCryptoException e) {
			FindawayLog.e(TAG,
					"Exception checking download status: " + e.getMessage());
		}
		return firstChapterDownloaded;
		
	}

	/**
	 * Check if the chapter has already been downloaded.
	 * 
	 * @param contentId
	 *            Parent content id.
	 * @param partNumber
	 *            The part number of the chapter.
	 * @param chapterNumber
	 *            The chapter number of the chapter.
	 * @return Whether or not the chapter is downloaded.
	 */
	protected boolean alreadyDownloaded(String contentId, Integer partNumber, Integer chapterNumber) {
		// A missing chapter row or a database error counts as not downloaded, so that chapter is
		// fetched again.
		boolean downloaded = false;
		try {
			Chapter aChapter = mContentUtils.getChapter(contentId, partNumber, chapterNumber);
			if (aChapter != null
					&& DownloadStatus.DOWNLOADED == aChapter.downloadStatus) {
				downloaded = true;
			}
		} catch (AudioEngineException e) {
			FindawayLog.e(TAG, "Exception checking for existing chapter: "
					+ e.getMessage());
		}
		return downloaded;
	}

	/**
	 * Cancel the download.
	 */
	public void cancel() {
		// This only stops the current chapter task and raises a flag, which the poll loop in
		// doInBackground sees within about a second. It is separate from
		// AsyncTask.cancel(boolean), which DownloadEngine also calls.
		if (chapterTask != null) {
			FindawayLog.d(TAG, "Calling cancel on chapter task.");
			chapterTask.cancel(true);
		} 
		cancelled = true;
	}

	/**
	 * Chapter complete callback.
	 * 
	 * @param chapter
	 *            Chapter.
	 */
	public void chapterComplete(Chapter chapter) {
		// This is the per-chapter event and carries part and chapter numbers. Whole-content
		// completion is sent from onPostExecute with both numbers null.
		this.dlEngine.sendDownloadComplete(chapter.contentId,
				chapter.partNumber, chapter.chapterNumber);
	}

	/**
	 * Chapter failed callback.
	 * 
	 * @param chapter
	 *            Chapter.
	 * @param errorCode The error code returned by the server.
	 * @param errorMessage The error message returned by the server.
	 */
	public void chapterFailed(Chapter chapter, Integer errorCode, String errorMessage) {
		// Raising failed ends the poll loop. The code and message stored here are what
		// onPostExecute passes to sendDownloadFailed.
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.failed = true;
	}

	@Override
	protected Integer doInBackground(String... params) {
		List<Chapter> chapters = new ArrayList<Chapter>();
		/* 0 is the session, 1 is the content id, 2 is the download or checkout id, an optional 4th entry marks an account download. */
		try {
			FindawayLog.d(TAG, "Calling get content for " + params[1]);

			mContent = audioEngineService.getContent(params[0], params[1]);
		}  catch (RetrofitError error) {
			/* return error from initial call */
			mContent = new Content(params[1]);
			// A placeholder Content keeps mContent non-null, so onPostExecute still reports this
			// failure; it does nothing when mContent is null.
			if (error.isNetworkError()) {
				errorCode = AudioEngineException.ERROR_CONTENT_NOT_FOUND;
				errorMessage = "Error downloading. Please check your network connection.";
	        } else {

            	// Non-network errors use the server's error body when it parses. Otherwise they
            	// get the generic download-failed code with Retrofit's message.
            	AudioEngineError audioError = 
                    		(AudioEngineError) error.getBodyAs(AudioEngineError.class);
            	if (audioError != null) {
            		errorCode = audioError.code;
                	errorMessage = audioError.message;
            	} else {
            		errorCode = AudioEngineException.ERROR_DOWNLOAD_FAILED;
                	errorMessage = error.getMessage();
            	}
            				
	        }
			return FAILED;
		}
		
		try {
			FindawayLog.d(TAG, "Got CONTENT " + mContent.title);
			if (params.length == 4) {
				chapters = getPlaylist(params[0], params[1], params[2], null);
				
			} else {
				// Get the playlist associated with this user.
				chapters = getPlaylist(params[0], params[1], null, params[2]);
			}
			if (chapters != null) {
				FindawayLog.d(TAG, "Got playlist of size " + chapters.size());
			}
			// Store content download ids.
			SharedPreferences aPref = PreferenceManager.getDefaultSharedPreferences(AudioEngine.getContext()); 
			// Four-entry (account) requests store under a key with an "R" suffix and three-entry
			// ones without it, so the two kinds never overwrite each other for the same content
			// id.
			if (params.length == 4) {
				aPref.edit()
					.putString(params[1] + "DownloadIdentifierR", params[2])
					.apply();
			} else {
				aPref.edit()
				.putString(params[1] + "DownloadIdentifier", params[2])
				.apply();
			}
		} catch (AudioEngineException e) {
			FindawayLog.e(TAG, "Error getting playlist: " + e.getMessage());
			this.errorMessage = e.getMessage();
			return FAILED;
		}
		
		

		/* Now look through each piece looking for items to download. */
		for (Chapter chapter : chapters) {
			FindawayLog.d(TAG, "Inside playlist loop.");
			// The content id is set before the lookup because alreadyDownloaded and the chapter
			// query both key on it.
			chapter.contentId = params[1];
			if (!alreadyDownloaded(chapter.contentId, chapter.partNumber,
					chapter.chapterNumber)) {
				FindawayLog.d(TAG, "Updating chapter " + chapter + " Key.");
				// Adding the key to the db because we are about to download the chapter.
				ContentValues cv = new ContentValues();
				cv.put("key", chapter.key);
				
				
				// These values must stay in the same order as the placeholders: contentId,
				// partNumber, chapterNumber.
				String[] selectionArgs = new String[3];
				selectionArgs[0] = chapter.contentId;
				selectionArgs[1] = chapter.partNumber.toString();
				selectionArgs[2] = chapter.chapterNumber.toString();
	            Cursor cursor;
	            try {
	            	cursor = mContext.getContentResolver().query(
	            			AudioEngineProvider.CHAPTER_URI, 
	                        null, 
	                        "contentId = ? AND partNumber = ? AND chapterNumber = ?",
	                        selectionArgs, null);
	            } catch (SQLiteException e) {
	            	this.errorMessage = "There was an error downloading your book.";
	            	return FAILED;
	            }
	            
	            if (cursor != null && cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                    mContentUtils.cursorToChapter(cursor);
	                    FindawayLog.d(TAG, "DB has Chapter " + chapter);
	                    cursor.moveToNext();
	                }
            	} else {
            		FindawayLog.d(TAG, "Chapter cursor null or has 0 length");
            	}
	            if (cursor != null) {
	            	cursor.close();
	            }
				try {
					mContentUtils.updateChapter(chapter, cv);
				} catch (AudioEngineException e) {
					this.errorMessage = "There was an error downloading your book.";
	            	return FAILED;
				}
				FindawayLog.d(TAG, "Downloading part "
						+ chapter.partNumber + ", chapter "
						+ chapter.chapterNumber + " for content "
						+ chapter.contentId);

				chapterTask = new DownloadChapterTask(
						this.dlEngine, contentTask, chapter);
				// This task blocks below until the chapter task finishes, so the chapter task must
				// run on the thread pool. On the serial default executor of API 11+ it would queue
				// behind this task and never start.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					chapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				} else {
					chapterTask.execute(params);	
				}
				

				/* Check and see if we've been cancelled. */
				FindawayLog.d(TAG, "Looping while chapter task runs.");
				// The loop polls once a second. It ends when the chapter task finishes or when
				// pause, cancel or a chapter failure raises a flag.
				while (chapterTask.getStatus() != AsyncTask.Status.FINISHED
						&& !paused && !cancelled && !failed) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// cancel(true) on this task interrupts the sleep. A cancelled AsyncTask
						// calls onCancelled, not onPostExecute, so this FAILED is not reported.
						return FAILED;
					}
				}
				// When several flags are set, paused wins over cancelled, and cancelled wins over
				// failed. With no flag set the loop moves on to the next chapter.
				if (paused) {
					FindawayLog.d(TAG, "PAUSED!");
					return PAUSED;
				} else if (cancelled) {
					FindawayLog.d(TAG, "CANCELLED!");
					return CANCELLED;
				} else if (failed) {
					FindawayLog.d(TAG, "FAILED!");
					return FAILED;
				}
			} else {
				// Chapter is downloaded already. Make sure progress is updated.
				FindawayLog.d(TAG, "Chapter already downloaded!");
				try {
					Chapter mDLChapter = mContentUtils.getChapter(chapter.contentId, chapter.partNumber, chapter.chapterNumber);
					// Chapters already on disk still add their size, so after a resume the total
					// covers the whole book. For example, earlier chapters of 1,000 and 2,500
					// bytes give 3,500 before any new chapter starts.
					updateProgress(mDLChapter.fileSize);
				} catch (AudioEngineException e) {
					FindawayLog.e(TAG, "Exception getting chapter info: " + e.getMessage());
					this.errorMessage = e.getMessage();
					return FAILED;
				}
			}
			FindawayLog.d(TAG, "Done! Next chapter...");
		}
		FindawayLog.d(TAG, "No chapters left.");

		FindawayLog.d(TAG, "DOWNLOAD TASK COMPLETE. Returning...");
		// This is reached only when every chapter was either already downloaded or its task
		// finished with no flag raised.
		return COMPLETED;
	}
	
	/**
	 * The caller decides from the params length which one of accountId and checkoutId is passed;
	 * the other is null.
	 */
	protected List<Chapter> getPlaylist(String sessionId, String contentId, String accountId, String checkoutId) throws AudioEngineException {
		ContentAuthenticationManager contentAuthenticationManager = new ContentAuthenticationManager();
		FindawayLog.d(TAG, "Getting playlist with session " + sessionId + ", checkout " + checkoutId);
		return contentAuthenticationManager.getPlaylist(contentId, sessionId, "1", accountId, checkoutId);
		
	}

	/**
	 * Returns the current progress. Useful for UI updates.
	 * 
	 * @return Current progress.
	 */
	public Long getProgress() {
		// This is a running byte count, not a percentage; mContent.size is the matching total.
		return this.totalDownloaded;
	}

	@Override
	protected void onCancelled() {
		// This runs in place of onPostExecute after AsyncTask.cancel. If neither flag is set, no
		// status is written, but the task still leaves the map.
		try {
			if (mContent != null) {
				FindawayLog.d(TAG, "Task cancelled.");
				/* Update the content status based on type of cancel. */
				if (this.paused) {
					// Update the status to paused.
					FindawayLog.d(TAG, "Updating status to paused.");
					this.updateDownloadStatus(DownloadStatus.PAUSED);
					this.dlEngine.sendDownloadPaused(mContent._id);
				} else if (this.cancelled) {
					FindawayLog.d(TAG, "Updating status to not downloaded.");
					this.updateDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
					this.dlEngine.sendDownloadCancelled(mContent._id);
				}

				// The entry is removed so that a later download call for the same id starts a
				// fresh task.
				DownloadEngine.curDownloadTasks.remove(mContent._id);
			}
		} catch (SQLiteException e) {
			this.errorMessage = e.getMessage();
			FindawayLog.e(TAG, "SQLiteException: " + this.errorMessage);
			DownloadEngine.curDownloadTasks.remove(mContent._id);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		FindawayLog.d(TAG, "Complettion code is " + result);
		try {
			if (mContent != null) {
				if (result == COMPLETED) {
					this.updateDownloadStatus(DownloadStatus.DOWNLOADED);
					this.dlEngine.sendDownloadComplete(mContent._id, null, null);
				} else if (result == PAUSED) {
					this.updateDownloadStatus(DownloadStatus.PAUSED);
					this.dlEngine.sendDownloadPaused(mContent._id);
				} else if (result == CANCELLED) {
					this.updateDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
					this.dlEngine.sendDownloadCancelled(mContent._id);
				} else if (result == FAILED) {
					// Check to see if any chapters downloaded before failure.
					FindawayLog.d(TAG, "Download failed! Need to set download state. First chapter downloaded? " + firstChapterDownloaded(mContent._id));
					// Only the first chapter is checked. If it is complete the content is marked
					// PAUSED, otherwise NOT_DOWNLOADED.
					if (this.firstChapterDownloaded(mContent._id)) {
						this.updateDownloadStatus(DownloadStatus.PAUSED);
					} else {
						this.updateDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
					}
					this.dlEngine.sendDownloadFailed(mContent._id, errorCode, errorMessage);
				}
				FindawayLog.i(TAG, "Removing content " + mContent._id + " from download tasks!");
				DownloadEngine.curDownloadTasks.remove(mContent._id);
			}
		} catch (SQLiteException e) {
			// The status write failed, so listeners get the generic download-failed code instead
			// of the original result.
			this.errorCode = AudioEngineException.ERROR_DOWNLOAD_FAILED;
			this.errorMessage = e.getMessage();
			this.dlEngine.sendDownloadFailed(mContent._id, errorCode, errorMessage);
			DownloadEngine.curDownloadTasks.remove(mContent._id);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {

		/* Tell the download engine who we are, how big we are, and how far. */
		if (this.mContent != null) {
			// The published values are ignored. The event carries the content size and the running
			// total kept in this task.
			this.dlEngine.sendDownloadStatus(this.mContent._id, 
					this.mContent.size, this.totalDownloaded);
		}
		
	}

	/**
	 * Pause the download.
	 */
	public void pause() {
		// Same as cancel() except for the flag, which makes onCancelled and doInBackground report
		// PAUSED instead of CANCELLED.
		if (chapterTask != null) {
			FindawayLog.d(TAG, "Calling cancel on chapter task.");
			chapterTask.cancel(true);
		} 
		this.paused = true;
	}

	/**
	 * Update the download status.
	 * 
	 * @param status
	 *            The new status.
	 */
	protected void updateDownloadStatus(DownloadStatus status) {
		// Nothing is written when there is no content or no content id.
		if (mContent != null && mContent._id != null) {
			Cursor mCursor = null;
			String[] whereArgs = new String[] { mContent._id };

			// Update the content status.
			String[] projection = new String[] {
					"contentId",
					"downloadStatus" };
				
			ContentValues cv = new ContentValues();
			cv.put("downloadStatus",
					status.name());
			FindawayLog.i(TAG, "Updating download status for " + mContent.contentId);
			try {
				mCursor = DownloadEngine.getContentResolver().query(
						AudioEngineProvider.CONTENT_URI, 
						projection, "contentId = ?",
						whereArgs, null);

				// With no row the status is inserted together with the content id, and with
				// exactly one row it is updated. With more than one matching row nothing is
				// written.
				if (mCursor.getCount() <= 0) {
					mCursor.close();
					cv.put("contentId",
							mContent._id);
					DownloadEngine.getContentResolver().insert(AudioEngineProvider.CONTENT_URI, cv);
				} else if (mCursor.getCount() == 1) {
					mCursor.close();
					DownloadEngine.getContentResolver()
							.update(AudioEngineProvider.CONTENT_URI, cv, 
									"contentId = ?", whereArgs);
				}
			} catch (SQLiteException e) {
				if (mCursor != null) {
					mCursor.close();
				}
				// The cursor is closed before rethrowing. onCancelled and onPostExecute catch
				// SQLiteException.
				throw (e);
			}
			

		}
	}

	/**
	 * Update progress with the given number of bytes.
	 * 
	 * @param inBytes
	 *            Bytes of this file added to the total downloaded.
	 */
	public void updateProgress(Integer inBytes) {
		// This must run on the background thread, because publishProgress is only valid from
		// doInBackground.
		this.totalDownloaded = this.totalDownloaded + inBytes;
		publishProgress(this.totalDownloaded);
	}

}

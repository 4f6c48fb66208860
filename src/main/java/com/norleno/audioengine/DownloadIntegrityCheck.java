/*
 * Checks one content item's chapter files on storage and corrects the recorded download status of
 * its chapters and of the content itself. A chapter with no audio file, or marked DOWNLOADED with
 * a file length that differs from its fileSize, is reset to NOT_DOWNLOADED. The content then
 * becomes PAUSED if the first chapter was a complete download but some chapter failed,
 * NOT_DOWNLOADED if a chapter failed and the first was not complete, and is left as is when
 * nothing failed. At the end it reports the content id to DownloadIntegrityManager.contentChecked,
 * which the manager waits on.
 */
package com.norleno.audioengine;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.crypt.MrCrypto.MrCryptoException;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;
import com.norleno.audioengine.util.StorageUtils;

import java.io.File;
import java.io.IOException;

/**
 * {@link AsyncTask} class that validates the files on the File System to make sure
 * that they are valid chapters.
 */
public class DownloadIntegrityCheck extends AsyncTask<Void, Void, Void> {

	
	private static final String TAG = "DownloadIntegrityCheck";
	private ContentUtils mContentUtils;
	private Context mContext;
	/**
	 * The content whose chapters are walked; its _id keys both the content update and the
	 * completion report.
	 */
	private Content mContent;
	private DownloadIntegrityManager mDownloadIntegrityManager;
	private StorageUtils mStorageUtils;


	/**
	 * The manager must be the one waiting on this content's id, because doInBackground reports
	 * back to it on every path that does not throw.
	 */
	public DownloadIntegrityCheck(Context context, DownloadIntegrityManager downloadIntegrityManager, Content content) {
		mContext = context;
		mDownloadIntegrityManager = downloadIntegrityManager;
		mContent = content;
		mContentUtils = new ContentUtils();
		mStorageUtils = new StorageUtils();
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean downloaded = false;
		// True only during the first loop pass, so only chapter 0 can set downloaded.
		boolean first = true;
		boolean notdownloaded = false;
		// One ContentValues object is used for every chapter update and for the final content
		// update; each put overwrites its downloadStatus key.
		ContentValues updateValues = new ContentValues();
		
		FindawayLog.i(TAG, "Checking integrity for " + mContent._id);

		try {
			// A construction failure is only logged, and the chapter checks still run.
			new MrCrypto(20480);
		} catch (MrCryptoException e) {
			FindawayLog.e(TAG, "Exception getting encryption instance. " + e.getMessage());
			
		}
		
		for (Chapter chapter: mContent.chapters) {
			
			FindawayLog.d(TAG, "Checking chapter " + chapter);
			
			try {
				File file = mStorageUtils.getChapterFile(mContext, chapter);
				FindawayLog.d(TAG, "File size is " + file.length() + " and encrypted size is " + chapter.fileSize);
				// A missing file is treated as a failure whatever the chapter's stored status is.
				if (!mStorageUtils.audioFileExists(mContext, chapter)) {
					FindawayLog.d(TAG, "No audio file for " + chapter);
					notdownloaded = true;
					updateValues.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
					mContentUtils.updateChapter(chapter, updateValues);

				} else if (chapter.downloadStatus == DownloadStatus.DOWNLOADED && file.length() != chapter.fileSize.intValue()) {
					// Only chapters already marked DOWNLOADED are size-checked, so a chapter in
					// any other status with a short file falls through every branch and is left
					// unchanged.
					FindawayLog.d(TAG, "File size is " + file.length() + " and encrypted size is " + chapter.fileSize);
					FindawayLog.d(TAG,"Audio file not right size for " + chapter);
					notdownloaded = true;
					updateValues.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
					mContentUtils.updateChapter(chapter, updateValues);
				} else if (chapter.downloadStatus == DownloadStatus.DOWNLOADED && file.length() == chapter.fileSize.intValue() && first) {
					downloaded = true;
				}

			} catch (AudioEngineException e) {
				// An exception counts as a failure for the content status, but this chapter's row
				// is not updated.
				FindawayLog.e(TAG, "Exception checking download status: " + e.getMessage());
				notdownloaded = true;
			}
			
			first = false;
		}
		
		// Example: chapters [complete, missing, complete] give downloaded and notdownloaded, so
		// PAUSED; [missing, complete] leaves downloaded false, so NOT_DOWNLOADED.
		if (downloaded && notdownloaded) {
			FindawayLog.d(TAG, "First chapter was downloaded, but one of the chapters was incorrect. Changing the content as well!");
			updateValues.put("downloadStatus", DownloadStatus.PAUSED.name());
			mContentUtils.updateContent(mContent._id, updateValues);
		} else if (notdownloaded && !downloaded) {
			FindawayLog.d(TAG, "Some or all of the chapters (including the first) was incorrect. Changing the content as well!");
			updateValues.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
			mContentUtils.updateContent(mContent._id, updateValues);
		}
		
		FindawayLog.d(TAG, "Status should now be correct for " + mContent._id);
		
		// notify the task is over
		mDownloadIntegrityManager.contentChecked(mContent._id);


		return null;
	}

}

package com.norleno.audioengine;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.AudioEngineError;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.FindawayLog;
import com.norleno.audioengine.util.StorageUtils;

/**
 * Deletes the audio files of one content (params[0]) and sets it and its chapters back to
 * NOT_DOWNLOADED, then tells the download listeners. With no content id (deleteAll, whose rows
 * are already gone) the whole audio directory is deleted and no listener is told.
 */
public class DeleteContentTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = "DeleteContentTask";

	private String contentId;

	@Override
	protected Boolean doInBackground(String... params) {
		Context context = DownloadEngine.getContext();
		StorageUtils storageUtils = new StorageUtils();
		if (params.length == 0) {
			storageUtils.delete(storageUtils.getAudioRootDirectory(context));
			return true;
		}
		contentId = params[0];
		storageUtils.delete(storageUtils.getContentDirectory(context, contentId));

		ContentValues cv = new ContentValues();
		cv.put("downloadStatus", DownloadStatus.NOT_DOWNLOADED.name());
		String[] args = {contentId};
		DownloadEngine.getContentResolver().update(AudioEngineProvider.CONTENT_URI, cv, "contentId = ?", args);
		DownloadEngine.getContentResolver().update(AudioEngineProvider.CHAPTER_URI, cv, "contentId = ?", args);
		FindawayLog.d(TAG, "Deleted files of " + contentId);
		return !storageUtils.getContentDirectory(context, contentId).exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (contentId == null) {
			return;
		}
		for (int i = 0; i < DownloadEngine.downloadListeners.size(); i++) {
			if (deleted) {
				DownloadEngine.downloadListeners.get(i).deleteCompleted(contentId);
			} else {
				DownloadEngine.downloadListeners.get(i).deleteFailed(contentId,
						AudioEngineException.ERROR_DOWNLOAD_FAILED, AudioEngineError.DELETE_FAILED);
			}
		}
	}
}

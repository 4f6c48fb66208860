package com.norleno.audioengine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;
import com.norleno.audioengine.util.FindawayLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that validates the files on the File System to make sure
 * that the format files are in a valid state.
 */
public class DownloadIntegrityManager extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "DownloadIntegrityManager";
	private final Context mContext;
	/**
	 * Ids of content whose check has started but not yet reported back. The list is created again
	 * each time doInBackground runs, synchronized since the checks remove their ids from their own
	 * threads.
	 */
	private List<String> contentBeingChecked;

	public DownloadIntegrityManager(Context context) {
		mContext = context;
	}

	/**
	 * Called by each DownloadIntegrityCheck from its own background thread when it finishes.
	 */
	void contentChecked(String contentId) {
		contentBeingChecked.remove(contentId);
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		FindawayLog.d(TAG, "Starting download integrity check.");
		ContentUtils cUtils = new ContentUtils();
		contentBeingChecked = Collections.synchronizedList(new ArrayList<String>());

		try {
			ArrayList<Content> mContentToCheck = (ArrayList<Content>) cUtils
					.getDownloadingAndDownloadedContent(true);

			FindawayLog.d(TAG, "Checking " + mContentToCheck.size() + " pieces of content.");

			for (Content content : mContentToCheck) {

				DownloadIntegrityCheck task = new DownloadIntegrityCheck(
						mContext, this, content);

				FindawayLog.d(TAG, "adding task for " + content._id);
				
				// register before starting so a quickly finishing task cannot be missed
				contentBeingChecked.add(content._id);
				// From Honeycomb, execute() runs tasks one at a time. The thread pool lets the
				// checks run at the same time.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
					task.execute();
				else
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


			}

			// Returns only after every started check has removed its id. With no content it
			// returns at once.
			while (contentBeingChecked.size() > 0) {
				FindawayLog
						.d(TAG,
								"Waiting for integrity check to finish...");
				Thread.sleep(1000);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}

		return null;
	}

}

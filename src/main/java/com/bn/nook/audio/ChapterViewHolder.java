/*
 * Holds one chapter row's views and, as a playback listener, keeps that row's time text and colors
 * current. Only progress updates do anything; the other callbacks are empty. Each update is posted
 * to the UI thread of the Activity passed as context. A matching chapter shows position and length
 * in the playing color; otherwise the row shows its stored length in secondary text color. The
 * caller must set mChapter after construction, or neither branch runs.
 */
package com.bn.nook.audio;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.norleno.audioengine.PlaybackListener;
import com.norleno.audioengine.model.Chapter;

public class ChapterViewHolder implements PlaybackListener {

	TextView title;

	TextView mDurationView;


	// the chapter has been set to this specific view
	public Chapter mChapter;
	final Context mContext;

	@Override
	public void playbackComplete(String contentId) {

	}
	@Override
	public void playbackFailed(String contentId, int errorCode, String errorMessage) {
	}

	@Override
	public void playbackPaused(String contentId) {

	}

	@Override
	public void playbackPreparing(String contentId, int part, int chapter) {
	}

	@Override
	public void playbackProgressUpdate(final String contentId, final int part, final int  chapter, final int duration, final int position, int buffered) {

		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The row matches on content id plus part and chapter numbers. partNumber and
				// chapterNumber are unboxed here, so they must be non-null.
				if (mChapter != null && contentId.equals(mChapter.contentId) && ((mChapter.partNumber.intValue() == part && mChapter.chapterNumber.intValue() == chapter))) {

					// Milliseconds are split with integer division. For example, 3,725,000 ms
					// gives 1 h, (3725 - 3600) / 60 = 2 min and 3725 - 3600 - 120 = 5 s.
					int durationHours = duration / 1000 / 60 / 60;
					int durationMin = (duration / 1000 - (durationHours * 3600))/ 60;
					int durationSec = (duration / 1000 - (durationHours * 3600) -(durationMin * 60));

					int positionHours = position / 1000 / 60 / 60;
					int positionMin = (position / 1000 - (positionHours * 3600))/ 60;
					int positionSec = (position / 1000 - (positionHours * 3600) - (positionMin * 60));

					// Each side gets an hour field only once it reaches an hour. For example,
					// 125,000 of 3,725,000 ms shows "02:05 of 01:02:05".
					if (durationHours > 0 && positionHours >0) {
						mDurationView.setText(String.format("%02d:%02d:%02d of %02d:%02d:%02d", positionHours, positionMin, positionSec, durationHours, durationMin, durationSec));
					} else if (durationHours > 0) {
						mDurationView.setText(String.format("%02d:%02d of %02d:%02d:%02d", positionMin, positionSec, durationHours, durationMin, durationSec));
					} else if (positionHours > 0) {
						mDurationView.setText(String.format("%02d:%02d:%02d of %02d:%02d", positionHours, positionMin, positionSec, durationMin, durationSec));
					} else {
						mDurationView.setText(String.format("%02d:%02d of %02d:%02d", positionMin, positionSec, durationMin, durationSec));
					}
					title.setTextColor(mContext.getResources().getColor(R.color.playingColor));
					mDurationView.setTextColor(mContext.getResources().getColor(R.color.playingColor));
				} else if (mChapter != null && mChapter.duration != null) {
					// The stored duration is a string of milliseconds. A non-numeric value throws
					// NumberFormatException inside run.
					int chapterDuration = Integer.parseInt(mChapter.duration);
					int durationHours = chapterDuration / 1000 / 60 / 60;
					int durationMin = (chapterDuration / 1000 - (durationHours * 3600))/ 60;
					int durationSec = (chapterDuration / 1000 - (durationHours * 3600) -(durationMin * 60));
					if (durationHours > 0) {
						mDurationView.setText(String.format("%02d:%02d:%02d", durationHours, durationMin, durationSec));
					} else {
						mDurationView.setText(String.format("%02d:%02d", durationMin, durationSec));
					}
					title.setTextColor(mContext.getResources().getColor(R.color.abc_secondary_text_material_light));
					mDurationView.setTextColor(mContext.getResources().getColor(R.color.abc_secondary_text_material_light));
				}
			}
		});
	}

	@Override
	public void playbackStarted(String contentId, Integer part, Integer chapter) {

	}

	@Override
	public void playbackStopped(String contentId) {
	}

	@Override
	public void seekComplete(String contentId) {

	}

	public ChapterViewHolder(View view, Context context) {
		ButterKnife.inject(this, view);
		mContext = context;
	}
}

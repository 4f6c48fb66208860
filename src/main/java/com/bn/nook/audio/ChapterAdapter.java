/*
 * Chapter list adapter for one audiobook: the constructor loads the book's content once, and
 * getView turns each chapter into a row showing its title and duration. While the engine is
 * playing, paused or preparing, the current chapter's row shows its position against its length in
 * the playing color. Rows whose chapter is not downloaded are disabled and dimmed. Each row's
 * holder receives its chapter and is registered with the playback engine, and the row view is
 * tagged with its part and chapter numbers for the click listener.
 */
package com.bn.nook.audio;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.model.DownloadStatus;
import com.norleno.audioengine.util.ContentUtils;

public class ChapterAdapter implements ListAdapter {
	private static final String TAG = "ChapterAdapter";
	private Context context;
	private LayoutInflater layoutInflater;
	private ContentUtils contentUtils;
	private Content mContent;
	private View.OnClickListener mListener;
	private String audiobookId;
	private PlaybackEngine pbEngine;
	private ViewGroup listView;
	private Handler uiHandler;

	public ChapterAdapter(Context context, String audiobookId, View.OnClickListener listener, ListView listView) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		contentUtils = new ContentUtils();
		this.audiobookId = audiobookId;
		try {
			// If loading fails, mContent stays null. getCount and isEmpty then report no rows, so
			// getItem and getView are never asked for one.
			mContent = contentUtils.getContent(audiobookId, true);
		} catch (AudioEngineException e) {
		}
		mListener = listener;
		this.listView = listView;
		pbEngine = NookAudio.audioEngine.getPlaybackEngine();
		uiHandler = new Handler();
	}

	@Override
	public int getCount() {
		// A null content or chapter list, as after a failed load, counts as zero rows.
		if (mContent == null || mContent.chapters == null) {
			return 0;
		}
		return mContent.chapters.size();
	}

	@Override
	public Object getItem(int position) {
		return mContent.chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Chapter chapter = mContent.chapters.get(position);
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.chapter_list_item, null);
			ChapterViewHolder holder = new ChapterViewHolder(convertView, context);
			convertView.setTag(holder);
		}
			ChapterViewHolder holder = (ChapterViewHolder) convertView.getTag();
			
			// chapter.duration is a string of milliseconds; parseInt throws NumberFormatException
			// on anything else.
			int durationMillis = Integer.parseInt(chapter.duration);
			try {
				if (pbEngine.isPlaying() || pbEngine.isPaused() || pbEngine.isPreparing()) {
					// The current chapter must match on content id, part and chapter number, so
					// the same chapter number in another part is not current.
					if (pbEngine.getCurrentContent().equals(chapter.contentId) 
							&& pbEngine.getCurrentPart().equals(chapter.partNumber) 
							&& pbEngine.getCurrentChapter().equals(chapter.chapterNumber)) {
						// Worked example: a duration of 3725000 ms is 3725 s, giving hours 1,
						// minutes (3725 − 3600) / 60 = 2 and seconds 3725 − 3600 − 120 = 5.
						int hours   = durationMillis / 1000 / 3600;
						int minutes = (durationMillis / 1000 - hours * 3600) / 60;
						int seconds = durationMillis / 1000 - hours * 3600 - minutes * 60;
						
						int currentPosition = pbEngine.getPosition();
						int co_hours = currentPosition / 1000 / 3600;
						int co_minutes = (currentPosition / 1000 - co_hours * 3600) / 60;
						int co_seconds = currentPosition / 1000 - co_hours * 3600 - co_minutes * 60;
						// Each side shows an hour field only when its hours are nonzero: a
						// position of 65000 ms in that 3725000 ms chapter reads "01:05 of
						// 01:02:05".
						if (hours > 0 && co_hours > 0) {
							holder.mDurationView.setText(String.format("%02d:%02d:%02d of %02d:%02d:%02d", co_hours, co_minutes, co_seconds, hours, minutes, seconds));
						} else if (hours > 0){
							holder.mDurationView.setText(String.format("%02d:%02d of %02d:%02d:%02d", co_minutes, co_seconds, hours, minutes, seconds));
						} else if (co_hours > 0){
							holder.mDurationView.setText(String.format("%02d:%02d:%02d of %02d:%02d", co_hours, co_minutes, co_seconds, minutes, seconds));
						} else {
							holder.mDurationView.setText(String.format("%02d:%02d of %02d:%02d", co_minutes, co_seconds, minutes, seconds));
						}
						holder.title.setTextColor(context.getResources().getColor(R.color.playingColor));
						holder.mDurationView.setTextColor(context.getResources().getColor(R.color.playingColor));
					} else {
						int hours   = durationMillis / 1000 / 3600;
						int minutes = (durationMillis / 1000 - hours * 3600) / 60;
						int seconds = durationMillis / 1000 - hours * 3600 - minutes * 60;
						if (hours > 0) {
							holder.mDurationView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
						} else {
							holder.mDurationView.setText(String.format("%02d:%02d", minutes, seconds));
						}
						// Colors are set on every branch because rows are recycled and would
						// otherwise keep the playing color.
						holder.title.setTextColor(context.getResources().getColor(R.color.abc_secondary_text_material_light));
						holder.mDurationView.setTextColor(context.getResources().getColor(R.color.abc_secondary_text_material_light));
					}
				} else {
					// An idle engine shows only the length, with hours only when nonzero: 754000
					// ms reads "12:34".
					int hours   = durationMillis / 1000 / 3600;
					int minutes = (durationMillis / 1000 - hours * 3600) / 60;
					int seconds = durationMillis / 1000 - hours * 3600 - minutes * 60;
					if (hours > 0) {
						holder.mDurationView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
					} else {
						holder.mDurationView.setText(String.format("%02d:%02d", minutes, seconds));
					}
					holder.title.setTextColor(context.getResources().getColor(R.color.abc_secondary_text_material_light));
					holder.mDurationView.setTextColor(context.getResources().getColor(R.color.abc_secondary_text_material_light));
				}
			} catch (AudioEngineException e) {
				e.printStackTrace();
			}
		// Every row shares one click listener; the part and chapter tags set below tell rows
		// apart.
		convertView.setOnClickListener(mListener);
		
		if (mContent.chapterized) {
			((ChapterViewHolder) convertView.getTag()).title.setText(chapter.getFriendlyName());
		} else {
			// Not chapterized, so label by track number
			((ChapterViewHolder) convertView.getTag()).title.setText("Track " + (mContent.chapters.indexOf(chapter) + 1));
		}
		
		((ChapterViewHolder) convertView.getTag()).mChapter = chapter;
		
		// The holder gets this row's chapter before it is registered as an engine listener; a
		// recycled holder is registered again each time its row is bound.
		pbEngine.register( (ChapterViewHolder) convertView.getTag());

		// Part and chapter numbers are stored under their own keys on the row view, separate from
		// the holder tag.
		convertView.setTag(R.id.part, chapter.partNumber);
		convertView.setTag(R.id.chapter, chapter.chapterNumber);
		// Both branches set the enabled state and alpha, since a recycled row may come from the
		// other state; an alpha of 0.25 dims an undownloaded chapter.
		if (chapter.downloadStatus == DownloadStatus.NOT_DOWNLOADED) {
			convertView.setEnabled(false);
			((ChapterViewHolder) convertView.getTag()).mDurationView.setAlpha(0.25f);
			((ChapterViewHolder) convertView.getTag()).title.setAlpha(0.25f);
		} else {
			convertView.setEnabled(true);
			((ChapterViewHolder) convertView.getTag()).mDurationView.setAlpha(1.0f);
			((ChapterViewHolder) convertView.getTag()).title.setAlpha(1.0f);
		}
		
		convertView.setTag(((ChapterViewHolder) convertView.getTag()));
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// With a single view type, any recycled view passed to getView is a chapter row carrying a
		// ChapterViewHolder tag.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions; mContent is never reassigned after the constructor.
		return true;
	}

	@Override
	public boolean isEmpty() {
		if (getCount() > 0) {
			return false;
		}
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}	
}

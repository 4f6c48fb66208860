/*
 * Lists the chapters of one audiobook and starts playback of the tapped chapter. onCreate reads
 * the content id from the intent, injects the list and hands the id, this click listener and the
 * list to ChapterAdapter. If the engine already holds this content, the list scrolls near the
 * current chapter. A click plays the tapped row from position 0 and closes the screen.
 */
package com.bn.nook.audio;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.norleno.audioengine.PlaybackEngine;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;

public class ChapterListActivity extends NookBaseActivity implements View.OnClickListener {

	public static final String EXTRA_CONTENT_ID = "com.bn.nook.audio.EXTRA_CONTENT_ID";

	ListView chapterListView;

	private ChapterAdapter adapter;
	private String audiobookId;

	@Override
	public void finish() {
		super.finish();
		// The fade is applied right after finish so that it replaces the default exit animation.
		// It is only applied on Jelly Bean and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Rows must carry Integer tags under R.id.part and R.id.chapter. A missing tag throws
			// on unboxing, the catch only prints it, and finish is skipped, so the screen stays
			// open.
			int part = (Integer) v.getTag(R.id.part);
			int chapter = (Integer) v.getTag(R.id.chapter);
			NookAudio.audioEngine.getPlaybackEngine().play(audiobookId, part, chapter, 0);
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter_list);
		ButterKnife.inject(this);
		// The launching intent must have extras. Without them, getExtras returns null and onCreate
		// throws here.
		audiobookId = getIntent().getExtras().getString(EXTRA_CONTENT_ID);
		adapter = new ChapterAdapter(this, audiobookId, this, chapterListView);
		chapterListView.setAdapter(adapter);
		try {
			PlaybackEngine playbackEngine = NookAudio.audioEngine.getPlaybackEngine();
			// The list is only positioned when the engine is playing, paused or preparing, and
			// only if its current content is this audiobook.
			if (playbackEngine.isPlaying() || playbackEngine.isPaused() || playbackEngine.isPreparing()) {
				if (playbackEngine.getCurrentContent().equals(audiobookId)) {
					Content content = (new ContentUtils()).getContent(audiobookId, true);
					Chapter chapter = content.getChapter(playbackEngine.getCurrentPart(), playbackEngine.getCurrentChapter());
					int i = content.chapters.indexOf(chapter);
					// One row above the current chapter is selected, so that chapter is not pinned
					// to the top edge. For example, index 5 selects row 4. Index 0 needs no move.
					if (i != 0) {
						i = i - 1;
						chapterListView.setSelection(i);
					}
				}
			}
		} catch (AudioEngineException e) {
			e.printStackTrace();
		}
		getSupportActionBar().setTitle("Select Chapter");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

/*
 * Refreshes the cover, titles, chapter label, chapter buttons and play icons. The engine sync and
 * content lookup run on the fragment's background handler, and the view work is then posted to the
 * UI handler. Both steps check that the fragment is still added, since it may be detached between
 * them.
 */
package com.bn.nook.audio;

import com.norleno.audioengine.PlayerState;
import com.norleno.audioengine.exceptions.AudioEngineException;
import com.norleno.audioengine.model.Chapter;
import com.norleno.audioengine.model.Content;
import com.norleno.audioengine.util.ContentUtils;

class UpdateUiTask implements Runnable {
    final PlayerFragment fragment;

    UpdateUiTask(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void run() {
        if (fragment.isAdded() && fragment.contentId != null) {
            try {
                // Pulls the current position and chapter from the engine first;
                // checkCurrentPlayback catches its own failures, so the lookup below still runs.
                fragment.checkCurrentPlayback();

                // The view update reads this task's own lookup, not the shared field, which a
                // later task may have replaced by the time it runs.
                final Content content = fragment.contentUtils.getContent(fragment.contentId, true);
                fragment.content = content;

                // If the lookup returns null content, the view update is skipped entirely.
                if (content != null) {
                    fragment.uiHandler.post(new Runnable() {
                        @Override public void run() {
                            if (fragment.isAdded()) {
                                // The cover URL is the content's cover URL plus a suffix resource;
                                // the no-image drawable shows while loading and when loading
                                // fails.
                                NookAudio.getInstance().picasso.load(content.coverUrl + fragment.getResources().getString(R.string.url_suffix)).placeholder(R.drawable.store_noimage).error(R.drawable.store_noimage).into(fragment.cover, null);

                                fragment.barTitle.setText(content.title);
                                fragment.barAuthor.setText(ContentUtils.concatAttributeList(content.author));
                                fragment.playerTitle.setText(content.title);
                                fragment.playerAuthor.setText(ContentUtils.concatAttributeList(content.author));

                                try {
                                    // The chapter comes from the engine's current part and
                                    // chapter, while the fragment's stored fields only decide
                                    // whether a label is shown at all.
                                    Chapter chapter = content.getChapter(fragment.pbEngine.getCurrentPart(), fragment.pbEngine.getCurrentChapter());

                                    if (fragment.part == null && fragment.chapter == null) {
                                        fragment.playerChapter.setText("");
                                    } else {
                                        // Chapterized content shows the chapter's name; other
                                        // content shows a track number counted from 1, e.g. index
                                        // 2 gives "Track 3".
                                        if (content.chapterized)
                                            fragment.playerChapter.setText(chapter.getFriendlyName());
                                        else
                                            fragment.playerChapter.setText("Track " + (content.chapters.indexOf(chapter) + 1));
                                    }

                                    // Back and forward are enabled only when a neighboring chapter
                                    // exists; download status is checked only when they are
                                    // tapped.
                                    int prevChapter = content.chapters.indexOf(chapter) - 1;
                                    int nextChapter = content.chapters.indexOf(chapter) + 1;

                                    if (prevChapter < 0) {
                                        fragment.back.setEnabled(false);
                                    } else {
                                        fragment.back.setEnabled(true);
                                    }

                                    if (nextChapter >= content.chapters.size()) {
                                        fragment.forward.setEnabled(false);
                                    } else {
                                        fragment.forward.setEnabled(true);
                                    }

                                    // Only the PLAYING state clears the spinner; every other state
                                    // switches to the play icons but leaves any spinner showing.
                                    if (fragment.pbEngine.getState() == PlayerState.PLAYING) {
                                        fragment.stopLoading();

                                        fragment.barControl.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.ic_pause_circle_alt_dark_lg));
                                        fragment.playPause.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.ic_pause_dark_lg));
                                    } else {
                                        fragment.barControl.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.ic_play_circle_alt_dark_lg));
                                        fragment.playPause.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.ic_play_dark_lg));
                                    }
                                } catch (AudioEngineException e) {
                                    // If the engine fails here, the chapter label and button
                                    // states from the previous run stay in place.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } catch (AudioEngineException e) {
                e.printStackTrace();
            }
        }
    }
}

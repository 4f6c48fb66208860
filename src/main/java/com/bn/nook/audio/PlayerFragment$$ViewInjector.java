/*
 * Binds the player's views: inject looks up each view by id in source through the Finder and casts
 * it into the matching PlayerFragment field, and reset sets the same fields back to null.
 * findRequiredView fails with the quoted field description when an id is missing from the layout,
 * so each listed id must exist. A field added to or removed from the fragment has to change in
 * both methods, or a stale view reference survives reset.
 */
package com.bn.nook.audio;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

/**
 * Assigns the player's mini bar and full player views by id from R.layout.player.
 */
public class PlayerFragment$$ViewInjector {
  /**
   * source is whatever the Finder searches, such as the inflated fragment view.
   */
  public static void inject(Finder finder, final PlayerFragment target, Object source) {
    target.miniPlayerBar = (FrameLayout) finder.findRequiredView(source, R.id.mini_player_bar_container, "field 'miniPlayerBar'");
    target.barTitle = (TextView) finder.findRequiredView(source, R.id.bar_title, "field 'barTitle'");
    target.barControl = (ImageView) finder.findRequiredView(source, R.id.bar_control, "field 'barControl'");
    target.barAuthor = (TextView) finder.findRequiredView(source, R.id.bar_author, "field 'barAuthor'");
    target.barTime = (TextView) finder.findRequiredView(source, R.id.bar_time, "field 'barTime'");
    target.played = (TextView) finder.findRequiredView(source, R.id.played, "field 'played'");
    target.durationView = (TextView) finder.findRequiredView(source, R.id.duration, "field 'durationView'");
    // The back30 id is bound to the field named back, while back15 keeps its own name.
    target.back = (ImageButton) finder.findRequiredView(source, R.id.back30, "field 'back'");
    target.back15 = (ImageButton) finder.findRequiredView(source, R.id.back15, "field 'back15'");
    target.playPause = (ImageButton) finder.findRequiredView(source, R.id.play_pause, "field 'playPause'");
    target.playLoading = (ProgressBar) finder.findRequiredView(source, R.id.play_loading, "field 'playLoading'");
    target.topPlayLoading = (ProgressBar) finder.findRequiredView(source, R.id.top_play_loading, "field 'topPlayLoading'");
    // The forward30 id is bound to the field named forward.
    target.forward = (ImageButton) finder.findRequiredView(source, R.id.forward30, "field 'forward'");
    target.cover = (ImageView) finder.findRequiredView(source, R.id.player_img, "field 'cover'");
    target.seekBar = (SeekBar) finder.findRequiredView(source, R.id.seek_bar, "field 'seekBar'");
    // The player field holds the full player's container frame, separate from miniPlayerBar.
    target.player = (FrameLayout) finder.findRequiredView(source, R.id.player, "field 'player'");
    target.playerAuthor = (TextView) finder.findRequiredView(source, R.id.player_author, "field 'playerAuthor'");
    target.playerTitle = (TextView) finder.findRequiredView(source, R.id.player_title, "field 'playerTitle'");
    target.playerChapter = (TextView) finder.findRequiredView(source, R.id.player_chapter, "field 'playerChapter'");
    target.chapters = (ImageButton) finder.findRequiredView(source, R.id.chapters, "field 'chapters'");
    target.topBar = (FrameLayout) finder.findRequiredView(source, R.id.top_bar, "field 'topBar'");
  }

  /**
   * Called when the fragment's view goes away, so the fragment no longer refers to the old views.
   */
  public static void reset(PlayerFragment target) {
    target.miniPlayerBar = null;
    target.barTitle = null;
    target.barControl = null;
    target.barAuthor = null;
    target.barTime = null;
    target.played = null;
    target.durationView = null;
    target.back = null;
    target.back15 = null;
    target.playPause = null;
    target.playLoading = null;
    target.topPlayLoading = null;
    target.forward = null;
    target.cover = null;
    target.seekBar = null;
    target.player = null;
    target.playerAuthor = null;
    target.playerTitle = null;
    target.playerChapter = null;
    target.chapters = null;
    target.topBar = null;
  }
}

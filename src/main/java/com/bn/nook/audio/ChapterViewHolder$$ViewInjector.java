/*
 * Binds a chapter row's title and duration TextViews from the row view onto ChapterViewHolder. It
 * fails if either is missing, and reset nulls both.
 */
package com.bn.nook.audio;

import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class ChapterViewHolder$$ViewInjector {
  public static void inject(Finder finder, final ChapterViewHolder target, Object source) {
    target.title = (TextView) finder.findRequiredView(source, R.id.title, "field 'title'");
    target.mDurationView = (TextView) finder.findRequiredView(source, R.id.durationView, "field 'mDurationView'");
  }

  public static void reset(ChapterViewHolder target) {
    target.title = null;
    target.mDurationView = null;
  }
}

/*
 * Binds the chapter ListView from a layout onto ChapterListActivity. It fails when that view is
 * absent, and reset clears the reference.
 */
package com.bn.nook.audio;

import android.widget.ListView;

import butterknife.ButterKnife.Finder;

public class ChapterListActivity$$ViewInjector {
  public static void inject(Finder finder, final ChapterListActivity target, Object source) {
    target.chapterListView = (ListView) finder.findRequiredView(source, R.id.chapterListView, "field 'chapterListView'");
  }

  public static void reset(ChapterListActivity target) {
    target.chapterListView = null;
  }
}

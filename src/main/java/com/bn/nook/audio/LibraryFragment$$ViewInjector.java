/*
 * Binds LibraryFragment's five view fields by looking up their ids in source through the
 * ButterKnife Finder. Each lookup is required, and the quoted field name labels the error raised
 * when an id is missing.
 */
package com.bn.nook.audio;

import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class LibraryFragment$$ViewInjector {
  public static void inject(Finder finder, LibraryFragment target, Object source) {
    target.gridView = (GridView) finder.findRequiredView(source, R.id.gridview, "field 'gridView'");
    target.emptyLayout = (RelativeLayout) finder.findRequiredView(source, android.R.id.empty, "field 'emptyLayout'");
    target.emptyLibrary = (TextView) finder.findRequiredView(source, R.id.empty_library, "field 'emptyLibrary'");
    target.emptyProgress = (ProgressBar) finder.findRequiredView(source, R.id.empty_progress, "field 'emptyProgress'");
    target.sortSpinner = (Spinner) finder.findRequiredView(source, R.id.sort_spinner, "field 'sortSpinner'");
  }

  /**
   * Clears the same five fields so the fragment holds no views once they are released; the fields
   * stay null until inject runs again.
   */
  public static void reset(LibraryFragment target) {
    target.gridView = null;
    target.emptyLayout = null;
    target.emptyLibrary = null;
    target.emptyProgress = null;
    target.sortSpinner = null;
  }
}

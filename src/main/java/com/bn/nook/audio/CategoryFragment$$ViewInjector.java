/*
 * Binds CategoryFragment's five view fields. inject finds each required view by id in source
 * through the Finder and casts it to the field's type. reset nulls the same fields so the views
 * can be released. The quoted names only label the field in the Finder's error for a missing view.
 */
package com.bn.nook.audio;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

public class CategoryFragment$$ViewInjector {

  public static void inject(Finder finder, CategoryFragment target, Object source) {
    target.listView = (ListView) finder.findRequiredView(source, R.id.listView, "field 'listView'");
    // Uses the platform's empty id, which onCreateView passes to the list as its empty view.
    target.emptyLayout = (RelativeLayout) finder.findRequiredView(source, android.R.id.empty, "field 'emptyLayout'");
    target.emptyText = (TextView) finder.findRequiredView(source, R.id.emptyText, "field 'emptyText'");
    target.emptyProgress = (ProgressBar) finder.findRequiredView(source, R.id.emptyProgress, "field 'emptyProgress'");
    target.sortSpinner = (Spinner) finder.findRequiredView(source, R.id.sortSpinner, "field 'sortSpinner'");
  }

  public static void reset(CategoryFragment target) {
    target.listView = null;
    target.emptyLayout = null;
    target.emptyText = null;
    target.emptyProgress = null;
    target.sortSpinner = null;
  }
}

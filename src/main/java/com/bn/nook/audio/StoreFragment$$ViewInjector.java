/*
 * Binds StoreFragment's view fields to views found under source through the Butter Knife Finder,
 * and clears them again. inject uses findRequiredView for each of the five fields, so a missing id
 * fails there instead of leaving a null field. reset nulls the same five fields so the fragment
 * stops referring to the old views.
 */
package com.bn.nook.audio;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import es.evdania.swiperefreshlayoutoverlay.SwipeRefreshLayoutOverlay;

public class StoreFragment$$ViewInjector {
  public static void inject(Finder finder, final StoreFragment target, Object source) {
    target.listView = (ListView) finder.findRequiredView(source, android.R.id.list, "field 'listView'");
    target.emptyLayout = (RelativeLayout) finder.findRequiredView(source, android.R.id.empty, "field 'emptyLayout'");
    target.emptyProgress = (ProgressBar) finder.findRequiredView(source, R.id.emptyProgressBar, "field 'emptyProgress'");
    target.emptyText = (TextView) finder.findRequiredView(source, R.id.emptyText, "field 'emptyText'");
    target.swiperefresh = (SwipeRefreshLayoutOverlay) finder.findRequiredView(source, R.id.swiperefresh, "field 'swiperefresh'");
  }

  public static void reset(StoreFragment target) {
    target.listView = null;
    target.emptyLayout = null;
    target.emptyProgress = null;
    target.emptyText = null;
    target.swiperefresh = null;
  }
}
